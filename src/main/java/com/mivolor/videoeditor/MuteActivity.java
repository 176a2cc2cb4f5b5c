/*
 * Plays the video named by the intent's "filepath" extra and, when the done button is tapped, has
 * ffmpeg write a copy with its audio dropped. onClick pauses playback and calls runTranscoding.
 * That method shows a progress dialog and starts two threads: one runs runTranscodingUsingLoader,
 * and the other reads vk.log through ProgressCalculator to move the bar. The worker's finish
 * message and the Cancel button both go to handler, which dismisses the dialog on the main thread,
 * and a closed dialog ends the polling loop. progressBar, vk and vkLogPath are shared between the
 * UI thread and these workers.
 */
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

public class MuteActivity extends Activity implements View.OnClickListener {
    VideoView mute_videoview;
    TextView txt_current_time, txt_video_length;
    SeekBar seekbar_video_flow;
    String filepath;

    /**
     * Picks the 0 to 9999 number in each output file name.
     */
    Random r = new Random();
    String workFolder = null;
    String demoVideoFolder = null;
    /**
     * vkLogPath is the log that vk.run writes, that ProgressCalculator polls and that
     * getReturnCodeFromLog reads for the final status.
     */
    String demoVideoPath = null;
    String vkLogPath = null;
    public ProgressDialog progressBar;

    /**
     * Codes for handler. STOP dismisses the dialog and ends the ffmpeg run, and FINISHED only
     * dismisses the dialog.
     */
    private final int STOP_TRANSCODING_MSG = -1;
    private final int FINISHED_TRANSCODING_MSG = 0;

