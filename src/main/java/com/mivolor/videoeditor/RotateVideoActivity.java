package com.mivolor.videoeditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.app.util.comman;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.netcompss.ffmpeg4android.CommandValidationException;
import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.ffmpeg4android.ProgressCalculator;
import com.netcompss.loader.LoadJNI;

import java.util.Random;

public class RotateVideoActivity extends Activity implements View.OnClickListener {

	TextView txt_video_length, txt_current_time;
	Random r = new Random();
	String filepath;
	SeekBar seekbar_video_flow;
	VideoView rotate_videoview;
	LoadJNI vk;
	InterstitialAd mInterstitialAd;
	AdRequest.Builder adRequestBuilder;
	String workFolder = null;
	String demoVideoFolder = null;
	String demoVideoPath = null;
	String vkLogPath = null;
	private final int STOP_TRANSCODING_MSG = -1;
	private final int FINISHED_TRANSCODING_MSG = 0;
	public ProgressDialog progressBar;
	private boolean commandValidationFailedFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_rotate_video);
		UILApplication.getInstance().trackScreenView("Rotate Screen");
		filepath = getIntent().getStringExtra("filepath");
		findViewById(R.id.btn_rotate_clockvise).setOnClickListener(this);
		findViewById(R.id.btn_rotate_anticlockvise).setOnClickListener(this);
		rotate_videoview = (VideoView) findViewById(R.id.rotate_videoview);
		txt_current_time = (TextView) findViewById(R.id.txt_rotate_video_current_time);
		txt_video_length = (TextView) findViewById(R.id.txt_rotate_video_length);
		seekbar_video_flow = (SeekBar) findViewById(R.id.seekbar_rotate_video_flow);
		rotate_videoview.setVideoPath(filepath);
		rotate_videoview.requestFocus();
		rotate_videoview.start();
		setSeekbar();
		
		demoVideoFolder = comman.getPathString(this);
		demoVideoPath = filepath;
		// The trailing slash lets file names be appended directly, as in vkLogPath.
		workFolder = comman.getPathString(this) + "/";
		vkLogPath = workFolder + "vk.log";
		 
		GeneralUtils.copyLicenseFromAssetsToSDIfNeeded(this, workFolder);
		GeneralUtils.copyDemoVideoFromAssetsToSDIfNeeded(this,demoVideoFolder);
		GeneralUtils.isLicenseValid(getApplicationContext(), workFolder);
		loadAd();
		 
		
	}

	public void loadAd() {
		if (comman.isStoreVersion(this)) {
			final AdView adView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);

			mInterstitialAd = new InterstitialAd(this);
			// set the ad unit ID
			mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));

			adRequestBuilder = new AdRequest.Builder();
			// Load ads into Interstitial Ads
			mInterstitialAd.loadAd(adRequestBuilder.build());

			mInterstitialAd.setAdListener(new AdListener() {
				public void onAdLoaded() {
					// Skips showing the interstitial if the screen is already closing.
					if (!isFinishing()) {
						mInterstitialAd.show();
					}
				}

				@Override
				public void onAdClosed() {

				}

			});
		} else {
			final AdView adView = (AdView) findViewById(R.id.adView);
			adView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_rotate_clockvise:
			// Playback is paused while rotating and resumed once the result toast is shown.
			rotate_videoview.pause();
			runTranscoding(0);
			break;
		case R.id.btn_rotate_anticlockvise:
			rotate_videoview.pause();
			runTranscoding(1);
			break;
		}
	}


	private void runTranscodingUsingLoader( int direction) {

		// handling wakelock - so the CPU won't go to sleep during the convert operation
		final PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
		
		int n = r.nextInt(10000);
		// Keeps the extension with its dot, so "/x/clip.mp4" gives ".mp4". The output then reads
		// like ".../video4821.mp4", with n between 0 and 9999. A repeated n reuses a name, and
		// "-y" overwrites that file. A path without a dot throws before the wake lock is taken.
		String extension=filepath.substring(filepath.lastIndexOf("."));
        wl.acquire();
		String outputfile = comman.getPathString(this)+"/video"+n+extension;
		
		vk = new LoadJNI();
		this.commandValidationFailedFlag = false;
		try {
			 
			
			// Index 7 is the empty filter value after "-vf"; only a direction of 0 or 1 fills it,
			// and any other direction skips the run below. In ffmpeg, transpose=1 turns 90°
			// clockwise and transpose=2 turns 90° counter-clockwise.
			String[] complexCommand = {"ffmpeg", "-y" ,"-i", filepath,"-strict","experimental", "-vf","",outputfile};
			
			if (direction == 0) //Clock wise rotation
				complexCommand[7] = "transpose=1";
			else if (direction == 1) //Anti Clockwise rotation
				complexCommand[7] = "transpose=2";

			if (direction == 0 || direction == 1)
				vk.run(GeneralUtils.utilConvertToComplex(complexCommand),comman.getPathString(this), getApplicationContext());
			
			GeneralUtils.copyFileToFolder(vkLogPath, demoVideoFolder);
		}
		catch (CommandValidationException e) {
			this.commandValidationFailedFlag = true;		
		} finally {
			// Runs on both success and validation failure, so the CPU lock never outlives the
			// call.
			if(wl.isHeld())
			    wl.release();
		}
		final String status;
		if (this.commandValidationFailedFlag) {
			status = "Command Vaidation Failed";
		}
		else {   
			status = GeneralUtils.getReturnCodeFromLog(vkLogPath);
		}
	
		
		// This method runs on a worker thread, so the toast and the video restart are posted to
		// the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(RotateVideoActivity.this, status, Toast.LENGTH_LONG).show();
				rotate_videoview.start();
			}
		});
		
	}
	

	public void runTranscoding(final int direction) {
		progressBar = new ProgressDialog(this);
		progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressBar.setTitle("Loading, Please wait...");
		progressBar.setMessage("Rotating your video.");
		progressBar.setMax(100);
		progressBar.setProgress(0);
		progressBar.setCancelable(false);
		
		progressBar.setButton(ProgressDialog.BUTTON_NEGATIVE,"Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				handler.sendEmptyMessage(STOP_TRANSCODING_MSG);
			}
		});
		progressBar.show();

		// running the transcoding
		new Thread() {
			public void run() {
				try {
					
					runTranscodingUsingLoader(direction);
					
				} catch (Exception e) {
					Log.e("threadmessage", e.toString());
				}
				handler.sendEmptyMessage(FINISHED_TRANSCODING_MSG);
			}
		}.start();
		
		
		// This is just a thread for the purpose of showing a progress dialog
		// the actual transcoding done in another thread! see runTranscodingUsingLoader
		// method.
		new Thread() {
			   // Polls the log every 300 ms. A value of 0 means no progress has been read yet. The
			   // loop ends once 100 is reached, the dialog closes or an exception is thrown.
			   ProgressCalculator pc = new ProgressCalculator(vkLogPath);
			   public void run() {
				   try {
					   while (progressBar.isShowing()) {
						   sleep(300);
						   int progressPercentage = pc.calcProgress();
						   if (progressPercentage != 0 && progressPercentage < 100) {
							   progressBar.setProgress(progressPercentage);
							   continue;
						   }
						   if (progressPercentage == 100) {
							   pc.initCalcParamsForNextInter(); // reset for the next iteration
							   break;
						   }
					   }
				   } catch (Exception e) {}
			   }
		   }.start();


	}

