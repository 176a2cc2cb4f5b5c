package com.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers shared by every screen.
 */
public class comman {
	private static final String STORE_INSTALLER = "com.android.vending";

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Decodes an image bundled in assets, or returns null when there is none under that path.
	 */
	public static Bitmap getBitmapFromAsset(Context context, String filePath) {
		InputStream in = null;
		try {
			in = context.getAssets().open(filePath);
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			Logger.logger("No asset " + filePath);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * The app's own folder, where every tool writes its result and ffmpeg's vk.log. It is made
	 * when missing.
	 */
	public static String getPathString(Context context) {
		File dir = context.getExternalFilesDir(null);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * True only when the store installed the app; ads load only then.
	 */
	public static boolean isStoreVersion(Context context) {
		try {
			return STORE_INSTALLER.equals(context.getPackageManager()
					.getInstallerPackageName(context.getPackageName()));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
