package com.inmobi.androidsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for the InMobi ad network's banner view, which can't be had here: a plain grey strip that
 * holds the ad slot. It loads and shows no ads.
 */
public class IMAdView extends View {

	public IMAdView(Context context) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
		setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}

	public void destroy() {
	}
}
