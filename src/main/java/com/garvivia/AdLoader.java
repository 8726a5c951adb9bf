/*
 * Builds a new banner view on each call, of the ad network that the stored ad preference names.
 */
package com.garvivia;

import android.app.Activity;
import android.view.View;

import com.google.ads.AdView;
import com.inmobi.androidsdk.IMAdView;

/**
 * Makes the ad network's banner view that the preferences name.
 */
public class AdLoader {

	public static final String AD_DEFAULT = "admob";
	public static final String AD_INMOBI = "inmobi";

	private final Activity activity;

	public AdLoader(Activity activity) {
		this.activity = activity;
	}

	public View getAdView() {
		// Any stored value other than AD_INMOBI, null included, falls through to the AdMob view.
		if (AD_INMOBI.equals(MyPreferences.getAdPref(activity)))
			return new IMAdView(activity);
		return new AdView(activity);
	}
}
