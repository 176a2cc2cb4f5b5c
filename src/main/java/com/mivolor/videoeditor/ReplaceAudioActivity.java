/*
 * Plays the video named by the intent's "filepath" extra, lets the user pick an audio file and
 * then has ffmpeg write a copy of the video with that audio in place of its own. The picker's
 * result comes back through onActivityResult, and getPath turns its content URI into the file path
 * that ffmpeg needs. The done button refuses to run until audioPath is set. runTranscoding then
 * shows a progress dialog and starts a worker thread that calls runTranscodingUsingLoader, plus a
 * second thread that polls vk.log. handler closes the dialog on the main thread when the worker
 * finishes or when Cancel is tapped.
 */
package com.mivolor.videoeditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.app.util.comman;
import com.netcompss.ffmpeg4android.CommandValidationException;
import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.ffmpeg4android.ProgressCalculator;
import com.netcompss.loader.LoadJNI;

import java.util.Random;

public class ReplaceAudioActivity extends Activity implements View.OnClickListener {

    VideoView replace_videoview;
    TextView txt_current_time, txt_video_length;
    SeekBar seekbar_video_flow;
    String filepath;
    /**
     * Null until a picked audio file resolves to a path; the done button checks this before
     * transcoding.
     */
    String audioPath;
    /**
     * Request code that ties onActivityResult to the audio picker.
     */
    private static final int AUDIO_FILE = 1;

