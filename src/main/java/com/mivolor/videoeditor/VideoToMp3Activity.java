/*
 * Plays the video named by the "filepath" extra with a plain seek bar and extracts its audio into
 * a new MP3 file with ffmpeg. onCreate starts playback and calls setSeekbar, which starts a
 * one-second ticker for the time labels and bar, sets the bar's maximum once the video is
 * prepared, lets a drag seek, and closes the activity when playback completes. Tapping done pauses
 * playback and calls runTranscoding, which shows a progress dialog, runs ffmpeg on one thread and
 * polls vk.log on another. handler dismisses the dialog on completion or cancel, and the worker's
 * last runnable shows the status and resumes playback.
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

public class VideoToMp3Activity extends Activity implements View.OnClickListener {

	VideoView vtomp3_videoview;
	TextView txt_current_time, txt_video_length;
	SeekBar seekbar_video_flow;
	String filepath;

	Random r = new Random();
	String workFolder = null;
	String demoVideoFolder = null;
	String demoVideoPath = null;
	String vkLogPath = null;

	/**
	 * Message codes for handler: -1 from the dialog's Cancel button, 0 from the worker thread when
	 * the run ends.
	 */
	private final int STOP_TRANSCODING_MSG = -1;
	private final int FINISHED_TRANSCODING_MSG = 0;

	/**
	 * Reset to false at the start of each run and set true only when vk.run rejects the command,
	 * choosing the fixed toast text over the log's return code.
	 */
	private boolean commandValidationFailedFlag = false;
	public ProgressDialog progressBar;
	/**
	 * Made anew by each run on the worker thread; handler stops a running job through it, so it
	 * stays null until a first run.
	 */
	LoadJNI vk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Inflate layout for this Activity
		setContentView(R.layout.activity_video_to_mp3);

		// for track Application Data
		UILApplication.getInstance().trackScreenView("VideotoMp3 Screen");
		// get file path from the previous Acitivity
		Intent in = getIntent();
		// The same path is played back and passed to ffmpeg as its input.
		filepath = in.getStringExtra("filepath");

		// find the Ids here
		findViewById(R.id.img_vtomp3_done).setOnClickListener(this);

		vtomp3_videoview = (VideoView) findViewById(R.id.vtomp3_videoview);
		txt_current_time = (TextView) findViewById(R.id.txt_vtomp3_video_current_time);
		txt_video_length = (TextView) findViewById(R.id.txt_vtomp3_video_length);
		seekbar_video_flow = (SeekBar) findViewById(R.id.seekbar_vtomp3_video_flow);
		vtomp3_videoview.setVideoPath(filepath);
		vtomp3_videoview.requestFocus();
		vtomp3_videoview.start();
		// Starts the ticker and the player listeners; onDestroy interrupts t without a null check,
		// so it relies on this call.
		setSeekbar();

		// Both folder fields name one directory, workFolder with a trailing slash; vkLogPath there
		// is read by the poller and for the final status.
		demoVideoFolder = comman.getPathString(this);
		demoVideoPath = filepath;
		workFolder = comman.getPathString(this) + "/";
		vkLogPath = workFolder + "vk.log";
		GeneralUtils.copyLicenseFromAssetsToSDIfNeeded(this, workFolder);
		GeneralUtils.copyDemoVideoFromAssetsToSDIfNeeded(this, demoVideoFolder);
		GeneralUtils.isLicenseValid(this.getApplicationContext(), workFolder);
		loadAd();
	}

	AdRequest.Builder adRequestBuilder;
	InterstitialAd mInterstitialAd;

	// call add
	public void loadAd() {
		// Store builds load a banner and show an interstitial once it loads, unless finishing;
		// other builds hide the banner, keeping its space.
		boolean storeversion = comman.isStoreVersion(this);
		if (storeversion) {
			AdView mAdView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			// new ad
			// Create the interstitial.
			mInterstitialAd = new InterstitialAd(this);
			// Set the ad unit ID for the interstitial ad
			mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));

			// Create ad request
			adRequestBuilder = new AdRequest.Builder();

			// Begin loading your interstitial
			mInterstitialAd.loadAd(adRequestBuilder.build());
			mInterstitialAd.setAdListener(new AdListener() {
				public void onAdLoaded() {

					if (!VideoToMp3Activity.this.isFinishing()) {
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

	private void runTranscodingUsingLoader() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The partial wake lock keeps the CPU on during extraction and is released in the finally
		// block whether or not the run fails.
		PowerManager.WakeLock wl = pm
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
		wl.acquire();

		// Output suffix from 0 to 9999.
		int n = r.nextInt(10000);
		String outputfile = comman.getPathString(this) + "/audio" + n
				+ ".mp3";

		vk = new LoadJNI();
		commandValidationFailedFlag = false;

		try {

			// "-vn" drops the video. The audio is resampled to 44100 Hz in two channels at 192
			// kb/s, and "-f mp3" forces the MP3 muxer.
			vk.run(GeneralUtils.utilConvertToComplex(new String[] { "ffmpeg",
					"-i", filepath, "-vn", "-ar", "44100", "-ac", "2", "-ab",
					"192k", "-f", "mp3", outputfile, }),
					comman.getPathString(this), getApplicationContext());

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

		// Resumes playback from where the done tap paused it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(VideoToMp3Activity.this, status,
						Toast.LENGTH_LONG).show();
				vtomp3_videoview.start();
			}
		});

	}

	public void runTranscoding() {

		// Not cancellable by back or an outside tap; only Cancel or the FINISHED message, both
		// through handler, dismiss it.
		this.progressBar = new ProgressDialog(this);// set progressbar
		this.progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.progressBar.setTitle("Loading, Please wait...");
		this.progressBar.setMessage("Extracting MP3 from video.");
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
				VideoToMp3Activity.this.handler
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

	// handle click Event
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_vtomp3_done:
			vtomp3_videoview.pause();
			this.runTranscoding();
			break;
		default:
			break;
		}
	}

	/*
	 * Set progress text
	 */

	protected void setProgressText() {
		// The labels are not zero-padded: 3,725,000 ms shows as "1:2:5".
		int durationInMillis = vtomp3_videoview.getDuration();// get duration of
																// video

		int positionInMillis = vtomp3_videoview.getCurrentPosition();// get current
																// position
		final int HOUR = 60 * 60 * 1000;
		final int MINUTE = 60 * 1000;
		final int SECOND = 1000;
		// Each part is taken from the remainder of the larger unit: 59,999 ms gives 0 h, 0 min and
		// 59 s, shown as "0:0:59".
		int durationHour = durationInMillis / HOUR;
		int durationMint = (durationInMillis % HOUR) / MINUTE;
		int durationSec = (durationInMillis % MINUTE) / SECOND;
		int currentHour = positionInMillis / HOUR;
		int currentMint = (positionInMillis % HOUR) / MINUTE;
		int currentSec = (positionInMillis % MINUTE) / SECOND;
		txt_video_length.setText(durationHour + ":" + durationMint + ":"
				+ durationSec);
		txt_current_time.setText(currentHour + ":" + currentMint + ":"
				+ currentSec);
	}

	/** The ticker that setSeekbar starts; onDestroy interrupts it. */
	Thread t;

	@Override
	protected void onDestroy() {
		t.interrupt();
		super.onDestroy();
	}

	/*
	 * set seekbar current progress
	 */
	public void setSeekbar() {
		// Once a second, on the UI thread, refreshes both labels and moves the bar; a position of
		// 0 leaves the bar where it is.
		t = new Thread() {
			public void run() {
				try {
					while (!isInterrupted()) {
						Thread.sleep(1000);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setProgressText();
								if (vtomp3_videoview.getCurrentPosition() != 0) {
									seekbar_video_flow.setProgress(vtomp3_videoview
											.getCurrentPosition());
								}

							}
						});
					}
				} catch (InterruptedException e) {
				}
			}
		};
		t.start();
		// The bar's maximum is the duration in milliseconds, so a bar value maps straight to a
		// seekTo position.
		vtomp3_videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				seekbar_video_flow.setMax(vtomp3_videoview.getDuration());
			}
		});

		seekbar_video_flow
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// The ticker's setProgress calls also land here; fromUser keeps them from
						// seeking, so only a drag seeks and starts playback.
						if (fromUser) {
							vtomp3_videoview.seekTo(progress);
							vtomp3_videoview.start();
						}
					}
				});
		vtomp3_videoview
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Playing to the end stops the player and closes the activity, which leads
						// to onDestroy interrupting the ticker.
						mp.stop();
						finish();
					}
				});
	} // end of setSeekbar
}
