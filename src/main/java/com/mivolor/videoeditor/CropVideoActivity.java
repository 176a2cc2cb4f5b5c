/*
 * Lets the user draw a rectangle over a playing video and re-encodes the video cropped to it by
 * running an ffmpeg command through LoadJNI. onCreate starts playback, puts a crop frame over a
 * blank bitmap the size of a video thumbnail, copies the license into the work folder and starts a
 * once-a-second ticker that keeps the time labels and seek bar in step with playback. Tapping done
 * pauses playback and calls runTranscoding. That method shows a progress dialog, runs the ffmpeg
 * job on one worker thread and polls the shared log file for progress on a second thread. Both
 * threads report back through the handler or runOnUiThread, and all of them share the progressBar
 * field.
 */
package com.mivolor.videoeditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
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

public class CropVideoActivity extends Activity implements View.OnClickListener {

	Random r = new Random();

	CropImageView cropImage;
	VideoView crop_videoview;
	// demo folder
	String workFolder = null;
	/**
	 * Output folder for cropped videos; after each run the log file is also copied here.
	 */
	String demoVideoFolder = null;
	String demoVideoPath = null;
	LoadJNI vk;
	/**
	 * The same log file is polled by the progress thread during a run and read for the return code
	 * after it, so both must agree on this path.
	 */
	String vkLogPath = null;
	TextView txt_video_length, txt_current_time;
	SeekBar seekbar_video_flow;

	String filepath;