    /**
     * Assigned on the transcoding thread for each run and read by handler on the main thread; it
     * stays null until the first run reaches that assignment.
     */
    LoadJNI vk;
    private boolean commandValidationFailedFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mute_video);
        UILApplication.getInstance().trackScreenView("Mute Screen");
        filepath = getIntent().getStringExtra("filepath");
        findViewById(R.id.img_mute_done).setOnClickListener(this);
        mute_videoview = (VideoView) findViewById(R.id.mute_videoview);
        txt_current_time = (TextView) findViewById(R.id.txt_mute_video_current_time);
        txt_video_length = (TextView) findViewById(R.id.txt_mute_video_length);
        seekbar_video_flow = (SeekBar) findViewById(R.id.seekbar_mute_video_flow);

        mute_videoview.setVideoPath(filepath);
        mute_videoview.requestFocus();
        mute_videoview.start();
        // The one-second ticker starts here, before the ffmpeg paths are set up.
        setSeekbar();

        demoVideoFolder = comman.getPathString(this);
        demoVideoPath = filepath;
        workFolder = comman.getPathString(this) + "/";
        vkLogPath = workFolder + "vk.log";
        // The license and demo copies go into the same workFolder that the license check is then
        // given.
        GeneralUtils.copyLicenseFromAssetsToSDIfNeeded(this, workFolder);
        GeneralUtils.copyDemoVideoFromAssetsToSDIfNeeded(this, demoVideoFolder);

        GeneralUtils.isLicenseValid(getApplicationContext(), workFolder);
        loadAd();
    }

    InterstitialAd mInterstitialAd;
    AdRequest.Builder adRequestBuilder;

    public void loadAd() {
        // Store builds load the banner and an interstitial; other builds only hide the banner.
        if (comman.isStoreVersion(this)) {
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            // Create the interstitial.
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));

            // Create ad request.
            adRequestBuilder = new AdRequest.Builder();
            mInterstitialAd.loadAd(adRequestBuilder.build());

            mInterstitialAd.setAdListener(new AdListener() {
                // Called when an ad is loaded.
                @Override
                public void onAdLoaded() {
                    // The interstitial shows as soon as it loads, unless the screen is already
                    // closing.
                    if (!isFinishing()) {
                        mInterstitialAd.show();
                    }
                }

                // Called when an ad is closed.
                @Override
                public void onAdClosed() {
                }
            });
        } else
            ((AdView) findViewById(R.id.adView)).setVisibility(View.INVISIBLE);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_mute_done:
                // Playback stays paused while ffmpeg runs; the worker restarts it when it
                // finishes.
                mute_videoview.pause();
                runTranscoding();
                break;
        }
    }

    private void runTranscodingUsingLoader() {

        // keep the device awake during transcoding
        PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");

        int rnd = r.nextInt(10000);
        // Keeps the dot, so ".mp4" gives ".../video42.mp4" when rnd is 42 (rnd ranges 0 to 9999).
        // A path with no "." makes lastIndexOf return -1, and substring then throws before the
        // wake lock is taken.
        String extension = filepath.substring(filepath.lastIndexOf("."));
        wakeLock.acquire();
        String outputfile = comman.getPathString(this) + "/video" + rnd + extension;
        vk = new LoadJNI();
        commandValidationFailedFlag = false;
        try {
            // "-c copy" copies streams without re-encoding and "-an" drops every audio stream. The
            // log is read right after this call, so the run is taken as finished once it returns.
            vk.run(GeneralUtils.utilConvertToComplex(new String[]{"ffmpeg", "-i", filepath,  "-c", "copy", "-an", outputfile}), comman.getPathString(this), getApplicationContext());

            GeneralUtils.copyFileToFolder(vkLogPath, demoVideoFolder);

        } catch (CommandValidationException e) {
            // A rejected command never reaches the log read, so the status is fixed text instead.
            commandValidationFailedFlag = true;

        } finally {
            // The lock is acquired before the try, so this only guards against releasing a lock
            // that is no longer held.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        final String status;
        if (commandValidationFailedFlag) {
            status = "Command Vaidation Failed";
        } else {
            // status is the return code that ffmpeg recorded in vk.log.
            status = GeneralUtils.getReturnCodeFromLog(vkLogPath);
        }
        // This method runs on transcodingThread, so the Toast and the VideoView have to be touched
        // on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MuteActivity.this, status, Toast.LENGTH_LONG).show();
                mute_videoview.start();
            }
        });

    }

    public void runTranscoding() {
        // Each run makes a new dialog and overwrites the field that handler and the polling thread
        // read.
        progressBar = new ProgressDialog(this);
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setTitle("Loading, Please wait...");
        progressBar.setMessage("Removing sound from your video.");
        progressBar.setMax(100);
        progressBar.setProgress(0);
        // Back cannot close it, so only the Cancel button or the finish message dismisses it.
        progressBar.setCancelable(false);
        progressBar.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(STOP_TRANSCODING_MSG);
            }
        });

        progressBar.show();
        Thread transcodingThread = new Thread() {
            public void run() {
                try {
                    runTranscodingUsingLoader();
                } catch (Exception e) {
                    Log.e("threadmessage", e.toString());
                }
                handler.sendEmptyMessage(FINISHED_TRANSCODING_MSG);
                return;
            }
        };
        transcodingThread.start();

        Thread progressThread = new Thread() {
            // Reads the same vk.log that vk.run writes, while the dialog shows.
            ProgressCalculator pc = new ProgressCalculator(vkLogPath);

            public void run() {
                int progress;
                // Dismissal by handler ends this loop at its next check, so polling stops within
                // about 300 ms.
                while (progressBar.isShowing()) {
                    try {
                        sleep(300);
                        progress = pc.calcProgress();
                        // A reading of 0 leaves the bar as it is while the log has no figure yet.
                        // For example, 37 sets the bar to 37, and 100 resets the calculator and
                        // ends the thread.
                        if ((progress != 0) && (progress < 100)) {
                            progressBar.setProgress(progress);
                        } else if (progress == 100) {
                            pc.initCalcParamsForNextInter();
                            return;
                        }
                    } catch (Exception e) {
                        // Any failure while reading progress ends polling silently, and the bar
                        // keeps its last value.
                        return;
                    }
                }
            }
        };
        progressThread.start();
    }

    /**
     * Built in a field initializer on the main thread, so handleMessage runs there. Any message
     * dismisses the dialog; only STOP also calls fExit, once the worker has made the loader.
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
     * Splits milliseconds into h:m:s, so 3,723,000 ms shows as "1:2:3". Parts are not zero-padded:
     * 65 s shows as "0:1:5".
     */
    protected void setProgressText() {
        //this method will be running on UI thread
        int duration = mute_videoview.getDuration();
        // Before the player is prepared, getDuration can return -1; integer division then gives 0
        // in every part, so the text reads "0:0:0".
        int position = mute_videoview.getCurrentPosition();
        final int hours = duration / (1000 * 60 * 60);
        final int minutes = (duration % (1000 * 60 * 60)) / (1000 * 60);
        final int seconds = ((duration % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        final int currenthours = position / (1000 * 60 * 60);
        final int currentminutes = (position % (1000 * 60 * 60)) / (1000 * 60);
        final int currentseconds = ((position % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        txt_video_length.setText(hours + ":" + minutes + ":" + seconds);
        txt_current_time.setText(currenthours + ":" + currentminutes + ":" + currentseconds);
    }

    /** The ticker that setSeekbar starts; onDestroy interrupts it. */
    Thread background;

    @Override
    protected void onDestroy() {
        // background is set by setSeekbar, which onCreate calls, so it exists once onCreate has
        // got that far.
        background.interrupt();
        super.onDestroy();
    }

    public void setSeekbar() {
        background = new Thread() {
            public void run() {

                try {

                    // An interrupt during sleep throws and ends the thread through the catch; one
                    // between sleeps is seen by this check.
                    while (!isInterrupted()) {

                        Thread.sleep(1000);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                setProgressText();

                                // A position of 0 leaves the bar where it was instead of snapping
                                // it back to the start.
                                if (mute_videoview.getCurrentPosition() != 0)
                                    seekbar_video_flow.setProgress(mute_videoview.getCurrentPosition());

                            }
                        });
                    }
                } catch (InterruptedException e) {
                }
            }
        };

        background.start();
        mute_videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                // The maximum is the duration in milliseconds, so the ticker's positions and
                // seekTo share one scale. Until then the bar keeps SeekBar's default maximum.
                seekbar_video_flow.setMax(mute_videoview.getDuration());
            }
        });

        seekbar_video_flow.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser keeps the ticker's own setProgress calls from feeding back into seekTo.
                if (fromUser) {
                    mute_videoview.seekTo(progress);
                    mute_videoview.start();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mute_videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // When the video reaches its end, playback stops and the screen closes.
                mp.stop();
                finish();

            }
        });

    }
}
