/*
 * Reads and writes persisted settings through static accessors over one SharedPreferences file,
 * opened with MODE_MULTI_PROCESS so that changes written by another process are reloaded when the
 * file is opened again. Each setter opens an editor and calls commit, which writes synchronously
 * on the calling thread and ignores the boolean result. Getters return a fixed default for keys
 * that were never written: 0 or false for most, 480 for the notification interval, an empty string
 * for the house string and AdLoader.AD_DEFAULT for the ad preference.
 */
package com.garvivia;

import android.content.Context;
import android.content.SharedPreferences.Editor;

public class MyPreferences {

	/**
	 * Name of the single preferences file that every accessor opens.
	 */
	private final static String KEY 				= "WhatsLock";
	/**
	 * Same string as the file name, but here it is only the key of the lock-minutes int inside
	 * that file.
	 */
	private final static String KEY_MINUTES 		= "WhatsLock";
	private final static String KEY_ALLOW_WHATS 	= "AllowRunningWhats";
	private final static String KEY_ENABLE 			= "EnableWhats";
	private final static String KEY_DOWNLOADED 		= "Downloaded";
	/**
	 * Wall-clock milliseconds of the last unlock; MyScreenReciver subtracts it from the current
	 * time to get elapsed minutes.
	 */
	private final static String KEY_TIME_LAST_UNLOCK = "TimeLastUnlock";
	private final static String KEY_AD_PREF			 = "AdPref";
	private final static String KEY_TIME_AD			 = "TimeAd";
	private final static String KEY_HOUSE_TIME		 = "HouseTime";
	private final static String KEY_HOUSE_STR		 = "HouseStr";
	private final static String KEY_DIALOG_TIME		 = "DialogTime";
	private final static String KEY_LAST_NOTIF		 = "LastNotif";
	private final static String KEY_CANT_NOTIF		 = "CantNotif";
	private final static String KEY_INTERVAL_NOTIF	 = "IntervalNotif";
	private final static String KEY_UPDATE_CHECKED	 = "UpdateChecked";
	
	
	
	public static long getLastNotif(Context ctx){
		return ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getLong(KEY_LAST_NOTIF, 0);
	}
	
	public static void setLastNotif(Context ctx, long time){
		Editor edit = ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
		edit.putLong(KEY_LAST_NOTIF, time);
		edit.commit();
	}
	
	
	public static long getUpdateChecked(Context ctx){
		return ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getLong(KEY_UPDATE_CHECKED, 0);
	}
	
	public static void setUpdateChecked(Context ctx, long time){
		Editor edit = ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
		edit.putLong(KEY_UPDATE_CHECKED, time);
		edit.commit();
	}
	
	public static int getCantNotif(Context ctx){
		return ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getInt(KEY_CANT_NOTIF, 0);
	}
	
	public static void setCantNotif(Context ctx, int iCant){
		Editor edit = ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
		edit.putInt(KEY_CANT_NOTIF, iCant);
		edit.commit();
	}

	public static int getIntervalNotif(Context ctx){
		// 480 is returned until setIntervalNotif stores a value.
		return ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getInt(KEY_INTERVAL_NOTIF, 480);
	}
	
	public static void setIntervalNotif(Context ctx, int interval){
		Editor edit = ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
		edit.putInt(KEY_INTERVAL_NOTIF, interval);
		edit.commit();
	}
	
	public static String getAdPref(Context ctx){
		// Falls back to AdLoader.AD_DEFAULT when no ad preference has been stored.
		return ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getString(KEY_AD_PREF, AdLoader.AD_DEFAULT);
	}
	
	public static void setAdPref(Context ctx, String ad){
		Editor edit = ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
		edit.putString(KEY_AD_PREF, ad);
		edit.commit();
	}
	
	public static String getHouseStr(Context ctx){
		return ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getString(KEY_HOUSE_STR, "");
	}
	
	public static void setHouseStr(Context ctx, String house){
		Editor edit = ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
		edit.putString(KEY_HOUSE_STR, house);
		edit.commit();
	}
	
	public static long getHouseTime(Context ctx){
		return ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getLong(KEY_HOUSE_TIME, 0);
	}
	
	public static void setHouseTime(Context ctx, long time){
		Editor edit = ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
		edit.putLong(KEY_HOUSE_TIME, time);
		edit.commit();
	}
	
	public static long getDialogTime(Context ctx){
		return ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getLong(KEY_DIALOG_TIME, 0);
	}
	
	public static void setDialogTime(Context ctx, long time){
		Editor edit = ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
		edit.putLong(KEY_DIALOG_TIME, time);
		edit.commit();
	}
	
	public static long getAdTime(Context ctx){
		return ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getLong(KEY_TIME_AD, 0);
	}
	
	public static void setAdTime(Context ctx, long time){
		Editor edit = ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
		edit.putLong(KEY_TIME_AD, time);
		edit.commit();
	}
	
	/**
	 * Defaults to false until setAllowWhats stores true; MyScreenReciver and the shake listener in
	 * ReciverService both reset it to false.
	 */
	public static boolean getAllowWhats(Context ctx){
		return ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getBoolean(KEY_ALLOW_WHATS, false);
	}
	
	/**
	 * Returns 0 until a time is stored, so the elapsed minutes computed from it are huge and any
	 * lock-minutes value of 0 or more counts as expired.
	 */
	public static long getTimeOfLastUnlock(Context ctx){
		return ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getLong(KEY_TIME_LAST_UNLOCK, 0);
	}
	
	
	/**
	 * Defaults to false; MyReciver and MyScreenReciver pass this flag to
	 * Utils.startStopServiceIfNeed.
	 */
	public static boolean isLockEnabled(Context ctx){
		return ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getBoolean(KEY_ENABLE, false);
	}
	
	/**
	 * Defaults to 0. The value -1 changes behaviour elsewhere: MyScreenReciver skips its timeout
	 * check, and only then does the shake listener in ReciverService clear the allow flag.
	 */
	public static int getLockMinutes(Context context){
		return context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getInt(KEY_MINUTES, 0);
	}

	public static void setAllowWhats(Context ctx, boolean value){
		Editor edit = ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
		edit.putBoolean(KEY_ALLOW_WHATS, value);
		edit.commit();
	}

	public static boolean getDownloaded(Context ctx){
		return ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getBoolean(KEY_DOWNLOADED, false);
	}

	public static void setDownloaded(Context ctx, boolean value){
		Editor edit = ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
		edit.putBoolean(KEY_DOWNLOADED, value);
		edit.commit();
	}
	
	public static void setEnableLock(Context ctx, boolean value){
		Editor edit = ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
		edit.putBoolean(KEY_ENABLE, value);
		edit.commit();
	}
	
	public static void setTimeLastUnlock(Context ctx, long time){
		Editor edit = ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
		edit.putLong(KEY_TIME_LAST_UNLOCK, time);
		edit.commit();
	}
	
	public static void setLockMinutes(Context ctx, int minutes){
		Editor edit = ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
		edit.putInt(KEY_MINUTES, minutes);
		edit.commit();
	}

}