    Random r = new Random();
    String workFolder = null;
    String demoVideoFolder = null;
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
    ImageView add_audio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_replace_audio);
        UILApplication.getInstance().trackScreenView("Replaceaudio Screen");
        filepath = getIntent().getStringExtra("filepath");
        findViewById(R.id.img_replace_done).setOnClickListener(this);
        replace_videoview = (VideoView) findViewById(R.id.replace_videoview);
        txt_current_time = (TextView) findViewById(R.id.txt_replace_video_current_time);
        txt_video_length = (TextView) findViewById(R.id.txt_replace_video_length);
        seekbar_video_flow = (SeekBar) findViewById(R.id.seekbar_replace_video_flow);
        add_audio = (ImageView) findViewById(R.id.img_add_audio);
        add_audio.setOnClickListener(this);

        replace_videoview.setVideoPath(filepath);
        replace_videoview.requestFocus();
        replace_videoview.start();
        // The one-second ticker starts here, before the ffmpeg paths are set up.
        setSeekbar();

        demoVideoFolder = comman.getPathString(this);
        demoVideoPath = filepath;
        workFolder = comman.getPathString(this) + "/";
        // vkLogPath is the log that vk.run writes, that ProgressCalculator polls and that
        // getReturnCodeFromLog reads for the final status.
        vkLogPath = workFolder + "vk.log";
        // The license and demo copies go into the same workFolder that the license check is then
        // given.
        GeneralUtils.copyLicenseFromAssetsToSDIfNeeded(this, workFolder);
        GeneralUtils.copyDemoVideoFromAssetsToSDIfNeeded(this, demoVideoFolder);

        GeneralUtils.isLicenseValid(getApplicationContext(), workFolder);

    }

    @Override
    protected void onResume() {
        // This runs on every resume, including the return from the audio picker, and Android
        // delivers onActivityResult before onResume.
        replace_videoview.start();
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_replace_done:

                // Playback pauses on both paths; if no audio has been picked yet, only the toast
                // is shown.
                replace_videoview.pause();
                if (audioPath == null)
                    Toast.makeText(this, "Select Audio first.", Toast.LENGTH_SHORT).show();
                else
                    runTranscoding();
                break;
            case R.id.img_add_audio:
                replace_videoview.pause();
                // setType clears the data URI given to the constructor, and setAction replaces
                // ACTION_PICK. The chooser therefore gets a GET_CONTENT request for any audio
                // type.
                Intent intent_upload = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                intent_upload.setType("audio/*");
                intent_upload.setAction(Intent.ACTION_GET_CONTENT);
                // set startactivity for result
                startActivityForResult(Intent.createChooser(intent_upload, "select audio"), AUDIO_FILE);
                break;

        }
    }

    private void runTranscodingUsingLoader() {

        // keep the device awake during transcoding
        PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");

        int rnd = r.nextInt(10000);
        // Keeps the dot, so a video ending ".mp4" gives ".../video42.mp4" when rnd is 42 (rnd
        // ranges 0 to 9999). A path with no "." makes substring throw, before the wake lock is
        // taken.
        String extension = filepath.substring(filepath.lastIndexOf("."));
        wakeLock.acquire();
        String outputfile = comman.getPathString(this) + "/video" + rnd + extension;
        vk = new LoadJNI();
        commandValidationFailedFlag = false;
        try {
            // The audio file is input 0 and the video is input 1. The maps take the video's
            // first video stream and the audio file's first audio stream, so the video's own
            // sound is left out. "-codec copy" skips re-encoding, and "-shortest" ends the output
            // at the shorter input.
            vk.run(GeneralUtils.utilConvertToComplex(new String[]{"ffmpeg", "-i", audioPath, "-i", filepath, "-map", "1:v:0", "-map", "0:a:0", "-codec", "copy", "-shortest", outputfile}), comman.getPathString(this), getApplicationContext());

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
        // This runs on transcodingThread, so the Toast and the VideoView must be used on the UI
        // thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ReplaceAudioActivity.this, status, Toast.LENGTH_LONG).show();
                replace_videoview.start();
            }
        });

    }

    public void runTranscoding() {
        // Each run makes a new dialog and overwrites the field that handler and the polling thread
        // read.
        progressBar = new ProgressDialog(this);
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setTitle("Loading, Please wait...");
        progressBar.setMessage("Replacing Audio of Video.");
        progressBar.setMax(100);
        progressBar.setProgress(0);
        // Back cannot close it, so only the Cancel button or the finish message dismisses it.
        progressBar.setCancelable(false);
        progressBar.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel routes through handler, which dismisses the dialog and calls fExit on the
                // loader if one exists.
                handler.sendEmptyMessage(STOP_TRANSCODING_MSG);
            }
        });

        progressBar.show();
        Thread transcodingThread = new Thread() {
            public void run() {
                try {
                    runTranscodingUsingLoader();
                } catch (Exception e) {
                    // Any throwable Exception, such as the substring failure on a path with no
                    // dot, is only logged, so FINISHED is still sent and the dialog still closes.
                    Log.e("threadmessage", e.toString());
                }
                // This dismissal also ends the polling loop at its next isShowing check.
                handler.sendEmptyMessage(FINISHED_TRANSCODING_MSG);
                return;
            }
        };
        transcodingThread.start();

        Thread progressThread = new Thread() {
            ProgressCalculator pc = new ProgressCalculator(vkLogPath);

            public void run() {
                int progress;
                // Polls while the dialog shows.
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
     * Created on the main thread, so handleMessage runs there. Every message dismisses the dialog;
     * STOP also calls fExit, once the worker has made the loader.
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
     * Converts milliseconds to unpadded h:m:s, so 3,723,000 ms shows as "1:2:3".
     */
    protected void setProgressText() {
        //this method will be running on UI thread
        int duration = replace_videoview.getDuration();
        // Before the player is prepared, getDuration can return -1; integer division then gives 0
        // in every part, so the text reads "0:0:0".
        int position = replace_videoview.getCurrentPosition();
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
                                // The bar only follows playback while the video plays, so it holds
                                // its place during the pauses around the picker and the
                                // transcoding.
                                if (replace_videoview.isPlaying())
                                    seekbar_video_flow.setProgress(replace_videoview.getCurrentPosition());

                            }
                        });
                    }
                } catch (InterruptedException e) {
                }
            }
        };

        background.start();
        replace_videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                // The maximum is the duration in milliseconds, so the ticker's positions and
                // seekTo share one scale. Until then the bar keeps SeekBar's default maximum.
                seekbar_video_flow.setMax(replace_videoview.getDuration());
            }
        });

        seekbar_video_flow.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser keeps the ticker's own setProgress calls from feeding back into seekTo.
                if (fromUser) {
                    replace_videoview.seekTo(progress);
                    replace_videoview.start();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        replace_videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // When the video reaches its end, playback stops and the screen closes.
                mp.stop();
                finish();

            }
        });

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or another request code leaves audioPath as it was, so an earlier
        // choice is kept.
        if (resultCode == RESULT_OK && requestCode == AUDIO_FILE) {
            selectedaudiouri = data.getData();
            // If the URI has no file path, audioPath becomes null again, and the done button goes
            // back to asking for audio.
            audioPath = getPath(selectedaudiouri, this);
            replace_videoview.start();
        }
    }

    Uri selectedaudiouri;

    /**
     * Maps a content URI to a file path through the MediaStore DATA column of the first row,
     * because ffmpeg takes a file path. Without a cursor, row or DATA column it gives null.
     */
    public String getPath(Uri uri, Activity activity) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = activity
                .managedQuery(uri, projection, null, null, null);
        if (cursor == null || cursor.getColumnIndex(MediaStore.MediaColumns.DATA) < 0
                || !cursor.moveToFirst()) {
            return null;
        }
        // The DATA column was checked above, so the lookup cannot throw here.
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        return cursor.getString(column_index);
    }
}
