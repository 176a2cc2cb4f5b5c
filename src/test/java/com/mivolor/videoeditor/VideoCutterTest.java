/*
 * Tests the cutter screen and its two-thumb slice bar. Robolectric decodes no media, so prepared()
 * registers a duration with ShadowMediaPlayer and passes a prepared player to the VideoView's
 * listener, as a device would. drag() sends raw down, move and up events at fractions of the bar's
 * track. The tests check the time labels, playback limited to the slice, the length of ffmpeg's
 * output, and the bar's clamping of both thumbs.
 */
package com.mivolor.videoeditor;

import static com.mivolor.videoeditor.TestSupport.awaitToast;
import static com.mivolor.videoeditor.TestSupport.files;
import static com.mivolor.videoeditor.TestSupport.launch;
import static com.mivolor.videoeditor.TestSupport.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.app.seekbar.VideoSliceSeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoCutterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The player that a device prepares for the file, as the VideoView hands it to its listener. */
	static MediaPlayer prepared(File video, int durationMs) throws Exception {
		DataSource source = DataSource.toDataSource(video.getPath());
		// The file's path is the key for the duration that the shadow player reports after
		// prepare().
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(video.getPath());
		player.prepare();
		return player;
	}

	/** Drags from one fraction of the bar's track to another. */
	private static boolean drag(View bar, float from, float to) {
		// The track is the width minus 12 dp at each end. At density 1, a 600 px bar gives r = 12
		// and track = 576, so a fraction of 0.9 becomes x = 12 + 518.4 = 530.4.
		float r = 12 * bar.getResources().getDisplayMetrics().density;
		float track = bar.getWidth() - 2 * r;
		long now = SystemClock.uptimeMillis();
		// The result of the down event shows whether the bar took the touch, which the
		// blocked-drag checks rely on.
		boolean taken = bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, r + track * from, 10, 0));
		bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, r + track * to, 10, 0));
		bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, r + track * to, 10, 0));
		return taken;
	}

	private VideoCutterActivity cutter(File video) throws Exception {
		VideoCutterActivity cut = launch(VideoCutterActivity.class, video);
		VideoView view = (VideoView) cut.findViewById(R.id.crop_videoview);
		// Reports 10000 ms whatever the file's real length, so thumb fractions map onto 10 s.
		shadowOf(view).getOnPreparedListener().onPrepared(prepared(video, 10000));
		return cut;
	}

	private static String text(VideoCutterActivity cut, int id) {
		return ((TextView) cut.findViewById(id)).getText().toString();
	}

	@Test
	public void thumbsSetTheLabelsAndPlayRunsTheSlice() throws Exception {
		VideoCutterActivity cut = cutter(video(folder.getRoot(), "320x240", 10, true));
		assertEquals("00:00", text(cut, R.id.txt_crop_video_start_time));
		assertEquals("00:10", text(cut, R.id.txt_crop_video_end_time));
		VideoSliceSeekBar bar = (VideoSliceSeekBar) cut.findViewById(R.id.crop_seekbar);
		drag(bar, 0f, 0.25f);
		// Left 0.25 × 10000 = 2500 ms and right 0.55 × 10000 = 5500 ms, which the labels show as
		// 00:02 and 00:05.
		drag(bar, 1f, 0.55f);
		assertEquals("00:02", text(cut, R.id.txt_crop_video_start_time));
		assertEquals("00:05", text(cut, R.id.txt_crop_video_end_time));

		VideoView view = (VideoView) cut.findViewById(R.id.crop_videoview);
		cut.findViewById(R.id.video_control_btn).performClick();
		assertTrue(view.isPlaying());
		// Play starts at the left thumb's 2500 ms.
		assertEquals(2500, view.getCurrentPosition());
		assertFalse("blocked while playing", drag(bar, 0.25f, 0.1f));
		view.seekTo(4000);
		// Moving the clock on lets the screen copy the player's position into the bar's
		// videoProgress.
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		assertEquals(4000, (int) ReflectionHelpers.getField(bar, "videoProgress"));
		view.seekTo(5500);
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		assertFalse(view.isPlaying());
		// Reaching the right thumb at 5500 ms stops playback and sets videoProgress back to -1,
		// after which dragging works again.
		assertEquals(-1, (int) ReflectionHelpers.getField(bar, "videoProgress"));
		assertTrue(drag(bar, 0.25f, 0.1f));
	}

	@Test
	public void doneWritesJustTheChosenRange() throws Exception {
		VideoCutterActivity cut = cutter(video(folder.getRoot(), "320x240", 10, true));
		VideoSliceSeekBar bar = (VideoSliceSeekBar) cut.findViewById(R.id.crop_seekbar);
		bar.setLeftProgress(2000);
		bar.setRightProgress(5000);
		cut.findViewById(R.id.img_crop_done).performClick();
		assertEquals("Transcoding Status: Finished OK", awaitToast());
		assertEquals(1, files("video").size());
		// 2000 to 5000 ms should give 3 s. The 0.5 s tolerance allows for key frames, which come
		// every 10 frames at 25 fps, that is every 0.4 s.
		assertEquals(3.0, TestSupport.duration(files("video").get(0)), 0.5);
	}

	@Test
	public void seekBarKeepsItsThumbsInBoundsAndApart() {
		VideoSliceSeekBar bar = new VideoSliceSeekBar(RuntimeEnvironment.getApplication());
		List<String> changes = new ArrayList<>();
		bar.setSeekBarChangeListener((left, right) -> changes.add(left + "-" + right));
		bar.setMaxValue(1000);
		bar.setProgressMinDiff(100);
		bar.setLeftProgress(-50);
		bar.setRightProgress(5000);
		// Entry 1 is the second notice, which shows -50 raised to 0 and 5000 capped at the max of
		// 1000.
		assertEquals("0-1000", changes.get(1));
		bar.setLeftProgress(950);
		bar.setRightProgress(850);
		assertEquals(900, bar.getLeftProgress());
		// With a minimum gap of 100, left is capped at 1000 − 100 = 900, and a right value of 850
		// leaves right at 1000.
		assertEquals(1000, bar.getRightProgress());

		// Gives the bar a width, so that drag() has a 576 px track at density 1.
		bar.layout(0, 0, 600, 48);
		drag(bar, 0.9f, 0.99f);
		// Dragging the left thumb right is stopped by the gap to the right thumb at 1000.
		assertEquals(900, bar.getLeftProgress());
		drag(bar, 0.9f, 0.2f);
		assertEquals(200, bar.getLeftProgress());
		drag(bar, 1f, 0.1f);
		// The right thumb stops at 200 + 100 = 300, the left thumb plus the minimum gap.
		assertEquals(300, bar.getRightProgress());
		bar.setSliceBlocked(true);
		drag(bar, 0.3f, 0.8f);
		// A blocked bar ignores the drag, so the last reported change is still 200-300.
		assertEquals(300, bar.getRightProgress());
		assertEquals("200-300", changes.get(changes.size() - 1));
	}
}
