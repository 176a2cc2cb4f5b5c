package com.mivolor.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.app.util.comman;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import adserver.AdServer;

/** What the tests share: the ad server, the network, real videos made with ffmpeg, waiting. */
final class TestSupport {
	private static HttpServer adServer;

	/** Starts the ad server stand-in and points this JVM's proxy settings at it. */
	static void startAdServer() throws IOException {
		if (adServer == null) {
			adServer = AdServer.start(new File("stubs/adserver"));
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(adServer.getAddress().getPort()));
	}

	static void networkDown() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/**
	 * Runs the main looper until the condition holds, as the app's threads finish their work. The
	 * clock moves on too, for the messages that threads delay, as Picasso's dispatcher does.
	 */
	static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 120000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	static String awaitToast() throws Exception {
		await("a toast", () -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	static String run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Scanner scanner = new Scanner(process.getInputStream()).useDelimiter("\\A");
		String output = scanner.hasNext() ? scanner.next().trim() : "";
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	/** A real video of testsrc, with a 440 Hz stereo tone when sound is asked for, a key frame every 0.4 s. */
	static File video(File dir, String size, int seconds, boolean sound) throws Exception {
		File file = new File(dir, "in_" + size + "_" + seconds + ".mp4");
		List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f",
				"lavfi", "-i", "testsrc=size=" + size + ":rate=25:duration=" + seconds));
		if (sound) {
			cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-ac", "2"));
		}
		cmd.addAll(Arrays.asList("-c:v", "mpeg4", "-g", "10", "-shortest", file.getPath()));
		run(cmd.toArray(new String[0]));
		return file;
	}

	/** ffprobe's csv of the entries, e.g. "stream=codec_type" gives "video\naudio". */
	static String probe(File file, String entries) throws Exception {
		return run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0",
				file.getPath());
	}

	static double duration(File file) throws Exception {
		return Double.parseDouble(probe(file, "format=duration"));
	}

	/** Lets the metadata retriever read the video's size and a frame, as a device's does. */
	static void retrievable(File video, int width, int height, int durationMs) {
		String path = video.getPath();
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
		ShadowMediaMetadataRetriever.addFrame(path, durationMs * 500L,
				Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	/** The tools' results in the app's folder, e.g. files("video"). */
	static List<File> files(String prefix) {
		List<File> found = new ArrayList<>();
		for (File f : new File(comman.getPathString(RuntimeEnvironment.getApplication())).listFiles()) {
			if (f.getName().startsWith(prefix)) {
				found.add(f);
			}
		}
		return found;
	}

	/** The threads of the app's own classes that are alive, e.g. the screens' tickers. */
	static Set<Thread> appThreads() {
		Set<Thread> threads = new HashSet<>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.isAlive() && t.getClass().getName().startsWith("com.mivolor.videoeditor.")) {
				threads.add(t);
			}
		}
		return threads;
	}

	static <T extends Activity> T launch(Class<T> tool, File video) {
		return Robolectric.buildActivity(tool,
				new Intent().putExtra("filepath", video.getPath())).setup().get();
	}

	/**
	 * Gives content://media.test/<n> whose MediaStore DATA column is the path, as a picker does;
	 * for a null path it has no DATA column, as a document provider.
	 */
	static Uri pickable(File file) {
		Robolectric.setupContentProvider(PickedFiles.class, "media.test");
		PickedFiles.paths.add(file == null ? null : file.getPath());
		return Uri.parse("content://media.test/" + (PickedFiles.paths.size() - 1));
	}

	public static class PickedFiles extends ContentProvider {
		static final List<String> paths = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args,
				String order) {
			String path = paths.get(Integer.parseInt(uri.getLastPathSegment()));
			MatrixCursor cursor = new MatrixCursor(new String[] {
					path == null ? MediaStore.MediaColumns.DISPLAY_NAME : MediaStore.MediaColumns.DATA });
			cursor.addRow(new Object[] { path == null ? "picked" : path });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