	// //////// Progress Dialog ///////////////
	private final int STOP_TRANSCODING_MSG = -1;
	private final int FINISHED_TRANSCODING_MSG = 0;
	public ProgressDialog progressBar;
	/**
	 * Reset at the start of every run and set only when the command is rejected; it picks which
	 * status text the toast shows.
	 */
	private boolean commandValidationFailedFlag = false;
	/**
	 * Created on the main thread, so dialog dismissal runs there. Both messages dismiss the
	 * dialog, but only the cancel message stops ffmpeg, once the worker has made the loader. If
	 * no dialog exists, the message is ignored.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (progressBar != null) {
				progressBar.dismiss();
				if (msg.what == STOP_TRANSCODING_MSG && vk != null) {
					vk.fExit(getApplicationContext());
				}
			}
		}
	};

	InterstitialAd mInterstitialAd;
	AdRequest.Builder adRequestBuilder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_video_crop);
		UILApplication.getInstance().trackScreenView("Crop Screen");
		crop_videoview = (VideoView) findViewById(R.id.crop_videoview);
		cropImage = (CropImageView) findViewById(R.id.cropImageView);
		findViewById(R.id.img_video_crop_done).setOnClickListener(this);
		txt_current_time = (TextView) findViewById(R.id.txt_crop_video_current_time);
		txt_video_length = (TextView) findViewById(R.id.txt_crop_video_length);
		seekbar_video_flow = (SeekBar) findViewById(R.id.seekbar_crop_video_flow);

		// This one path is used three times: for playback, as the ffmpeg input and as the source
		// of the output file's extension.
		filepath = getIntent().getStringExtra("filepath");
		crop_videoview.setVideoPath(filepath);
		crop_videoview.requestFocus();
		crop_videoview.start();

		cropImage.setCropMode(CropImageView.CropMode.RATIO_FREE);
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filepath, 2);

		// Only the thumbnail's width and height are carried over, and its pixels are not shown.
		// createVideoThumbnail returns null when no frame can be read, and then this line throws.
		Bitmap bit = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);

		cropImage.setImageBitmap(bit);

		setSeekbar();
		demoVideoFolder = comman.getPathString(this);
		demoVideoPath = filepath;
		// The trailing slash matters because file names such as vk.log are appended directly. The
		// license copy below must happen before any ffmpeg run.
		workFolder = comman.getPathString(this) + "/";
		vkLogPath = workFolder + "vk.log";
		GeneralUtils.copyLicenseFromAssetsToSDIfNeeded(this, workFolder);
		GeneralUtils
				.copyDemoVideoFromAssetsToSDIfNeeded(this, demoVideoFolder);
		GeneralUtils
				.isLicenseValid(getApplicationContext(), workFolder);
		loadAd();
	}

	/**
	 * In the store version this loads a banner and an interstitial that is shown as soon as it
	 * loads. Otherwise the banner view is only hidden and no request is made.
	 */
	public void loadAd() {
		if (comman.isStoreVersion(this)) {
			AdView mAdView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);

			// Create an ad.
			mInterstitialAd = new InterstitialAd(this);
			mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));

			adRequestBuilder = new AdRequest.Builder();

			mInterstitialAd.loadAd(adRequestBuilder.build());
			mInterstitialAd.setAdListener(new AdListener() {
				public void onAdLoaded() {
					// Skips showing the interstitial if the load completes after the screen has
					// started closing.
					if (!isFinishing()) {
						mInterstitialAd.show();
					}
				}

				public void onAdClosed() {
				}
			});

		} else {
			AdView mAdView = (AdView) findViewById(R.id.adView);
			mAdView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Runs on the worker thread started by runTranscoding and blocks until ffmpeg ends, so it must
	 * never be called on the UI thread.
	 */
	private void runTranscodingUsingLoader() {
		// Setting wake-lock at the start of the transcoding.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");

		// A random number from 0 to 9999 names the output, so repeated crops usually go to
		// different files.
		int n = r.nextInt(10000);
		// The extension keeps its dot, e.g. "/x/clip.mp4" gives ".mp4" and an output like
		// ".../video4821.mp4". A path with no dot makes substring throw, before the wake lock is
		// taken.
		String extension = filepath.substring(filepath.lastIndexOf("."));
		wl.acquire();
		String outputfile = comman.getPathString(this) + "/video" + n
				+ extension;

		// A new loader is made for each run and kept in the field so the handler's cancel path can
		// stop this run.
		vk = new LoadJNI();
		commandValidationFailedFlag = false;
		try {
			// computes the crop rectangle used below
			cropImage.getCroppedBitmap();

			String[] yourCmd = { "ffmpeg", "-i", filepath, "-filter:v",
					"crop=" + cropImage.CroppedWidth + ":"
							+ cropImage.CroppedHeight + ": "
							+ cropImage.CropX + ":" + cropImage.CropY, "-c:a",
					"copy", outputfile };

			// Blocks until the command finishes or is stopped through the cancel button.
			vk.run(GeneralUtils.utilConvertToComplex(yourCmd),
					comman.getPathString(this), getApplicationContext());
			GeneralUtils.copyFileToFolder(vkLogPath, demoVideoFolder);

		} catch (CommandValidationException e) {
			commandValidationFailedFlag = true;
		} finally {
			// Because this is in finally, the wake lock is also released when validation fails or
			// the run throws.
			if (wl.isHeld())
				wl.release();
		}

		final String status;
		if (commandValidationFailedFlag) {
			status = "Command Vaidation Failed";
		} else {
			status = GeneralUtils.getReturnCodeFromLog(vkLogPath);
		}
		// The toast and restarting playback touch views, so they are posted to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(CropVideoActivity.this, status,
						Toast.LENGTH_LONG).show();
				crop_videoview.start();
			}
		});
	}

	/**
	 * Builds a new dialog for each run and overwrites progressBar. The handler and both threads
	 * read that field.
	 */
	public void runTranscoding() {

		progressBar = new ProgressDialog(CropVideoActivity.this);

		progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressBar.setTitle("Loading, Please wait...");
		progressBar.setMessage("Cropping video.");
		progressBar.setMax(100);
		progressBar.setProgress(0);
		// Not cancelable, so Back and outside taps do nothing, and only the Cancel button can end
		// the run early.
		progressBar.setCancelable(false);
		progressBar.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						handler.sendEmptyMessage(STOP_TRANSCODING_MSG);
					}
				});

		progressBar.show();

		// run transcoding in a new thread
		Thread th = new Thread() {
			public void run() {
				try {
					runTranscodingUsingLoader();
				} catch (Exception e) {
					Log.e("threadmessage", e.toString());
				}
				// Sent even after an exception, so the dialog is dismissed on every path. That
				// dismissal also ends the progress loop.
				handler.sendEmptyMessage(FINISHED_TRANSCODING_MSG);
			}
		};
		th.start();

		// run progress in another thread
		Thread progressThread = new Thread() {
			// Created along with the thread object on the UI thread, before the worker has
			// necessarily written anything to the log.
			ProgressCalculator pc = new ProgressCalculator(vkLogPath);

			public void run() {
				// Polls every 300 ms until the dialog is dismissed by either handler message.
				while (progressBar.isShowing()) {
					try {
						sleep(300);
						int progress = pc.calcProgress();
						// 0 is treated as not started yet and is not shown. 100 resets the
						// calculator and ends polling, as do the dialog closing and any
						// exception.
						if (progress != 0 && progress < 100) {
							progressBar.setProgress(progress);
						} else if (progress == 100) {
							pc.initCalcParamsForNextInter();
							break;
						}
					} catch (Exception e) {
						break;
					}
				}
			}
		};
		progressThread.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_video_crop_done:
			crop_videoview.pause();
			runTranscoding();
			break;

		default:
			break;
		}

	}

	/** The ticker that setSeekbar starts; onDestroy interrupts it. */
	Thread t;

	/**
	 * t is always set by setSeekbar during onCreate. Interrupting it wakes its sleep and ends the
	 * ticker loop.
	 */
	@Override
	protected void onDestroy() {
		t.interrupt();
		super.onDestroy();
	}

	public void setSeekbar() {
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
								// A position of 0 is skipped, so the bar keeps its value before
								// playback has begun.
								if (crop_videoview.getCurrentPosition() != 0) {
									seekbar_video_flow
											.setProgress(crop_videoview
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

		crop_videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Max is the duration in milliseconds, the same unit as getCurrentPosition, so the
				// ticker's values map directly onto the bar.
				seekbar_video_flow.setMax(crop_videoview.getDuration());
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
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// The ticker's own setProgress calls arrive with fromUser false, so only real
				// drags seek. This keeps the ticker from seeking in a loop.
				if (fromUser) {
					crop_videoview.seekTo(progress);
					crop_videoview.start();
				}

			}
		});

		crop_videoview
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					// Reaching the end of the video closes this screen, even if no crop was made.
					public void onCompletion(MediaPlayer mp) {
						mp.stop();
						finish();
					}
				});

	}

	protected void setProgressText() {

		int total = crop_videoview.getDuration();
		int current = crop_videoview.getCurrentPosition();

		// Splits milliseconds into hours, minutes and seconds without zero padding; for example
		// 3,725,000 ms gives 1, 2 and 5, shown as "1:2:5".
		int h1 = total / (1000 * 60 * 60);
		int m1 = (total % (1000 * 60 * 60)) / (1000 * 60);
		int s1 = ((total % (1000 * 60 * 60)) % (1000 * 60) / 1000);

		int h = current / (1000 * 60 * 60);
		int m = (current % (1000 * 60 * 60)) / (1000 * 60);
		int s = ((current % (1000 * 60 * 60)) % (1000 * 60) / 1000);
		txt_video_length.setText(h1 + ":" + m1 + ":" + s1);
		txt_current_time.setText(h + ":" + m + ":" + s);

	}
}
