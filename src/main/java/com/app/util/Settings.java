package com.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values that outlive the app: the last good ad list, the rate dialog's state and the number of
 * times the app was opened.
 */
public class Settings {
	private static final String PREFS = "settings";
	private static final String AD_JSON = "ad_json";
	private static final String NO_THANKS = "no_thanks";
	private static final String APP_OPEN_COUNTER = "app_open_counter";

	private final SharedPreferences prefs;

	private Settings(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * The preferences behind it are shared by the whole app, so every instance sees the same
	 * values.
	 */
	public static Settings getInstance(Context context) {
		return new Settings(context);
	}

	public String getAdJson() {
		return prefs.getString(AD_JSON, "");
	}

	public void setAdJson(String json) {
		prefs.edit().putString(AD_JSON, json).apply();
	}

	public boolean getNoThanks() {
		return prefs.getBoolean(NO_THANKS, false);
	}

	public void setNoThanks(boolean noThanks) {
		prefs.edit().putBoolean(NO_THANKS, noThanks).apply();
	}

	public int getAppOpenCounter() {
		return prefs.getInt(APP_OPEN_COUNTER, 0);
	}

	public void setAppOpenCounter(int counter) {
		prefs.edit().putInt(APP_OPEN_COUNTER, counter).apply();
	}
}