private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {

			// Both messages close the dialog. Only the cancel message also stops the running
			// loader, once the worker has made it.
			if (progressBar != null) {
				progressBar.dismiss();
				if (msg.what == STOP_TRANSCODING_MSG && vk != null) {
					vk.fExit(getApplicationContext());
				}
			}
	};
	};
	protected void setProgressText() {

		int durationInMillis = rotate_videoview.getDuration();
		int positionInMillis = rotate_videoview.getCurrentPosition();

		// Converting the millisecond duration to HH:MM:SS format
		int durationHour = (durationInMillis / 3600000);
		// Example: 3725000 ms gives 1 h, 2 min and 5 s, shown as "1:2:5". Fields are not
		// zero-padded.
		int durationMint = ((durationInMillis % 3600000) / 60000);
		int durationSec = ((durationInMillis % 60000) / 1000);

		int currentHour = (positionInMillis / 3600000);
		int currentMint = ((positionInMillis % 3600000) / 60000);
		int currentSec = ((positionInMillis % 60000) / 1000);

		txt_video_length.setText(durationHour + ":" + durationMint + ":"
				+ durationSec);
		txt_current_time.setText(currentHour + ":" + currentMint + ":" + currentSec);
	}

	/** The ticker that setSeekbar starts; onDestroy interrupts it. */
	Thread t;

	@Override
	protected void onDestroy() {
		t.interrupt();
		super.onDestroy();
	}

	public void setSeekbar() {
		/**
		 * creating a thread to keep track of the progress of the video while it is being played
		 */
		t = new Thread(){
			@Override
			public void run(){

				try{
					// Ticks once per second. Views may only be touched on the UI thread, so each
					// tick posts there.
					while(!isInterrupted()){
						Thread.sleep(1000);        //1 seconds thread sleep every time --- changing the state of the progress bar with every 1 seconds.

						runOnUiThread(new Runnable(){
							@Override
							public void run(){
								setProgressText();
								if(rotate_videoview.getCurrentPosition() != 0)
									seekbar_video_flow.setProgress(rotate_videoview.getCurrentPosition());

							}
						});
					}
				}catch(InterruptedException e){}
			}
		};

		t.start();    

		rotate_videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// The seek bar max is the duration in ms, so a bar position can be passed straight
				// to seekTo.
				seekbar_video_flow.setMax(rotate_videoview.getDuration());

			}
		});

		seekbar_video_flow.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			/**
			 * seeking the video once the user changes the position of the seekbar
			 */
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// The timer's own setProgress calls arrive with fromUser false. This check keeps
				// them from seeking the video.
				if(fromUser){
					rotate_videoview.seekTo(progress);
					rotate_videoview.start();    
				}
			}
		});

		rotate_videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Reaching the end of the video closes this screen.
				mp.stop();
				finish();
			}
		});

	}

}
