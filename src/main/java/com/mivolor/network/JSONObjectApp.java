package com.mivolor.network;

/**
 * One app of the catalogue that the exit screen lists; the icon is a name on the catalogue server.
 */
public class JSONObjectApp {
	private final String appName;
	private final String appDescription;
	private final String appIcon;
	private final String appPackage;

	public JSONObjectApp(String appName, String appDescription, String appIcon, String appPackage) {
		this.appName = appName;
		this.appDescription = appDescription;
		this.appIcon = appIcon;
		this.appPackage = appPackage;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppDescription() {
		return appDescription;
	}

	public String getAppIcon() {
		return appIcon;
	}

	public String getAppPackage() {
		return appPackage;
	}
}
