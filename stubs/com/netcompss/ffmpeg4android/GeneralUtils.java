/*
 * Part of the stand-in for the ffmpeg4android library, which no registry serves: the helpers that
 * the tools call around LoadJNI. The library's licence check stays in force: no licence ships and
 * isLicenseValid refuses whatever it is given.
 */
package com.netcompss.ffmpeg4android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GeneralUtils {
	public static final String LOG_NAME = "vk.log";
	/** LoadJNI closes vk.log with this and the program's exit code. */
	public static final String EXIT_CODE_LINE = "ffmpeg exit code: ";
	private static final String LICENSE_ASSET = "ffmpeg4android.lic";
	private static final String DEMO_VIDEO_ASSET = "in.mp4";

	/**
	 * The command as LoadJNI takes it: one argument a word, with the spaces around each dropped.
	 */
	public static String[] utilConvertToComplex(String[] command) {
		String[] complex = new String[command.length];
		for (int i = 0; i < command.length; i++) {
			complex[i] = command[i] == null ? null : command[i].trim();
		}
		return complex;
	}

	/**
	 * Copies the file into the folder; a file that is already there is left as it is.
	 */
	public static void copyFileToFolder(String filePath, String folderPath) {
		File source = new File(filePath);
		File target = new File(folderPath, source.getName());
		try {
			if (source.getCanonicalFile().equals(target.getCanonicalFile())) {
				return;
			}
			copy(new FileInputStream(source), target);
		} catch (IOException e) {
			android.util.Log.w("ffmpeg4android", "Can't copy " + filePath + ": " + e);
		}
	}

	/**
	 * The run's status as vk.log records it in its closing line.
	 */
	public static String getReturnCodeFromLog(String logPath) {
		String exitCode = null;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(logPath));
			for (String line; (line = reader.readLine()) != null;) {
				if (line.startsWith(EXIT_CODE_LINE)) {
					exitCode = line.substring(EXIT_CODE_LINE.length()).trim();
				}
			}
			reader.close();
		} catch (IOException e) {
			return "Transcoding Status: Unknown (no log)";
		}
		if (exitCode == null) {
			return "Transcoding Status: Unknown";
		}
		return "0".equals(exitCode) ? "Transcoding Status: Finished OK"
				: "Transcoding Status: Failed (exit code " + exitCode + ")";
	}

	public static void copyLicenseFromAssetsToSDIfNeeded(Context ctx, String workFolder) {
		copyAssetIfNeeded(ctx, LICENSE_ASSET, workFolder);
	}

	public static void copyDemoVideoFromAssetsToSDIfNeeded(Context ctx, String folder) {
		copyAssetIfNeeded(ctx, DEMO_VIDEO_ASSET, folder);
	}

	/**
	 * No licence is had here, so none is valid.
	 */
	public static boolean isLicenseValid(Context ctx, String workFolder) {
		return false;
	}

	private static void copyAssetIfNeeded(Context ctx, String asset, String folder) {
		File target = new File(folder, asset);
		if (target.exists()) {
			return;
		}
		try {
			copy(ctx.getAssets().open(asset), target);
		} catch (IOException e) {
			// The app ships no such asset.
		}
	}

	private static void copy(InputStream in, File target) throws IOException {
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
