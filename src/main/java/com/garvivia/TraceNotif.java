package com.garvivia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opened by a house-ad notification: reports the click and opens the ad's store page.
 */
public class TraceNotif extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String pkg = getIntent().getStringExtra("pkg");
		try {
			// Action 2 reports the click. If reporting or opening the store fails, that is only
			// reported, and the activity finishes either way.
			Utils.sendAction(this, 2, pkg);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			ErrorReporter.getInstance().sendToServer(e, Utils.APP_CODE + ".traceNotif");
		}
		finish();
	}
}
