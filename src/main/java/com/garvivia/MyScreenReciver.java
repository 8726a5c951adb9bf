/*
 * Handles screen broadcasts. When the lock is enabled and the minutes value is above -1, it clears
 * the allow flag once that many minutes have passed since the last unlock, and on screen-on with
 * goHome set it calls Utils.startHome. Otherwise it brings the service in line with the enabled
 * flag.
 */
package com.garvivia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyScreenReciver extends BroadcastReceiver{

	public static boolean goHome = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean lockOn = MyPreferences.isLockEnabled(context);
		int cMin = MyPreferences.getLockMinutes(context);
		if(lockOn && cMin > -1){
			// For example, 150000 ms since the unlock gives 2.5 minutes, which exceeds a setting
			// of 2 and clears the flag.
			float min = (System.currentTimeMillis() - MyPreferences.getTimeOfLastUnlock(context))/60000.0F;
			if(min>MyPreferences.getLockMinutes(context)){
				MyPreferences.setAllowWhats(context, false);
			}
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) && goHome){
				Utils.startHome(context, true);
			}
		}else{
			Utils.startStopServiceIfNeed(context, lockOn);
			System.gc();
		}
		
	}

	
}
