/*
 * Plays the video whose path arrives in the launching intent and lets the user capture still
 * frames from it. A ticker thread refreshes the h:m:s labels and the seek bar once a second on the
 * UI thread, and dragging the bar seeks the video. Tapping the camera pauses playback, records the
 * current position as an ffmpeg seek time and runs TranscdingBackground, which has ffmpeg write
 * one JPEG. When the task finishes, that JPEG is decoded, appended to array_photos and the
 * thumbnail strip is rebuilt. An interstitial ad is loaded, and shown once ready, only when
 * comman.isStoreVersion returns true.
 */
package com.mivolor.videoeditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.app.util.comman;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.netcompss.ffmpeg4android.CommandValidationException;
import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.loader.LoadJNI;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class GrabPhotoActivity extends Activity implements View.OnClickListener {

	VideoView grab_videoview;
	TextView txt_current_time, txt_video_length;
	SeekBar seekbar_video_flow;
	ImageView img_camera;
	LinearLayout ll_scroll_photos;
	/**
	 * currentTimeForCmd is written by setProgressText on the UI thread and read by the capture
	 * task, so each capture uses the last value computed before the task started.
	 */
	String filepath,currentTimeForCmd;
	Random r=new Random();
	/**
	 * Holds every captured frame for the life of the activity; fillUpPhotoList draws the strip
	 * from this list.
	 */
	ArrayList<Bitmap> array_photos=new ArrayList<Bitmap>();
	 AdRequest.Builder adRequestBuilder;
	 InterstitialAd mInterstitialAd;
	String path;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_grab_photo);
		
		UILApplication.getInstance().trackScreenView("Grap Screen");

		// The same path feeds both the VideoView and the ffmpeg "-i" input.
		filepath=getIntent().getStringExtra("filepath");

		grab_videoview=(VideoView) findViewById(R.id.grab_videoview);
		img_camera=(ImageView) findViewById(R.id.img_camera);
		img_camera.setOnClickListener(this);
		txt_current_time=(TextView) findViewById(R.id.txt_video_current_time);
		txt_video_length=(TextView) findViewById(R.id.txt_video_length);
		seekbar_video_flow=((SeekBar)findViewById(R.id.seekbar_video_flow));
		ll_scroll_photos=(LinearLayout) findViewById(R.id.ll_scroll_photos);
		
		grab_videoview.setVideoPath(filepath);
		grab_videoview.requestFocus();
		grab_videoview.start();

		// Must run after the views are looked up; it also assigns t, which onDestroy interrupts.
		setSeekbar();

		loadAd();

	}

	public void loadAd(){
		if (comman.isStoreVersion(GrabPhotoActivity.this)) {
			mInterstitialAd = new InterstitialAd(GrabPhotoActivity.this);
			mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
			adRequestBuilder = new AdRequest.Builder();
			mInterstitialAd.loadAd(adRequestBuilder.build());
			mInterstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// The ad loads asynchronously, so it is shown only if the activity is still
					// open by then.
					if (!isFinishing()) {
						mInterstitialAd.show();
					}
				}

				@Override
				public void onAdClosed() {

				}
			});
		}
	}
	private void fillUpPhotoList() {
		// The strip is rebuilt from scratch on every call, so it always matches the list order;
		// each capture re-inflates all items.
		ll_scroll_photos.removeAllViews();
		
		for(int i=0;i<array_photos.size();i++){
			View lst_item_view=getLayoutInflater().inflate(R.layout.layout_grab_single_photo,null);
			ImageView img_image=(ImageView) lst_item_view.findViewById(R.id.img_screenshot);
			img_image.setImageBitmap(array_photos.get(i));
			
			ll_scroll_photos.addView(lst_item_view);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.img_camera:
			// Pausing holds the video still while ffmpeg runs; onPostExecute resumes it. The seek
			// time is taken now, so the frame is the one on screen.
			grab_videoview.pause();
			setProgressText();
			new TranscdingBackground(this).execute();
			break;
		}
	}

	protected void setProgressText() {
		int duration = grab_videoview.getDuration();
		int position = grab_videoview.getCurrentPosition();
		
		 // Example: duration 3,725,400 ms gives 1 hour, remainder 125,400 giving 2 minutes,
		 // remainder 5,400 giving 5 seconds, shown unpadded as "1:2:5".
		 int hoursTotal = duration / (60 * 60 * 1000);
		    int minutesTotal = (duration % (60 * 60 * 1000)) / (60 * 1000);
		    int secondsTotal = ((duration % (60 * 60 * 1000)) % (60 * 1000)) / 1000;
		    
		    // Example: position 65,042 ms gives 0 h, 1 min, 5 s with 42 ms left, so the ffmpeg
		    // time becomes "0:1:5.042"; Locale.US keeps the padded milliseconds in ASCII digits.
		    int hoursCurrent = position / (60 * 60 * 1000);
		    int minutesCurrent = (position % (60 * 60 * 1000)) / (60 * 1000);
		    int secondsCurrent = ((position % (60 * 60 * 1000)) % (60 * 1000)) / 1000;

		    txt_video_length.setText(hoursTotal + ":" + minutesTotal + ":" + secondsTotal);
		    txt_current_time.setText(hoursCurrent + ":" + minutesCurrent + ":" + secondsCurrent);
		    
		    // Seek position for ffmpeg as h:m:s.mmm
		    currentTimeForCmd=hoursCurrent + ":" + minutesCurrent + ":" + secondsCurrent+"."+String.format(Locale.US, "%03d", position % 1000);
		    
	}

	/** The ticker that setSeekbar starts; onDestroy interrupts it. */
	Thread t;

	@Override
	protected void onDestroy() {
		// t is always set by setSeekbar in onCreate. Interrupting ends the loop either at the
		// isInterrupted check or by making sleep throw.
		t.interrupt();
		super.onDestroy();
	}

	public void setSeekbar(){
		t = new Thread() {

		    @Override
		    public void run() {
		        try {
		            while (!isInterrupted()) {
		                Thread.sleep(1000);
		                runOnUiThread(new Runnable() {

		                    @Override
		                    public void run() {
		                        setProgressText();
		                        // While the position reads 0 the bar is left where it was.
		                        if(grab_videoview.getCurrentPosition() != 0)
		                            seekbar_video_flow.setProgress(grab_videoview.getCurrentPosition());
		                    }
		                });
		            }
		        } catch (InterruptedException e) {
		        }
		    }
		};

		t.start();

		grab_videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// The max is the duration in milliseconds, so progress, setProgress and seekTo all
				// share millisecond units.
				seekbar_video_flow.setMax(grab_videoview.getDuration());
			}
		});

		seekbar_video_flow.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The ticker's setProgress also triggers this callback; without the fromUser check
				// every tick would seek the video.
				if(fromUser){
					grab_videoview.seekTo(progress);
					// Starting here also resumes playback if it was paused for a capture.
					grab_videoview.start();
				}
			}});

		grab_videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Reaching the end of the video closes the screen.
				mp.stop();
				GrabPhotoActivity.this.finish();
			}
		});
	}

	
	/**
	 * Runs one ffmpeg frame extraction off the UI thread behind a progress dialog; its Integer
	 * result is not used.
	 */
	public class TranscdingBackground extends AsyncTask<String, Integer, Integer> {
		ProgressDialog progressDialog;
		Activity _act;

		public TranscdingBackground(Activity act){
			this._act = act;
		}

		@Override
		protected void onPreExecute() {
			progressDialog =new ProgressDialog(_act);
			progressDialog.setMessage("Capturing image...");
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			PowerManager pm = (PowerManager) _act.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running while ffmpeg works; the finally block
			// releases it on every path.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
			wl.acquire();

			// The file is named with a number from 0 to 9999; a repeated number reuses the name.
			int no = r.nextInt(10000);
			
			// path is a field so that onPostExecute, which runs after this method, can read the
			// file written here.
			path = comman.getPathString(GrabPhotoActivity.this) +"/images"+no +".jpg";
			LoadJNI vk = new LoadJNI();
			Log.e("mills"," "+currentTimeForCmd);
			try {
				// Extract a single frame at the current position, scaled to 800px wide; "-y"
				// overwrites an earlier file with the same number
				String[] cmds = GeneralUtils.utilConvertToComplex(new String[]{"ffmpeg", "-y", "-ss", currentTimeForCmd, "-i", filepath,
						"-vf", "scale=800:-1", "-vframes", "1", path});
				vk.run(cmds, comman.getPathString(GrabPhotoActivity.this), getApplicationContext());
			} catch (CommandValidationException e) {
				Log.e("ffmpeg4android", "vk run exeption.", e);
			} catch (Throwable e) {
				Log.e("ffmpeg4android", "vk run exeption.", e);
			}
			finally {
				if (wl.isHeld()){
					wl.release();
				}
				else {
					Log.i("ffmpeg4android", "Wake lock is already released, doing nothing");
				}
			}

			// Always 0; a failed capture is only logged and still reaches onPostExecute, which adds
			// no photo for it.
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Integer integer) {
			progressDialog.dismiss();
			// Resumes the playback paused when the camera was tapped.
			grab_videoview.start();
			
			// decodeFile returns null when no image was written, and then no photo is added.
			Bitmap bit=BitmapFactory.decodeFile(path);
			if (bit != null) {
				array_photos.add(bit);
			}
			
			fillUpPhotoList();
			super.onPostExecute(integer);
		}
	}
}
