/*
 * Each test launches one of the app's tool screens on a clip that ffmpeg makes in a temporary
 * folder, clicks the button that starts the tool, and pumps the main looper until a toast shows.
 * It then uses ffprobe to check the one output file that the tool wrote to the app's folder. A
 * test that runs a tool twice resets ShadowToast in between, because awaitToast returns as soon as
 * any toast exists. The ticker and error-path tests take a snapshot of the app's live threads
 * first and wait until no thread outside that snapshot is left.
 */
package com.mivolor.videoeditor;

import static com.mivolor.videoeditor.TestSupport.await;
import static com.mivolor.videoeditor.TestSupport.awaitToast;
import static com.mivolor.videoeditor.TestSupport.files;
import static com.mivolor.videoeditor.TestSupport.launch;
import static com.mivolor.videoeditor.TestSupport.probe;
import static com.mivolor.videoeditor.TestSupport.video;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.VideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** Mute, video to MP3, rotate, replace audio and grab photo, run by Debian's ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	/**
	 * Compared exactly, so any other status text fails the test.
	 */
	private static final String OK = "Transcoding Status: Finished OK";

	/**
	 * Holds only the generated inputs; the tools write their outputs to the app's own folder,
	 * which files() scans.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Fails with the list itself as the message unless exactly one file matches, so a leftover
	 * output from an earlier run in the same test also fails.
	 */
	private static File only(List<File> found) {
		assertEquals(found.toString(), 1, found.size());
		return found.get(0);
	}

	@Test
	public void muteWritesTheVideoWithoutAudio() throws Exception {
		MuteActivity mute = launch(MuteActivity.class, video(folder.getRoot(), "320x240", 3, true));
		mute.findViewById(R.id.img_mute_done).performClick();
		assertEquals(OK, awaitToast());
		File out = only(files("video"));
		assertTrue(out.getName().endsWith(".mp4"));
		// ffprobe prints one codec_type per stream, one to a line, so the single word "video"
		// means the input's audio stream was dropped.
		assertEquals("video", probe(out, "stream=codec_type"));
	}

	@Test
	public void videoToMp3WritesTheSound() throws Exception {
		VideoToMp3Activity tool = launch(VideoToMp3Activity.class,
				video(folder.getRoot(), "320x240", 3, true));
		tool.findViewById(R.id.img_vtomp3_done).performClick();
		assertEquals(OK, awaitToast());
		File out = only(files("audio"));
		assertTrue(out.getName().endsWith(".mp3"));
		// With csv=p=0 the two entries are joined by a comma, so this means codec mp3 at 192000
		// bit/s.
		assertEquals("mp3,192000", probe(out, "stream=codec_name,bit_rate"));
		// The input lasts 3 s; the 0.2 s tolerance covers small differences in encoded length.
		assertEquals(3.0, TestSupport.duration(out), 0.2);
	}

	@Test
	public void rotateEitherWaySwapsWidthAndHeight() throws Exception {
		RotateVideoActivity rotate = launch(RotateVideoActivity.class,
				video(folder.getRoot(), "320x240", 2, false));
		rotate.findViewById(R.id.btn_rotate_clockvise).performClick();
		assertEquals(OK, awaitToast());
		assertEquals("240,320", probe(only(files("video")), "stream=width,height"));
		// Clears the first result so that only() below sees just the anticlockwise output.
		for (File f : files("video")) {
			f.delete();
		}
		// Without the reset, the first run's toast would satisfy awaitToast at once.
		ShadowToast.reset();
		rotate.findViewById(R.id.btn_rotate_anticlockvise).performClick();
		assertEquals(OK, awaitToast());
		assertEquals("240,320", probe(only(files("video")), "stream=width,height"));
	}

	@Test
	public void replaceAudioWantsAnAudioThenWritesTheVideoWithIt() throws Exception {
		ReplaceAudioActivity tool = launch(ReplaceAudioActivity.class,
				video(folder.getRoot(), "320x240", 3, true));
		tool.findViewById(R.id.img_add_audio).performClick();
		Intent chooser = shadowOf(tool).getNextStartedActivity();
		assertEquals("audio/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		// A pick that has no file path behind it gives no audio.
		shadowOf(tool).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(TestSupport.pickable(null)));
		tool.findViewById(R.id.img_replace_done).performClick();
		assertEquals("Select Audio first.", ShadowToast.getTextOfLatestToast());
		// No file was written, so the tool never started ffmpeg.
		assertTrue(files("video").isEmpty());

		// A mono song replaces the video's stereo sound too.
		File song = new File(folder.getRoot(), "song.mp3");
		// A 5 s mono tone is longer than the 3 s video and has a different channel count.
		TestSupport.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
				"sine=frequency=880:duration=5", "-ac", "1", song.getPath());
		shadowOf(tool).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(TestSupport.pickable(song)));
		// Otherwise the "Select Audio first." toast would end the wait at once.
		ShadowToast.reset();
		tool.findViewById(R.id.img_replace_done).performClick();
		assertEquals(OK, awaitToast());
		// There are two streams, mpeg4 video and then mp3 audio, so the song took the place of the
		// original sound.
		assertEquals("mpeg4\nmp3", probe(only(files("video")), "stream=codec_name"));
	}

	@Test
	public void grabPhotoWritesTheFrameAtThePositionAndAddsItToTheStrip() throws Exception {
		File in = video(folder.getRoot(), "320x240", 3, false);
		GrabPhotoActivity grab = launch(GrabPhotoActivity.class, in);
		// Waits until the screen has set currentTimeForCmd, so that the capture after the seek
		// uses the seeked position.
		await("the first tick", () -> grab.currentTimeForCmd != null);
		((VideoView) grab.findViewById(R.id.grab_videoview)).seekTo(1500);
		grab.findViewById(R.id.img_camera).performClick();
		LinearLayout strip = (LinearLayout) grab.findViewById(R.id.ll_scroll_photos);
		await("the photo", () -> strip.getChildCount() == 1);
		File frame = new File(folder.getRoot(), "frame.jpg");
		// A reference frame made at 1.5 s, the same as seekTo(1500) ms, and scaled to width 800
		// with the aspect ratio kept. The app's image must match it byte for byte.
		TestSupport.run("ffmpeg", "-v", "error", "-ss", "1.5", "-i", in.getPath(), "-vf",
				"scale=800:-1", "-vframes", "1", frame.getPath());
		assertArrayEquals(Files.readAllBytes(frame.toPath()),
				Files.readAllBytes(only(files("images")).toPath()));
	}

	@Test
	public void grabPhotoBeforeTheFirstTickWritesTheFrameToo() throws Exception {
		GrabPhotoActivity grab = launch(GrabPhotoActivity.class,
				video(folder.getRoot(), "320x240", 3, false));
		grab.findViewById(R.id.img_camera).performClick();
		LinearLayout strip = (LinearLayout) grab.findViewById(R.id.ll_scroll_photos);
		await("the photo", () -> strip.getChildCount() == 1);
		// Even with no tick yet, the frame is scaled the same way: 320x240 to width 800 gives
		// 800x600.
		assertEquals("800,600", probe(only(files("images")), "stream=width,height"));
	}

	@Test
	public void eachToolEndsItsTickerWhenClosed() throws Exception {
		File in = video(folder.getRoot(), "320x240", 1, false);
		// Registers the width, height, duration and a frame with the metadata retriever shadow, so
		// that tools which read them can start under Robolectric.
		TestSupport.retrievable(in, 320, 240, 1000);
		Set<Thread> before = TestSupport.appThreads();
		for (Class<? extends Activity> tool : Arrays.asList(VideoCutterActivity.class,
				GrabPhotoActivity.class, MuteActivity.class, ReplaceAudioActivity.class,
				VideoToMp3Activity.class, RotateVideoActivity.class, SlowFastVideoActivity.class,
				CropVideoActivity.class, ScaleVideoActivity.class)) {
			Robolectric.buildActivity(tool, new Intent().putExtra("filepath", in.getPath()))
					.setup().pause().stop().destroy();
		}
		// Holds once every live app thread was already alive before the loop, meaning that each
		// tool's threads ended after destroy.
		await("the tickers' end", () -> before.containsAll(TestSupport.appThreads()));
	}

	/** A path without an extension makes the run throw before ffmpeg starts. */
	@Test
	public void aRunThatThrowsClosesItsDialogAndEndsItsThreads() throws Exception {
		File clip = new File(folder.getRoot(), "clip");
		assertTrue(video(folder.getRoot(), "320x240", 1, false).renameTo(clip));
		// A path without a dot has no extension.
		assertFalse(clip.getPath().contains("."));
		VideoCutterActivity cut = launch(VideoCutterActivity.class, clip);
		ScaleVideoActivity scale = launch(ScaleVideoActivity.class, clip);
		Set<Thread> before = TestSupport.appThreads();
		cut.findViewById(R.id.img_crop_done).performClick();
		scale.findViewById(R.id.img_video_scale_done).performClick();
		// Scale's done button opens a dialog, and its OK button starts the run.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_txt_scale_ok).performClick();
		await("the dialogs' close", () -> !cut.progressBar.isShowing() && !scale.progressBar.isShowing());
		await("the threads' end", () -> before.containsAll(TestSupport.appThreads()));
	}

	@Test
	public void bannerShowsOnlyWhenTheStoreInstalledTheApp() throws Exception {
		File in = video(folder.getRoot(), "320x240", 1, false);
		assertEquals(View.INVISIBLE, launch(MuteActivity.class, in).findViewById(R.id.adView).getVisibility());
		// Records the Play Store package as the app's installer, which the second launch must
		// answer with a visible banner.
		RuntimeEnvironment.getApplication().getPackageManager()
				.setInstallerPackageName("com.mivolor.videoeditor", "com.android.vending");
		assertEquals(View.VISIBLE, launch(MuteActivity.class, in).findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void progressFollowsTheLogAndCancelStopsFfmpeg() throws Exception {
		RotateVideoActivity rotate = launch(RotateVideoActivity.class,
				video(folder.getRoot(), "1280x720", 20, false));
		rotate.findViewById(R.id.btn_rotate_clockvise).performClick();
		await("progress", () -> rotate.progressBar.getProgress() > 0);
		assertTrue(rotate.progressBar.getProgress() < 100);
		// The progress dialog's negative button is the cancel.
		rotate.progressBar.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Only the prefix is checked, because the failure text goes on after it.
		assertTrue(awaitToast().startsWith("Transcoding Status: Failed"));
		assertFalse(rotate.progressBar.isShowing());
	}
}
