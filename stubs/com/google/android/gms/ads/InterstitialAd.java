/*
 * Stand-in for Google Mobile Ads' InterstitialAd, which no registry here serves. An ad service is
 * not rebuilt: loading never yields an ad, so the listener is never told of one and show() has
 * nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private String adUnitId;
	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		// No ad is served for adUnitId, so adListener.onAdLoaded is not called.
	}

	public void show() {
		// Nothing was loaded, so nothing shows.
	}
}
