/*
 * Plays the video whose path arrives in the intent, keeps time labels and a position seekbar
 * updated once a second, and lets the user pick a speed factor that drives an ffmpeg setpts
 * transcode. The done button pauses playback and opens the settings dialog; its OK button calls
 * runTranscoding, which shows a progress dialog and starts one thread for
 * runTranscodingUsingLoader and one that polls the ffmpeg log. The handler closes the progress
 * dialog when the worker finishes or the user cancels. ptsFactor, vk, progressBar and vkLogPath
 * are shared between the UI thread and these threads.
 */
package com.mivolor.videoeditor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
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

import java.text.DecimalFormat;
import java.util.Random;

public class SlowFastVideoActivity extends Activity implements
		OnClickListener {

	/**
	 * Supplies the number from 0 to 9999 appended to each output file name, so repeated runs
	 * usually write different files.
	 */
	Random r = new Random();
	VideoView slow_videoview;
	TextView txt_current_time, txt_video_length, txt_index;
	SeekBar seekbar_video_flow, seekbar_setting;

	/**
	 * workFolder is the app path plus a trailing slash; vkLogPath is the ffmpeg log inside it,
	 * read both for progress and for the final return code.
	 */
	String filepath,workFolder = null,demoVideoFolder = null, demoVideoPath = null, vkLogPath = null;
	public ProgressDialog progressBar;

	Dialog dialog;
	
	InterstitialAd mInterstitialAd;
	AdRequest.Builder adRequestBuilder;

	LoadJNI vk;
	/**
	 * Codes checked by the handler; any code other than STOP_TRANSCODING_MSG only dismisses the
	 * dialog.
	 */
	private final int STOP_TRANSCODING_MSG = -1;
	private final int FINISHED_TRANSCODING_MSG = 0;
	/**
	 * Reset before each run and set when the loader rejects the command, in which case the toast
	 * shows a fixed message instead of the log's return code.
	 */
	private boolean commandValidationFailedFlag = false;
	/**
	 * 1 means original speed; it keeps its last value between dialogs because only a seekbar
	 * change rewrites it.
	 */
	float ptsFactor = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_slow_fast_video);
		UILApplication.getInstance().trackScreenView("Slow/fast Screen");
		filepath = getIntent().getStringExtra("filepath");

		findViewById(R.id.img_video_slow_fast_done).setOnClickListener(this);

		slow_videoview = (VideoView) findViewById(R.id.slow_fast_videoview);
		txt_current_time = (TextView) findViewById(R.id.txt_slow_video_current_time);
		txt_video_length = (TextView) findViewById(R.id.txt_slow_video_length);
		seekbar_video_flow = (SeekBar) findViewById(R.id.seekbar_slow_video_flow);
		slow_videoview.setVideoPath(filepath);
		slow_videoview.requestFocus();
		// Playback starts at once; setSeekbar then starts the once-a-second ticker and registers
		// the player and seekbar listeners.
		slow_videoview.start();
		setSeekbar();
		demoVideoFolder = comman.getPathString(this);
		demoVideoPath = filepath;
		workFolder = comman.getPathString(this) + "/";
		vkLogPath = workFolder + "vk.log";
		// The licence copy, demo copy and licence check use the same app path that
		// runTranscodingUsingLoader later hands to the loader and writes output into.
		GeneralUtils.copyLicenseFromAssetsToSDIfNeeded(this, workFolder);
		GeneralUtils.copyDemoVideoFromAssetsToSDIfNeeded(this, demoVideoFolder);
		GeneralUtils.isLicenseValid(getApplicationContext(), workFolder);
		loadAd();
	}
	
	public void loadAd()
	{
		// Only the store version requests ads; otherwise the banner is set INVISIBLE, so it still
		// takes its layout space.
		if(comman.isStoreVersion(this))
		{
        	AdView mAdView = (AdView) findViewById(R.id.adView);
        	AdRequest adRequest = new AdRequest.Builder().build();
        	mAdView.loadAd(adRequest);
        	
        	mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
            
            adRequestBuilder = new AdRequest.Builder();
            mInterstitialAd.loadAd(adRequestBuilder.build());

            // The interstitial is shown as soon as it loads, unless the activity is already
            // finishing.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                if (!isFinishing()) 
                    mInterstitialAd.show();
                }
                @Override
                public void onAdClosed() {
                }
            });
		}
		else
		{
			AdView mAdView = (AdView) findViewById(R.id.adView);
			mAdView.setVisibility(View.INVISIBLE);
		}
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.img_video_slow_fast_done:
			// Pausing here lets the dialog's Cancel button resume playback with start.
			slow_videoview.pause();
			openSettingDialog();
			break;

		default:
			break;
		}
	}

	private void openSettingDialog() {
		dialog = new Dialog(SlowFastVideoActivity.this);
		dialog.setContentView(R.layout.slow_fast_dialog);
		// Outside touches do not close the dialog, so it ends only through OK or Cancel.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle("Slow/Fast Setting");
		txt_index = (TextView) dialog.findViewById(R.id.txt_index);
		dialog.findViewById(R.id.btn_ok).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The transcode uses whatever ptsFactor the seekbar last set.
						dialog.dismiss();
						runTranscoding();
					}
				});
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						slow_videoview.start();
					}
				});

		seekbar_setting = (SeekBar) dialog.findViewById(R.id.seekbar_setting);

		seekbar_setting
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// ptsFactor multiplies every frame timestamp in setpts, so values above 1
						// slow the video down and values below 1 speed it up.
						if (progress == 50) {
							ptsFactor = 1;
						} else if (progress > 50) {
							// Above 50 the factor starts at 1.1 and grows by 0.1 per step: 51
							// gives 1.1, 60 gives 2.0.
							ptsFactor = (progress - 50 + 10) / 10f;
						} else if (progress < 50) {
							// Below 50 the factor rises from 0.2 towards 1: 0 gives 0.2, 25 gives
							// 0.6, 49 gives 0.98.
							ptsFactor = progress / 50f * .8f + .2f;
						}
						// Shows the factor with up to two decimals, for example 0.98 or 1.1.
						txt_index.setText(new DecimalFormat("##.##")
								.format(ptsFactor));
					}
				});
		dialog.show();
	}

	/**
	 * Runs on the worker thread and blocks until vk.run returns.
	 */
	private void runTranscodingUsingLoader() {

		// Keep the CPU awake while transcoding
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");

		int nRandom = r.nextInt(10000);

		// Output keeps the input's extension; a path without a dot throws before the wake lock is
		// taken.
		String fileExtn = filepath.substring(filepath.lastIndexOf("."));
		wl.acquire();
		// With nRandom 42 and input "clip.mp4", the output is the app path plus "/video42.mp4".
		String outFileName = comman.getPathString(this) + "/video" + nRandom + fileExtn;

		vk = new LoadJNI();
		commandValidationFailedFlag = false;
		try {
			// -y overwrites an existing output, -an drops the audio, setpts scales every timestamp
			// (factor 2.0 gives "setpts=2.0*PTS"), and the video is re-encoded to mpeg4 at 2097k
			// and 60 fps.
			String[] complexCommand = { "ffmpeg", "-y", "-i",filepath,"-strict", "experimental","-an", "-filter:v", "setpts="+ ptsFactor +"*PTS","-b", "2097k", "-r", "60", "-vcodec", "mpeg4",outFileName};
			vk.run(GeneralUtils.utilConvertToComplex(complexCommand),
					comman.getPathString(this), getApplicationContext());
			// Reached only when vk.run returns; a validation exception skips the log copy.
			GeneralUtils.copyFileToFolder(vkLogPath, demoVideoFolder);
		} catch (CommandValidationException e) {
			commandValidationFailedFlag = true;
		} finally {
			// The finally block releases the wake lock whether the run returns or throws.
			if (wl.isHeld())
				wl.release();
		}

		final String status = commandValidationFailedFlag ? "Command Vaidation Failed"
				: GeneralUtils.getReturnCodeFromLog(vkLogPath);

		// The toast and the playback restart touch views, so they are posted to the UI thread from
		// this worker.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(SlowFastVideoActivity.this, status,
						Toast.LENGTH_LONG);
				toast.show();
				slow_videoview.start();
			}
		});
	}

	public void runTranscoding() {

		// A new dialog is built on each run, and the handler dismisses whichever one the field
		// holds at that moment.
		progressBar = new ProgressDialog(this);
		progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressBar.setTitle("Loading, Please wait...");
		progressBar.setMessage("Sppeding up/down your video.");
		progressBar.setMax(100);
		progressBar.setProgress(0);
		progressBar.setCancelable(false);
		progressBar.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel goes through the handler, which both dismisses the dialog and
						// stops the native run.
						handler.sendEmptyMessage(STOP_TRANSCODING_MSG);
					}
				});

		progressBar.show();

		// The catch keeps the finish message going out even when the transcode throws.
		new Thread(){
			public void run() {
				try {
					runTranscodingUsingLoader();
				}
				catch (Exception e) {
					Log.e("threadmessage", e.toString());
				}
				// Sent only after the run returns or throws, so the progress dialog stays up for
				// the whole transcode.
				handler.sendEmptyMessage(FINISHED_TRANSCODING_MSG);
			};
		}.start();

		// Log and progress reading thread
		new Thread() {
			// Built when the thread object is created on the UI thread, before the worker starts
			// writing the log.
			ProgressCalculator pc = new ProgressCalculator(vkLogPath);

			public void run() {
				int progressValue = 0;
				try {
					while (progressBar.isShowing()) {
						// Polls the ffmpeg log every 300 ms while the dialog shows; 0 and 100 are
						// not drawn, and reaching
						// 100 resets the calculator and ends this thread.
						sleep(300);
						progressValue = pc.calcProgress();
						if (progressValue != 0 && progressValue < 100)
							progressBar.setProgress(progressValue);
						if (progressValue == 100) {
							pc.initCalcParamsForNextInter();
							break;
						}
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/**
	 * Created as a field on the UI thread, so handleMessage runs on the main looper.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Both finish and cancel close the dialog; only cancel also stops the native ffmpeg
			// run, once the worker has made the loader.
			if (progressBar != null) {
				progressBar.dismiss();
				if (msg.what == STOP_TRANSCODING_MSG && vk != null) {
					vk.fExit(getApplicationContext());
				}
			}
		}
	};

	protected void setProgressText() {
		int totalDuration = slow_videoview.getDuration();
		int currentPosition = slow_videoview.getCurrentPosition();

		// Splits milliseconds into hours, minutes and seconds without zero padding: 3,725,000 ms
		// shows as 1:2:5. Before the video is prepared VideoView reports a duration of -1, which
		// shows as 0:0:0.
		int HH = totalDuration / 3600000;
		int mm = (totalDuration % 3600000) / 60000;
		int ss = ((totalDuration % 3600000) % 60000) / 1000;
		int HH1 = currentPosition / 3600000;
		int mm1 = (currentPosition % 3600000) / 60000;
		int ss1 = ((currentPosition % 3600000) % 60000) / 1000;

		txt_video_length
				.setText(String.valueOf(HH) + ":" + String.valueOf(mm) + ":"
						+ String.valueOf(ss));
		txt_current_time.setText(String.valueOf(HH1) + ":"
				+ String.valueOf(mm1) + ":" + String.valueOf(ss1));

	}

	/** The ticker that setSeekbar starts; onDestroy interrupts it. */
	Thread t;

	@Override
	protected void onDestroy() {
		// t is always set by setSeekbar in onCreate; the interrupt wakes the ticker's sleep and
		// ends its loop through InterruptedException.
		t.interrupt();
		super.onDestroy();
	}

	public void setSeekbar() {
		t = new Thread() {
			public void run() {
				try {
					// Each second the ticker posts a UI update; at position 0 the seekbar is left
					// where it was.
					while (!isInterrupted()) {
						Thread.sleep(1000);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								setProgressText();
								if (slow_videoview.getCurrentPosition() != 0)
									seekbar_video_flow
											.setProgress(slow_videoview
													.getCurrentPosition());
							}
						});
					}
				} catch (InterruptedException e) {

				}
			};
		};
		t.start();

		slow_videoview.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// The seekbar maximum equals the duration in milliseconds, so seekbar progress
				// values are direct seekTo positions.
				seekbar_video_flow.setMax(slow_videoview.getDuration());
			}
		});

		seekbar_video_flow
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// The ticker's setProgress calls also fire this listener; without the
						// fromUser check every tick would seek.
						if (fromUser) {
							slow_videoview.seekTo(progress);
							slow_videoview.start();
						}
					}
				});

		slow_videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// When playback ends, the player stops and the activity closes.
				mp.stop();
				finish();
			}
		});
	}
}
