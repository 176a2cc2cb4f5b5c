/*
 * Stand-in for Google Mobile Ads' AdRequest, which no registry here serves. An ad service is not
 * rebuilt: a request carries nothing, and no ad is served for it.
 */
package com.google.android.gms.ads;

public class AdRequest {
	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
