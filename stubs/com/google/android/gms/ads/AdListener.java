/*
 * Stand-in for Google Mobile Ads' AdListener, which no registry here serves. Since the stand-in
 * serves no ad, neither callback is ever made.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
