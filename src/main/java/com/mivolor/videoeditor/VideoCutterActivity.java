/*
 * Lets the user mark a start and end on a slice seek bar over the video named by the "filepath"
 * extra, preview that range, and write it to a new file with ffmpeg. onCreate binds the views,
 * calls initVideoView (the seek bar gets its range only once the player is prepared), sets up the
 * ffmpeg work folder and log path, starts a once-a-second ticker for the current-time label, and
 * loads ads. Tapping done pauses playback and calls runTranscoding, which shows a progress dialog
 * and starts two threads: one runs ffmpeg through runTranscodingUsingLoader, the other polls
 * vk.log to move the dialog's bar. Cancel and completion both reach handler, while StateObserver
 * moves the playing thumb and pauses at the right thumb.
 */
package com.mivolor.videoeditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.app.seekbar.VideoSliceSeekBar;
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

public class VideoCutterActivity extends Activity implements View.OnClickListener {
	VideoView crop_videoview;
	TextView txt_start_time, txt_end_time, txt_current_time;
	VideoSliceSeekBar crop_seekbar;
	ImageView video_control_btn;
	String filepath;

	/**
	 * Milliseconds per unit, used by setProgressText to split a playback position.
	 */
	final int HOUR = 60 * 60 * 1000;
	final int MINUTE = 60 * 1000;
	final int SECOND = 1000;

	Random r = new Random();
	String workFolder = null;
	String demoVideoFolder = null;
	String demoVideoPath = null;
	String vkLogPath = null;

	/**
	 * Message codes for handler: -1 comes from the dialog's Cancel button, 0 from the worker
	 * thread once the ffmpeg run ends.
	 */
	private final int STOP_TRANSCODING_MSG = -1;
	private final int FINISHED_TRANSCODING_MSG = 0;

	/**
	 * Reset to false at the start of each run and set true only when vk.run rejects the command;
	 * it picks a fixed toast text instead of reading the log.
	 */
	private boolean commandValidationFailedFlag = false;
	public ProgressDialog progressBar;
	/**
	 * Created anew by each run on the worker thread; handler uses it to stop a running job, so it
	 * is null until the first run starts.
	 */
	LoadJNI vk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Inflate layout for this Activity
		setContentView(R.layout.activity_video_cutter);

		// for track Application Data
		UILApplication.getInstance().trackScreenView("Cutter Screen");

		// get file path from the previous Activity via Intent file
		Intent in = getIntent();
		// This path feeds the player, the ffmpeg input and the output file's extension.
		filepath = in.getStringExtra("filepath");

		// get Image ID from the activity_video_cutter.xml
		findViewById(R.id.img_crop_done).setOnClickListener(this);

		// get TextView ID
		txt_start_time = (TextView) findViewById(R.id.txt_crop_video_start_time);
		txt_end_time = (TextView) findViewById(R.id.txt_crop_video_end_time);
		txt_current_time = (TextView) findViewById(R.id.txt_current_time);

		// get ID from the activity_video_cutter.xml
		crop_videoview = (VideoView) findViewById(R.id.crop_videoview);

		// get Seekbar ID
		crop_seekbar = (VideoSliceSeekBar) findViewById(R.id.crop_seekbar);

		// get ImageView Id
		video_control_btn = (ImageView) findViewById(R.id.video_control_btn);

		// The seek bar's range and the play button's listener are set only in the prepared
		// callback, so taps on the play button before preparation do nothing.
		initVideoView();

		// demoVideoFolder and workFolder name the same directory, the second with a trailing
		// slash; vkLogPath there is read by the progress poller and for the final status.
		demoVideoFolder = comman.getPathString(this);
		demoVideoPath = filepath;
		workFolder = comman.getPathString(this) + "/";
		vkLogPath = workFolder + "vk.log";
		// The license is copied into the work folder before any ffmpeg run can happen.
		GeneralUtils.copyLicenseFromAssetsToSDIfNeeded(this, workFolder);
		GeneralUtils.copyDemoVideoFromAssetsToSDIfNeeded(this, demoVideoFolder);
		GeneralUtils.isLicenseValid(this.getApplicationContext(), workFolder);

