/*
 * Stand-in for Google Mobile Ads' banner view, which no registry here serves. An ad service is not
 * rebuilt: the view holds its place in the layout and loads no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		// No ad is served, so the banner stays empty.
	}
}
