package com.mivolor.videoeditor;

import android.app.Application;

import com.app.util.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: sets up Universal Image Loader, which MainActivity uses for the house ads, and
 * records screen views and events. No analytics service is reached; they go to the log.
 */
public class UILApplication extends Application {
	private static UILApplication mInstance;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static synchronized UILApplication getInstance() {
		return mInstance;
	}

	public void trackScreenView(String screenName) {
		Logger.logger("Screen: " + screenName);
	}

	public void trackEvent(String category, String action, String label) {
		Logger.logger("Event: " + category + " / " + action + " / " + label);
	}
}