		// onDestroy interrupts t without a null check, so it relies on this call having run.
		setSeekbar();
		loadAd();
	} // end of onCreate

	AdRequest.Builder adRequestBuilder;
	InterstitialAd mInterstitialAd;

	// ad implementation
	public void loadAd() {
		// Store builds load a banner and an interstitial; other builds hide the banner view, and
		// INVISIBLE keeps its layout space.
		boolean storeversion = comman.isStoreVersion(this);
		if (storeversion) {
			AdView mAdView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);

			// new add mob interstetial ads
			mInterstitialAd = new InterstitialAd(this);
			// Set the ad unit ID for the interstitial ad
			mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));

			// Create ad request
			adRequestBuilder = new AdRequest.Builder();

			// Begin loading your interstitial
			mInterstitialAd.loadAd(adRequestBuilder.build());

			// The interstitial is shown as soon as it loads, unless the activity is already
			// finishing.
			mInterstitialAd.setAdListener(new AdListener() {
				public void onAdLoaded() {

					if (!VideoCutterActivity.this.isFinishing()) {
						mInterstitialAd.show();
					}
				}

				public void onAdClosed() {
				}
			});
		} else {
			AdView adView = (AdView) findViewById(R.id.adView);
			adView.setVisibility(View.INVISIBLE);
		}
	}

	// set Progress Text
	protected void setProgressText() {
		// Splits the position and pads each part to two digits: 3,725,000 ms gives 1 h, a
		// remainder of 125,000 ms gives 2 min, then 5 s, so the label reads "01:02:05".
		int ms = crop_videoview.getCurrentPosition();
		int hours = (ms / HOUR);
		int minutes = (ms % HOUR) / MINUTE;
		int seconds = (ms % MINUTE) / SECOND;
		String cHour = "";
		String cMin = "";
		String cSecond = "";
		if (hours < 10) {
			cHour = "0" + hours;
		} else {
			cHour = hours + "";
		}
		if (minutes < 10) {
			cMin = "0" + minutes;
		} else {
			cMin = minutes + "";
		}
		if (seconds < 10) {
			cSecond = "0" + seconds;
		} else {
			cSecond = seconds + "";
		}
		txt_current_time.setText(cHour + ":" + cMin + ":" + cSecond);
	}

	/** The ticker that setSeekbar starts; onDestroy interrupts it. */
	Thread t;

	@Override
	protected void onDestroy() {
		t.interrupt();
		super.onDestroy();
	}

	// set seek bar
	public void setSeekbar() {
		// Sleeps one second, then posts setProgressText to the UI thread because views may only be
		// touched there. An interrupt during the sleep leaves through the catch; one between
		// sleeps ends the loop test.
		t = new Thread() {
			public void run() {

				try {
					while (!isInterrupted()) {
						Thread.sleep(1000);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setProgressText();

							}
						});
					}
				} catch (InterruptedException e) {
				}
			}
		};
		t.start();
	} // end of setSeekbar

	public void onClick(View v) {
		// Pauses the preview and starts the cut; the runnable posted at the end of the run
		// restarts playback from the left thumb.
		switch (v.getId()) {
		case R.id.img_crop_done:
			crop_videoview.pause();
			runTranscoding();
			break;
		default:
			break;
		}
	}

	private void runTranscodingUsingLoader() {
		// A partial wake lock keeps the CPU running while ffmpeg works with the screen off; the
		// finally block releases it on success or failure.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");

		// Output suffix from 0 to 9999; a repeated number overwrites the earlier file because the
		// command passes "-y".
		int n = r.nextInt(10000);

		// The output keeps the source extension, dot included, because the streams are copied
		// rather than re-encoded. A path with no dot makes substring(-1) throw, before the wake
		// lock is taken.
		String extension = filepath.substring(filepath.lastIndexOf("."));
		wl.acquire();

		String outputfile = comman.getPathString(this) + "/video" + n
				+ extension;

		vk = new LoadJNI();
		// The times come from the labels, which SeekBarValueChanged fills in m:ss form: a left
		// thumb at 75,000 ms gives "01:15", which ffmpeg reads as 75 seconds.
		String StartTime = txt_start_time.getText().toString();
		String EndTime = txt_end_time.getText().toString();
		commandValidationFailedFlag = false;
		try {

			// "-ss" and "-to" before "-i" seek in the input, so the clip runs from the start
			// label to the end label. The "copy" codecs write the streams without re-encoding.
			vk.run(GeneralUtils
					.utilConvertToComplex(new String[] { "ffmpeg", "-ss",
							StartTime, "-to", EndTime, "-i", filepath, "-vcodec",
							"copy", "-acodec", "copy", "-y", outputfile,

					}), comman.getPathString(this), getApplicationContext());

			GeneralUtils.copyFileToFolder(vkLogPath, demoVideoFolder);

		} catch (CommandValidationException e) {
			this.commandValidationFailedFlag = true;

		} finally {
			if (wl.isHeld()) {
				wl.release();
			}
		}

		// A rejected command yields the fixed text; otherwise the return code is read back from
		// vk.log.
		final String status;
		if (this.commandValidationFailedFlag) {
			status = "Command Vaidation Failed";
		} else {
			status = GeneralUtils.getReturnCodeFromLog(vkLogPath);
		}

		// On the UI thread: shows the status, then plays the chosen range from the left thumb the
		// same way as performVideoViewClick's play branch.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(VideoCutterActivity.this, status,
						Toast.LENGTH_LONG).show();
				video_control_btn.setImageResource(R.drawable.pause);
				crop_videoview.seekTo(crop_seekbar.getLeftProgress());
				crop_videoview.start();
				crop_seekbar.setSliceBlocked(true);
				crop_seekbar.videoPlayingProgress(crop_seekbar
						.getLeftProgress());
				videoStateObserver.startVideoProgressObserving();

			}
		});

	}

	/**
	 * Running transcoding
	 */
	public void runTranscoding() {

		// The dialog cannot be cancelled by back or an outside tap; only the Cancel button or the
		// FINISHED message, both handled by handler, dismiss it.
		this.progressBar = new ProgressDialog(this);// set progressbar
		this.progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.progressBar.setTitle("Loading, Please wait...");
		this.progressBar.setMessage("Trimming your video.");
		this.progressBar.setMax(100);
		this.progressBar.setProgress(0);
		this.progressBar.setCancelable(false);
		this.progressBar.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler.sendEmptyMessage(STOP_TRANSCODING_MSG);
					}
				});
		this.progressBar.show();

		// FINISHED is sent whether runTranscodingUsingLoader returns or throws. An exception is
		// only logged.
		new Thread() {
			public void run() {
				try {
					runTranscodingUsingLoader();
				} catch (Exception e) {
					Log.e("threadmessage", e.toString());
				}
				VideoCutterActivity.this.handler
						.sendEmptyMessage(FINISHED_TRANSCODING_MSG);
			}

		}.start();
		// monitor progress
		new Thread() {
			// Polls vk.log every 300 ms while the dialog shows. A result of 0 is ignored, and 100
			// resets the calculator and ends the polling.
			private ProgressCalculator pc = new ProgressCalculator(vkLogPath);
			public void run() {
				try {
					while (progressBar.isShowing()) {
						sleep(300);
						int progress = pc.calcProgress();
						if (progress != 0 && progress < 100) {
							progressBar.setProgress(progress);
						} else if (progress == 100) {
							pc.initCalcParamsForNextInter();
							break;
						}
					}
				} catch (Exception e) {
					// do nothing
				}
			}
		}.start();

	}

	// initialize VideoView
	private void initVideoView() {
		// Once prepared, thumbs span the whole clip and the minimum gap is a tenth of the
		// duration: 6,000 ms for a 60,000 ms clip.
		crop_videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				crop_seekbar
						.setSeekBarChangeListener(new VideoSliceSeekBar.SeekBarChangeListener() {
							@Override
							public void SeekBarValueChanged(int leftThumb,
									int rightThumb) {

								// Each thumb move rewrites both labels, which
								// runTranscodingUsingLoader later passes to ffmpeg as the cut
								// times.
								txt_start_time.setText(getTimeForTrackFormat(
										leftThumb, true));
								txt_end_time.setText(getTimeForTrackFormat(
										rightThumb, true));
							}
						});
				crop_seekbar.setMaxValue(mp.getDuration());
				crop_seekbar.setLeftProgress(0);
				crop_seekbar.setRightProgress(mp.getDuration());
				crop_seekbar.setProgressMinDiff(mp.getDuration() / 10);
				video_control_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						performVideoViewClick();

					}
				});

			}
		});
		crop_videoview.setVideoPath(filepath);// set video path

	}

	/**
	 * Pausing unblocks the slice so the thumbs can move again and hides the status thumb. Playing
	 * always restarts from the left thumb, blocks the slice and starts the observer that stops at
	 * the right thumb.
	 */
	private void performVideoViewClick() {
		if (crop_videoview.isPlaying()) {
			video_control_btn.setImageResource(R.drawable.play);
			crop_videoview.pause();
			crop_seekbar.setSliceBlocked(false);
			crop_seekbar.removeVideoStatusThumb();

		} else {
			video_control_btn.setImageResource(R.drawable.pause);
			crop_videoview.seekTo(crop_seekbar.getLeftProgress());
			crop_videoview.start();
			crop_seekbar.setSliceBlocked(true);
			crop_seekbar.videoPlayingProgress(crop_seekbar.getLeftProgress());
			videoStateObserver.startVideoProgressObserving();
		}
	}

	/*
	 * get time in 00:00 formate
	 */
	public static String getTimeForTrackFormat(int timeInMills,
			boolean display2DigitsInMinsSection) {
		// Minutes are not capped at 60: 3,725,000 ms gives 62 minutes and 5 seconds, so "62:05".
		// Seconds always get two digits; with the flag false, 305,000 ms gives "5:05".
		int minutes = timeInMills / 60000;
		int seconds = (timeInMills - (minutes * 60 * 1000)) / 1000;
		String result = "";
		result += minutes < 10 && display2DigitsInMinsSection ? "0" : "";
		result += minutes + ":";
		result += seconds < 10 ? "0" + seconds : seconds;
		return result;
	}

	/**
	 * Every 50 ms, while the video plays before the right thumb, moves the seek bar's playing
	 * thumb to the current position. alreadyStarted merges start requests made before the pending
	 * message is handled; handleMessage clears it so the delayed runnable can send the next one.
	 */
	private class StateObserver extends Handler {
		private boolean alreadyStarted = false;
		private Runnable observerWork = new Runnable() {
			@Override
			public void run() {
				startVideoProgressObserving();
			}
		};

		private void startVideoProgressObserving() {
			if (!alreadyStarted) {
				alreadyStarted = true;
				sendEmptyMessage(0);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			alreadyStarted = false;
			crop_seekbar.videoPlayingProgress(crop_videoview
					.getCurrentPosition());
			// With the right thumb at 20,000 ms, the loop ends once the position reaches 20,000:
			// playback pauses and the slice is unblocked.
			if (crop_videoview.isPlaying()
					&& crop_videoview.getCurrentPosition() < crop_seekbar
							.getRightProgress()) {
				postDelayed(observerWork, 50);
			} else {
				if (crop_videoview.isPlaying()) {
					crop_videoview.pause();
				}
				crop_seekbar.setSliceBlocked(false);
				crop_seekbar.removeVideoStatusThumb();
			}
		}
	}

	/**
	 * Created while the activity is built on the main thread, so its messages and delayed
	 * runnables run on the main looper.
	 */
	private StateObserver videoStateObserver = new StateObserver();

	// This Handler is used to post message back onto the main UI thread.
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// Cancel and completion both arrive here. Only cancel also stops the running job
			// through vk.fExit, once the worker has made it.
			if (progressBar != null) {
				progressBar.dismiss();
				if (msg.what == STOP_TRANSCODING_MSG && vk != null) {
					vk.fExit(getApplicationContext());
				}
			}
		}
	};

}
