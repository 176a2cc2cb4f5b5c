package com.app.util;

import com.mivolor.videoeditor.R;

public class Constant {
	/**
	 * Header and wave colours; MainActivity picks one at random for both.
	 */
	public static final int[] colors = { R.color.app_red, R.color.app_purple, R.color.app_blue,
			R.color.app_teal, R.color.app_orange, R.color.app_brown };

	/**
	 * Star ratings that ExitActivity shows beside each listed app.
	 */
	public static final int[] ad_app_star = { R.drawable.star_3, R.drawable.star_4,
			R.drawable.star_5 };
}
