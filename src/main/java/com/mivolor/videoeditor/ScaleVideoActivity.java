/*
 * Plays a chosen video with a seek bar and a clock, then rescales the file to a width and height
 * typed into a dialog, using an ffmpeg command run through a native loader. onCreate starts
 * playback and the ticker in setSeekbar, whose prepared listener records the source size. The done
 * button pauses playback and opens the dialog, whose OK button calls runTranscoding. That method
 * shows a progress dialog and starts two threads: one runs runTranscodingUsingLoader and then
 * messages the handler, the other reads the ffmpeg log to move the bar while the dialog shows. The
 * dialog fields, ischecked, vk and progressBar are shared between the UI thread and these workers.
 */
package com.mivolor.videoeditor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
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

public class ScaleVideoActivity extends Activity implements
		OnClickListener {

	/**
	 * Picks the number in the output file name, from 0 to 9999, so two runs can produce the same
	 * name.
	 */
	Random r = new Random();
	String filepath;
	VideoView scale_videoview;
	TextView txt_current_time, txt_video_length;
	SeekBar seekbar_video_flow;
	/**
	 * Source frame size, set in onPrepared and 0 until then; updateEditText reads it to keep the
	 * ratio.
	 */
	int video_width, video_height;
	/**
	 * The last size computed by updateEditText when one field follows the other.
	 */
	int width, height;

	Dialog dialog;
	EditText edt_txt_width, edt_txt_height;
	CheckBox checkbox_ratio;

	String workFolder = null;
	String demoVideoFolder = null;
	String demoVideoPath = null;
	LoadJNI vk;
	/**
	 * The log that the native run writes, which both the status lookup and the progress poller
	 * read.
	 */
	String vkLogPath = null;
	/**
	 * Message codes for the handler; both close the progress dialog.
	 */
	private final int STOP_TRANSCODING_MSG = -1;
	private final int FINISHED_TRANSCODING_MSG = 0;
	/**
	 * Cleared at the start of each run and set when ffmpeg rejects the command; it picks the text
	 * of the result toast.
	 */
	private boolean commandValidationFailedFlag = false;
	public ProgressDialog progressBar;

	/**
	 * Whether editing one size field recomputes the other; openSettingDialog resets it from the
	 * checkbox.
	 */
	boolean ischecked = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_scale_video);
		UILApplication.getInstance().trackScreenView("Scale Screen");
		filepath = getIntent().getStringExtra("filepath");
		findViewById(R.id.img_video_scale_done).setOnClickListener(this);
		scale_videoview = (VideoView) findViewById(R.id.scale_videoview);

		txt_current_time = (TextView) findViewById(R.id.txt_scale_video_current_time);
		txt_video_length = (TextView) findViewById(R.id.txt_scale_video_length);
		seekbar_video_flow = (SeekBar) findViewById(R.id.seekbar_scale_video_flow);

		scale_videoview.setVideoPath(filepath);
		scale_videoview.requestFocus();
		scale_videoview.start();
		setSeekbar();

		// The output folder and the work folder point at the same app path, and the license file
		// is placed there before any run.
		demoVideoFolder = comman.getPathString(this);
		demoVideoPath = filepath;
		workFolder = comman.getPathString(this) + "/";
		vkLogPath = workFolder + "vk.log";
		GeneralUtils.copyLicenseFromAssetsToSDIfNeeded(this, workFolder);
		GeneralUtils.copyDemoVideoFromAssetsToSDIfNeeded(this, demoVideoFolder);
		GeneralUtils.isLicenseValid(getApplicationContext(), workFolder);
		loadAd();
	}
	
	InterstitialAd mInterstitialAd;
	AdRequest.Builder adRequestBuilder;
	
	/**
	 * Store builds load a banner and an interstitial that shows itself once loaded; other builds
	 * hide the banner.
	 */
	public void loadAd() {
		if (comman.isStoreVersion(this)) {
			AdView mAdView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			
			mInterstitialAd = new InterstitialAd(this);
			mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
			adRequestBuilder = new AdRequest.Builder();
			mInterstitialAd.loadAd(adRequestBuilder.build());
			mInterstitialAd.setAdListener(new AdListener() {

				@Override
				public void onAdClosed() {

				}

				@Override
				public void onAdLoaded() {
					// Loading finishes later on its own, so this keeps the ad from showing over an
					// activity that is already closing.
					if (!ScaleVideoActivity.this.isFinishing()) {
						mInterstitialAd.show();
					}
				}
			});
		} else {
			AdView mAdView = (AdView) findViewById(R.id.adView);
			mAdView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Builds a new dialog on each call. OK dismisses it and starts the rescale, and Cancel resumes
	 * playback.
	 */
	private void openSettingDialog() {
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.scale_video_dialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle("Scale Setting");

		edt_txt_width = (EditText) dialog
				.findViewById(R.id.edt_txt_width);
		edt_txt_height = (EditText) dialog
				.findViewById(R.id.edt_txt_height);

		// The fields start at the source size, or at 0 if the video is not prepared yet.
		edt_txt_width.setText(String.valueOf(video_width));
		edt_txt_height.setText(String.valueOf(video_height));

		checkbox_ratio = (CheckBox) dialog.findViewById(R.id.check_box_ratio);
		// Each dialog's box starts as the layout sets it, and the flag follows it from there.
		ischecked = checkbox_ratio.isChecked();

		dialog.findViewById(R.id.btn_txt_scale_ok).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						runTranscoding();

					}
				});
		dialog.findViewById(R.id.btn_txt_scale_cancel).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						scale_videoview.start();
					}
				});
		checkbox_ratio
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						ischecked = isChecked;

					}
				});

		// The watchers are added after the fields are filled, so the prefill does not trigger a
		// recompute.
		edt_txt_height.addTextChangedListener(watcherHeight);
		edt_txt_width.addTextChangedListener(watcherWidth);
		dialog.show();
	}

	/**
	 * After the height text changes, recomputes the width while the ratio box is checked.
	 */
	TextWatcher watcherHeight = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (ischecked) {
				updateEditText(false);
			}
		}
	};

	/**
	 * After the width text changes, recomputes the height; it acts in onTextChanged, when the new
	 * text is already in the field.
	 */
	TextWatcher watcherWidth = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (ischecked) {
				updateEditText(true);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Derives the other field from the source ratio with integer division; for a 1920x1080 source,
	 * width 1280 gives height 1280*1080/1920 = 720, and width 1000 gives 562, since 562.5 is cut.
	 * An empty field leaves the other field as it is.
	 */
	private void updateEditText(boolean isEdtWidth) {
		// The source size is 0 until the video is prepared, and then there is no ratio to keep.
		if (video_width == 0 || video_height == 0) {
			return;
		}
		if (isEdtWidth) {
			if (!edt_txt_width.getText().toString().equals("")) {
				// The other field's watcher is detached while its text is set, so the update does
				// not call back into this method and recompute the field just typed.
				edt_txt_height.removeTextChangedListener(watcherHeight);
				width = Integer.parseInt(edt_txt_width.getText().toString());
				height = (width * video_height) / video_width;
				edt_txt_height.setText(String.valueOf(height));
				edt_txt_height.addTextChangedListener(watcherHeight);
			}
		} else {
			if (!edt_txt_height.getText().toString().equals("")) {
				edt_txt_width.removeTextChangedListener(watcherWidth);
				height = Integer.parseInt(edt_txt_height.getText().toString());
				width = (height * video_width) / video_height;
				edt_txt_width.setText(String.valueOf(width));
				edt_txt_width.addTextChangedListener(watcherWidth);
			}

		}

	}

	@Override
	public void onClick(View v) {
		// Only the done button is registered with this listener.
		switch (v.getId()) {
		case R.id.img_video_scale_done:
			scale_videoview.pause();
			openSettingDialog();
			break;

		}

	}

	/**
	 * Runs on the worker thread and blocks until ffmpeg finishes. A partial wake lock keeps the
	 * CPU running meanwhile. The command scales the video stream, copies audio unchanged and
	 * writes video plus the random number plus the input's extension to the app path.
	 */
	private void runTranscodingUsingLoader() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
		int n = r.nextInt(10000);
		// The extension includes the dot and is taken from the last "." in the input path; a path
		// without one throws before the wake lock is taken.
		String extension = filepath
				.substring(filepath.lastIndexOf("."));
		wl.acquire();
		String outputVid = comman.getPathString(this) + "/video" + n
				+ extension;

		vk = new LoadJNI();
		commandValidationFailedFlag = false;
		try {
			// Builds a value such as "1280:720" from the field text as it stands when the worker
			// reads it.
			String scale = edt_txt_width.getText().toString()
					+ ":"
					+ edt_txt_height.getText().toString();

			vk.run(GeneralUtils.utilConvertToComplex(new String[] { "ffmpeg",
					"-i", filepath, "-filter:v", "scale=" + scale, "-c:a",
					"copy", outputVid }), comman.getPathString(this),
					getApplicationContext());

			GeneralUtils.copyFileToFolder(vkLogPath, demoVideoFolder);

		} catch (CommandValidationException e) {
			commandValidationFailedFlag = true;

		} finally {
			// Runs whether vk.run returns or throws, so the wake lock never outlives the run.
			if (wl.isHeld()) {
				wl.release();
			}

		}
		final String status;
		if (commandValidationFailedFlag) {

			status = "Command Vaidation Failed";
		} else {

			// Without a validation failure, the toast shows the return code that the loader wrote
			// to its log.
			status = GeneralUtils.getReturnCodeFromLog(vkLogPath);
		}

		// Toasts and playback have to run on the UI thread, not on this worker.
		runOnUiThread(new Runnable() {
			public void run() {

				Toast.makeText(ScaleVideoActivity.this, status,
						Toast.LENGTH_LONG).show();

				scale_videoview.start();
			}
		});

	}

	public void runTranscoding() {
		// progress dialog with horizontal progress bar
		progressBar = new ProgressDialog(this);
		progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressBar.setTitle("Loading, Please wait...");
		progressBar.setMessage("Resizing your video.");
		progressBar.setMax(100);
		progressBar.setProgress(0);
		progressBar.setCancelable(false);

		progressBar.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling goes through the handler, which closes this dialog and stops
						// the native run.
						handler.sendEmptyMessage(STOP_TRANSCODING_MSG);
					}

				});

		progressBar.show();

		// starting the transcoding thread:
		new Thread() {
			public void run() {
				try {
					runTranscodingUsingLoader();
				} catch (Exception e) {
					Log.e("threadmessage", e.toString());
				}
				// Sent whether runTranscodingUsingLoader returns or throws.
				handler.sendEmptyMessage(FINISHED_TRANSCODING_MSG);
			}
		}.start();

		// polls the ffmpeg log and updates the progress dialog while it shows
		new Thread() {
			// Reads progress from the same log file that the native run writes.
			ProgressCalculator pc = new ProgressCalculator(vkLogPath);

			public void run() {

				try {
					// Polling ends once the handler dismisses the dialog, or when the calculator
					// reports 100.
					while (progressBar.isShowing()) {
						sleep(300);

						int currentWorkingProgress = pc.calcProgress();
						// 0 means no progress yet and any value over 100 is ignored; both just
						// wait for the next poll. Exactly 100 resets the calculator for the next
						// run and ends the loop.
						if (currentWorkingProgress == 0
								|| currentWorkingProgress >= 100) {
							if (currentWorkingProgress == 100) {
								pc.initCalcParamsForNextInter();
								break;
							} else {
								continue;
							}
						}

						progressBar.setProgress(currentWorkingProgress);

					} // end of while

				} catch (Exception e) {
				}
			}
		}.start();
	}

	/**
	 * Created with the activity, so messages are handled on the UI thread. Both messages dismiss
	 * the progress dialog; only the cancel message also stops the native run through fExit, once
	 * the worker has made the loader.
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

	/**
	 * Formats milliseconds as hours:minutes:seconds without zero padding; for example, 3725000 ms
	 * gives 1:2:5.
	 */
	protected void setProgressText() {
		int total = 0;
		int current = 0;
		int hour = 0;
		int min = 0;
		int sec = 0;
		int currentHour = 0;
		int currentMin = 0;
		int currentSec = 0;

		total = scale_videoview.getDuration();
		current = scale_videoview.getCurrentPosition();
		// Total Duration
		hour = total / (60 * 60 * 1000);
		min = (total % (60 * 60 * 1000)) / (60 * 1000);
		sec = (total % (60 * 1000)) / (1000);
		// Current Position
		currentHour = current / (60 * 60 * 1000);
		currentMin = (current % (60 * 60 * 1000)) / (60 * 1000);
		currentSec = (current % (60 * 1000)) / (1000);
		txt_video_length.setText(hour + ":" + min + ":" + sec);
		txt_current_time.setText(currentHour + ":" + currentMin + ":" + currentSec);

	}

	/** The ticker that setSeekbar starts; onDestroy interrupts it. */
	Thread t;

	@Override
	protected void onDestroy() {
		// Interrupting the ticker makes its sleep throw, which ends its loop.
		t.interrupt();
		super.onDestroy();
	}

	public void setSeekbar() {
		// Each second, refreshes the clock and the seek bar on the UI thread.
		t = new Thread() {
			public void run() {
				try {
					while (!isInterrupted()) {
						Thread.sleep(1000);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setProgressText();
								// Position 0 is skipped, so the bar keeps its place before
								// playback starts.
								if (scale_videoview.getCurrentPosition() != 0) {
									seekbar_video_flow
											.setProgress(scale_videoview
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
		scale_videoview
				.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						// The seek bar's range is the duration in milliseconds, so its progress is
						// the playback position.
						seekbar_video_flow.setMax(scale_videoview
								.getDuration());
						video_width = mp.getVideoWidth();
						video_height = mp.getVideoHeight();
					}
				});

		seekbar_video_flow.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only drags by the user seek; the ticker's own setProgress calls arrive with
				// fromUser false and cause no seek.
				if (fromUser) {
					scale_videoview.seekTo(progress);
					scale_videoview.start();
				}
			}
		});

		scale_videoview
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						// Reaching the end of the video closes the activity.
						mp.stop();
						finish();

					}
				});

	}

}
