package com.app.util;

import android.util.Log;

/**
 * The app's one log tag; UILApplication's screen and event tracking records through it too.
 */
public class Logger {
	public static final String TAG = "VideoEditor";

	public static void logger(String message) {
		Log.i(TAG, message);
	}
}
