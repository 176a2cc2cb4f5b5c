/*
 * Runs the crop, scale and slow or fast tools on generated 320x240 clips. Each tool test drives
 * the tool's views, waits for the status toast and probes the streams of the written file. One
 * test drives CropImageView alone on a bitmap and checks the pixel rectangle it reports after each
 * drag.
 */
package com.mivolor.videoeditor;

import static com.mivolor.videoeditor.TestSupport.awaitToast;
import static com.mivolor.videoeditor.TestSupport.files;
import static com.mivolor.videoeditor.TestSupport.launch;
import static com.mivolor.videoeditor.TestSupport.probe;
import static com.mivolor.videoeditor.TestSupport.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CropScaleSlowFastTest {
	/**
	 * The toast text of a run that succeeded.
	 */
	private static final String OK = "Transcoding Status: Finished OK";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Drags on the crop view from one point to another, in view coordinates. */
	private static void drag(CropImageView view, float x, float y, float toX, float toY) {
		// One move and then a lift at the same point: CropImageView applies the offset on the
		// move, and the lift adds nothing.
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void cropWritesTheDraggedFrame() throws Exception {
		File video = video(folder.getRoot(), "320x240", 2, true);
		TestSupport.retrievable(video, 320, 240, 2000);
		CropVideoActivity crop = launch(CropVideoActivity.class, video);
		CropImageView view = (CropImageView) crop.findViewById(R.id.cropImageView);
		// Finds the image's bottom-right corner in view coordinates. Dragging it back by half the
		// bitmap, scaled, leaves a frame of 160x120 bitmap pixels at the top left.
		float scale = Math.min(view.getWidth() / 320f, view.getHeight() / 240f);
		float right = (view.getWidth() + 320 * scale) / 2;
		float bottom = (view.getHeight() + 240 * scale) / 2;
		drag(view, right, bottom, right - 160 * scale, bottom - 120 * scale);
		crop.findViewById(R.id.img_video_crop_done).performClick();
		assertEquals(OK, awaitToast());
		// The written video has the frame's size.
		assertEquals("160,120", probe(files("video").get(0), "stream=width,height"));
	}

	@Test
	public void cropViewMapsTheFrameToTheBitmapsPixels() {
		CropImageView view = new CropImageView(RuntimeEnvironment.getApplication());
		view.setImageBitmap(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888));
		view.layout(0, 0, 400, 400);
		// Scale 0.5: the image fills 400x300, from y 50 to 350.
		drag(view, 0, 50, 100, 100);
		// The down at (0,50) hit the left-top corner and moved left and top to 100. That makes the
		// frame (100,100)-(400,350), which is 200, 100, 600 and 500 in pixels.
		Bitmap cropped = view.getCroppedBitmap();
		assertEquals("200,100,600,500", view.CropX + "," + view.CropY + "," + view.CroppedWidth + "," + view.CroppedHeight);
		assertEquals(600, cropped.getWidth());
		assertEquals(500, cropped.getHeight());
		// A move from inside by (-500, 300) is cut to (-100, 0), since the frame already touches
		// the image's bottom. CropX drops to 0 and the size stays.
		drag(view, 200, 200, -300, 500);
		view.getCroppedBitmap();
		assertEquals("0,100,600,500", view.CropX + "," + view.CropY + "," + view.CroppedWidth + "," + view.CroppedHeight);
		// (300,350) is now the right-bottom corner. Right grows by 90 to 390 and bottom stays at
		// the image's edge, so the width is 390 / 0.5 = 780.
		drag(view, 300, 350, 390, 390);
		view.getCroppedBitmap();
		assertEquals("0,100,780,500", view.CropX + "," + view.CropY + "," + view.CroppedWidth + "," + view.CroppedHeight);
	}

	@Test
	public void scaleDialogKeepsTheRatioOnlyWhenCheckedAndWritesThatSize() throws Exception {
		File video = video(folder.getRoot(), "320x240", 2, true);
		ScaleVideoActivity scale = launch(ScaleVideoActivity.class, video);
		// Until the video is prepared its size is unknown, so a typed width derives no height.
		scale.findViewById(R.id.img_video_scale_done).performClick();
		Dialog early = ShadowDialog.getLatestDialog();
		((EditText) early.findViewById(R.id.edt_txt_width)).setText("160");
		assertEquals("0", ((EditText) early.findViewById(R.id.edt_txt_height)).getText().toString());
		early.findViewById(R.id.btn_txt_scale_cancel).performClick();
		VideoView view = (VideoView) scale.findViewById(R.id.scale_videoview);
		// A prepared player whose shadow reports 320x240 is handed to the view's prepared listener
		// by hand, as playback would do.
		MediaPlayer player = VideoCutterTest.prepared(video, 2000);
		ReflectionHelpers.setField(shadowOf(player), "videoWidth", 320);
		ReflectionHelpers.setField(shadowOf(player), "videoHeight", 240);
		shadowOf(view).getOnPreparedListener().onPrepared(player);

		scale.findViewById(R.id.img_video_scale_done).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText width = (EditText) dialog.findViewById(R.id.edt_txt_width);
		EditText height = (EditText) dialog.findViewById(R.id.edt_txt_height);
		// The dialog starts at the video's size.
		assertEquals("320x240", width.getText() + "x" + height.getText());
		// With the ratio box checked, each typed side derives the other: width 160 gives 160 * 240
		// / 320 = 120, and height 60 gives width 80.
		width.setText("160");
		assertEquals("120", height.getText().toString());
		height.setText("60");
		assertEquals("80", width.getText().toString());
		// Emptying the width leaves the height as it was.
		width.setText("");
		assertEquals("60", height.getText().toString());
		((CheckBox) dialog.findViewById(R.id.check_box_ratio)).setChecked(false);
		// Once unchecked, a typed width no longer changes the height.
		width.setText("100");
		assertEquals("60", height.getText().toString());
		dialog.findViewById(R.id.btn_txt_scale_cancel).performClick();
		// Cancelling the dialog leaves the video playing.
		assertTrue(view.isPlaying());

		scale.findViewById(R.id.img_video_scale_done).performClick();
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_txt_width)).setText("160");
		((EditText) dialog.findViewById(R.id.edt_txt_height)).setText("120");
		dialog.findViewById(R.id.btn_txt_scale_ok).performClick();
		assertEquals(OK, awaitToast());
		assertEquals("160,120", probe(files("video").get(0), "stream=width,height"));
	}

	@Test
	public void slowFastShowsTheFactorAndWritesASilentVideoThatMuchLonger() throws Exception {
		File video = video(folder.getRoot(), "320x240", 2, true);
		SlowFastVideoActivity tool = launch(SlowFastVideoActivity.class, video);
		tool.findViewById(R.id.img_video_slow_fast_done).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.seekbar_setting);
		TextView factor = (TextView) dialog.findViewById(R.id.txt_index);
		// The bar opens at 50, shown as factor 1; the run uses 60, shown as factor 2.
		assertEquals(50, bar.getProgress());
		bar.setProgress(0);
		assertEquals("0.2", factor.getText().toString());
		bar.setProgress(45);
		assertEquals("speeds up below 50", "0.92", factor.getText().toString());
		bar.setProgress(50);
		assertEquals("1", factor.getText().toString());
		bar.setProgress(60);
		assertEquals("2", factor.getText().toString());
		dialog.findViewById(R.id.btn_ok).performClick();
		assertEquals(OK, awaitToast());
		File out = files("video").get(0);
		// Only a video stream is expected, so the output has no sound, and its length must be 4
		// seconds within 0.3.
		assertEquals("video", probe(out, "stream=codec_type"));
		assertEquals(4.0, TestSupport.duration(out), 0.3);
	}
}
