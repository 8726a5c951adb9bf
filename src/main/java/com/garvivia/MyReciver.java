/*
 * On each broadcast, calls Utils.setAlarm and then Utils.startStopServiceIfNeed with the stored
 * lock-enabled flag.
 */
package com.garvivia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReciver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Utils.setAlarm(context);
		Utils.startStopServiceIfNeed(context, MyPreferences.isLockEnabled(context));
	}
	
}
