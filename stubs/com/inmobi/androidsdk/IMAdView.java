package com.inmobi.androidsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the InMobi ad network's banner view, which can't be had
 * here: a plain grey strip marked "Ad" that holds the ad slot. It loads and shows no ads.
 */
public class IMAdView extends TextView {

	public IMAdView(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}

	public void destroy() {
	}
}
