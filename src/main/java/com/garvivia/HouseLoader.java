/*
 * Loads house ads from a server, caches the raw response in preferences, and picks one ad from it
 * by weighted chance. getHouseAd starts a background refresh through loadHouseAd when the cache is
 * older than HOUSE_MINS and passes itself as the callback, so run stores the reply. The current
 * call still reads the previously stored string. selectTypeAd splits that string into records,
 * keeps ads whose packages pass an installed-app check, groups them by type, and hands one group
 * to selectAd. sendNotification uses the same selection, allows at most 10 notifications per
 * window, and stretches the stored interval between them.
 */
package com.garvivia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HouseLoader implements MyRunnable{

	/**
	 * Interval restored when the notification counter resets. setNextNotif only adds while the
	 * stored value is below MAX_NOTIF_INT, so it can pass the cap by one step: 1900 + 60 = 1960.
	 */
	private static final int DEF_NOTIF_INT = 360; // mins 
	private static final int MAX_NOTIF_INT = 1920;
	
	public static final int UPDATE_CHECK_INTERVAL = 1440;
	
	/**
	 * Ad type codes. selectTypeAd uses them as 1-based indexes into a four-slot weight array, so a
	 * fifth type would need that array widened.
	 */
	public static final int TYPE_BANNER = 1;
	public static final int TYPE_DIALOG = 2;
	public static final int TYPE_NOTIF = 3;
	public static final int TYPE_UPDATE = 4;
	/**
	 * Four days in milliseconds, 345,600,000, which fits in int before it is widened to long.
	 */
	private static final long P4DAYS = 4 * 24 * 60 * 60 * 1000;
	public static final int NOTIF_ID = 1240;
	
	//minutes
	private static int HOUSE_MINS = 30;

	private Context ctx;
	public static String HOUSE_URL = "http://www.houseads.example/newad2.php";
		
	public static String DEFAULT_HOUSE_PKG = "com.ghostfilesplus";
	
	ErrorReporter er;

	public HouseLoader(Context contexto)
	{
		ctx = contexto;
		er = ErrorReporter.getInstance();
	}

	/**
	 * Posts device and app details as form parameters on a background request to HOUSE_URL. The
	 * reply is delivered to myrun.run, which is this loader when called from getHouseAd.
	 */
	public void loadHouseAd(MyRunnable myrun,int type)
	{
		// Must run first, because tCountry, VersionName and androidId are read from the reporter
		// right after.
		er.RecoltInformations(ctx);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		String s = er.tCountry;
		// A blank country is sent as "xx". The id parameter is omitted entirely when no Android id
		// was collected.
		if (er.tCountry.equals("")) s = "xx";
		nvps.add(new BasicNameValuePair("type",""+type));
		nvps.add(new BasicNameValuePair("ctry",s));
		nvps.add(new BasicNameValuePair("lang",Locale.getDefault().getLanguage()));
		nvps.add(new BasicNameValuePair("app",Utils.APP_CODE));
		nvps.add(new BasicNameValuePair("v",er.VersionName));
		if (er.androidId != null) nvps.add(new BasicNameValuePair("id",er.androidId));

		Utils u = new Utils();
		// GetFromServer is an inner class of Utils, so it needs a Utils instance to be created.
		u.new GetFromServer(nvps,myrun).execute(HOUSE_URL);	
	}

	/**
	 * Returns at once from the stored string, because the refresh is asynchronous and new data
	 * only shows on a later call. Falls back to the built-in default ad when there is no usable
	 * cache, when no ad qualifies, or when anything throws.
	 */
	public MyAd getHouseAd() 
	{
		MyAd mAd = null;
		try 
		{
			long htime = MyPreferences.getHouseTime(ctx);
			long ctime = System.currentTimeMillis();
			// Elapsed minutes since the last stored reply, for example 2,700,000 ms / 60,000 = 45,
			// which is above 30 and so triggers a refresh.
			float minutes = (ctime - htime) / (1000 * 60.0f);

			if (minutes > HOUSE_MINS)
				loadHouseAd(this,TYPE_BANNER);

			String houseStr = MyPreferences.getHouseStr(ctx);
			// Ad fields are pipe-separated, so a string with no "|" cannot hold even one record.
			if (!houseStr.equals("") && houseStr.contains("|")) 
			{
				mAd = selectTypeAd(houseStr);
				// If no banner near to be displayed
				if (mAd == null) 
					mAd = getDefaultAd();

			}
			else
				mAd = getDefaultAd();

		}
		catch (Exception e) {
			er.sendToServer(e,Utils.APP_CODE+".getHouseAd");
			mAd = getDefaultAd();
		}
		return mAd;
	}

	/**
	 * Builds a record in the same pipe-delimited layout that MyAd.setInfo parses. Its fields are
	 * id, country, icon resource id, text, two empty fields, package, minimum version, and a
	 * percent of 100.
	 */
	private MyAd getDefaultAd() 
	{
		String idad = "0";
		String ctry = "xx";
		// drawable resource id
		int icon = R.drawable.mini;
		// This is based on the entries of the ad program
		String protect = ctx.getString(R.string.protect);

		String pkg = DEFAULT_HOUSE_PKG;
		String minv = "";
		int percent = 100;

		String houseBanner = idad + "|" + ctry + "|" +  icon + "|" + protect + "|||" + pkg + "|" + minv + "|" + percent;

		MyAd mAd = new MyAd();
		mAd.setInfo(houseBanner);

		return mAd;
	}

	/**
	 * Checks types in a fixed priority: dialog (only when due), then banner, notification, update.
	 * Returns null for a null string, when no record qualifies, or when the only qualifying ads
	 * are dialogs that are not yet due.
	 */
	public MyAd selectTypeAd(String houseStr)
	{
		MyAd mAd = null;
		if (houseStr != null)
		{
			// Records are separated by "--". Any record that setInfo rejects is skipped.
			String[] fields = houseStr.split("--");

			HashMap<Integer,ArrayList<MyAd>> adsMap = new HashMap<Integer,ArrayList<MyAd>>();
			int[] total = new int[4];

			//Group by type the ads whose required app is present and whose own app is not installed (update ads always)
			for (String strHouse:fields) 
			{
				MyAd aTmp = new MyAd();
				if (aTmp.setInfo(strHouse))
				{
					boolean hasReqApp = false;
					boolean exists = false;
					
					// An empty required package means the ad has no prerequisite.
					if (Utils.doesPackageExist(ctx, aTmp.getReqPkg()) || aTmp.getReqPkg().equals(""))
						hasReqApp = true;

					if (Utils.doesPackageExist(ctx, aTmp.getPackage()))
						exists = true;

					int type = aTmp.getType();
					// Types outside 1..4 are dropped, which keeps total[type - 1] in bounds.
					if (type < TYPE_BANNER || type > total.length)
						continue;

					// Update ads are kept even when their own package is already installed.
					if ((hasReqApp && !exists) || type == TYPE_UPDATE) //If has the required app in order to add it, and the house ad is not present
					{
						if (!adsMap.containsKey(type))
							adsMap.put(type, new ArrayList<MyAd>());
						adsMap.get(type).add(aTmp);

							// Per-type sum of percents, used as the upper bound of the random draw
							// in selectAd.
							total[type - 1] += aTmp.getPercent();
					}
				}
			}

			if (adsMap.size() > 0) //If adsMap is not empty
			{
				if (adsMap.containsKey(TYPE_DIALOG))
				{
					ArrayList<MyAd> dList = adsMap.get(TYPE_DIALOG);
					MyAd dAd = dList.get(0);
					// For dialog ads, the percent field is read as the minimum number of minutes
					// between dialogs, taken from the first dialog in the list. With 120 and a
					// last dialog 90 minutes ago, no dialog is chosen and banners are tried next.
					int freq = dAd.getPercent();

					long lastDial = MyPreferences.getDialogTime(ctx);
					long nowDial = System.currentTimeMillis();
					float minutes = (nowDial - lastDial) / (1000 * 60.0f);
					if (minutes > freq) //Frequency taken from the first dialog ad in list
						return selectAd(dList,total[TYPE_DIALOG-1]);		
				}
				
				if (adsMap.containsKey(TYPE_BANNER))
					return selectAd(adsMap.get(TYPE_BANNER),total[TYPE_BANNER-1]);
				
				if (adsMap.containsKey(TYPE_NOTIF))
					return selectAd(adsMap.get(TYPE_NOTIF),total[TYPE_NOTIF-1]);
				
				if (adsMap.containsKey(TYPE_UPDATE))
					return selectAd(adsMap.get(TYPE_UPDATE),total[TYPE_UPDATE-1]);
			}
		}
		return mAd;
	}
	
	/**
	 * With checkUpdate true, the 10-notification cap is bypassed and only the update-check time is
	 * recorded. The counter, last time and interval are left unchanged.
	 */
	public void sendNotification(String houseStr,boolean checkUpdate)
	{
		int cantNotif = MyPreferences.getCantNotif(ctx);
		long lastNotif = MyPreferences.getLastNotif(ctx);
		
		//After 4 days, reset the number of notifications sent.
		if (cantNotif >= 10 && (System.currentTimeMillis() - lastNotif) > P4DAYS)
		{
			// The counter resets only once the cap has been reached and more than four days have
			// passed since the last notification. The interval goes back to its default at the
			// same time.
			cantNotif = 0;
			MyPreferences.setCantNotif(ctx,cantNotif);
			MyPreferences.setIntervalNotif(ctx, DEF_NOTIF_INT);
		}
				
		if (cantNotif < 10 || checkUpdate)
		{
			MyAd mAd = selectTypeAd(houseStr);
			if (mAd != null)
			{
				createNotification(mAd);
				cantNotif++;
				if (!checkUpdate)
				{
					MyPreferences.setCantNotif(ctx, cantNotif);
					MyPreferences.setLastNotif(ctx, System.currentTimeMillis());
					// The chosen ad's percent is reused as the number of minutes added to the
					// stored interval.
					setNextNotif(mAd.getPercent());				
				}
				else
					MyPreferences.setUpdateChecked(ctx, System.currentTimeMillis());

			}
		}
	}
	
	/*
	 * Create the notification
	 */
	public void createNotification(MyAd mAd) 
	{
		// Get NotificationManager reference
		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		// The tap opens TraceNotif with the ad's package as an extra. Request code 0 with
		// FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras. The fixed NOTIF_ID
		// means each post replaces the previous notification.
		Intent notificationIntent;
		
		notificationIntent = new Intent(ctx, TraceNotif.class);
		notificationIntent.putExtra("pkg",mAd.getPackage());
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The icon comes from the bundled set chosen by package, not from the ad data.
		int icon = getIconFromPkg(mAd.getPackage());
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
				notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Define Notification's message and icon
		Notification notification = new Notification(icon, mAd.getText(), System.currentTimeMillis());

		// Define Notification's message and PendingIntent
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(ctx,mAd.getTitle(), mAd.getDes(), contentIntent);

		// Pass Notification to NotificationManager
		notificationManager.notify(NOTIF_ID, notification);

	}

	private void setNextNotif(int mins) 
	{
		int interval = MyPreferences.getIntervalNotif(ctx);
		if (interval < MAX_NOTIF_INT)
		{
			interval += mins;
			MyPreferences.setIntervalNotif(ctx, interval);
		}
	}

	private MyAd selectAd(ArrayList<MyAd> adsList,int total) 
	{
		MyAd mAd = null;
		Random r = new Random();
		// nextInt throws when total is 0 or negative, so every ad list needs a positive weight
		// sum. With weights 30 and 70, draws 0..29 pick the first ad and 30..99 pick the second.
		int dice = r.nextInt(total);
		// Running sum of weights. Because total is the sum of this same list's percents, a draw
		// below total lands inside some ad's range.
		int curr = 0;
		for (MyAd aTmp:adsList)
		{
			curr += aTmp.getPercent();
			if (dice < curr)
			{
				mAd = aTmp;
				break;
			}
		}
		return mAd;
	}

	/**
	 * Callback for the server request. The reply and its time are stored only when the reply
	 * contains "|". An empty or failed reply keeps the old cache and time, so the next getHouseAd
	 * retries.
	 */
	public void run(String httpResponse) 
	{
		if (httpResponse != null && httpResponse.contains("|")) //Should have at least one 
		{
			MyPreferences.setHouseTime(ctx, System.currentTimeMillis());
			MyPreferences.setHouseStr(ctx, httpResponse);
		}
	}

	/**
	 * Inflates the ad layout, fills in the title and text, and starts an asynchronous image load
	 * into it. Yes and no buttons are added only for non-null listeners. The dialog is returned
	 * without being shown.
	 */
	public static Dialog getAdDialog(Activity activ,ImageLoader loader,String title,String text,String imgurl,DialogInterface.OnClickListener okBtn,DialogInterface.OnClickListener cancelBtn)
	{
		Dialog dialog;
		LayoutInflater inflater = LayoutInflater.from(activ); 
		View dialogView = inflater.inflate(R.layout.fbprodialog, null);
		AlertDialog.Builder build = new AlertDialog.Builder(activ);
		build.setCancelable(true);
		if (okBtn != null)
			build.setPositiveButton(R.string.yes, okBtn);
		if (cancelBtn != null)
			build.setNegativeButton(R.string.no, cancelBtn);

		TextView txtTitle = (TextView)dialogView.findViewById(R.id.txtProTitle);
		TextView txtDes = (TextView)dialogView.findViewById(R.id.txtProDes);
		ImageView img = (ImageView)dialogView.findViewById(R.id.imgPro);
		
		txtTitle.setText(title);
		txtDes.setText(text);
				// Uses the tag-checking overload, so the ImageView's tag is set to imgurl while
				// the image loads.
				loader.DisplayImage(imgurl, img, true);
		
		build.setView(dialogView);
		dialog = build.create();			
		return dialog;
	}
	
	/**
	 * Maps known package names to bundled drawables. Any other package gets ic_00.
	 */
	private int getIconFromPkg(String pkg) 
	{
		int icon = R.drawable.ic_00;
		if (pkg.equals("com.whatsapplock")) icon = R.drawable.ic_01;
		else if (pkg.equals("com.facebooklock")) icon = R.drawable.ic_02;
		else if (pkg.equals("com.ghostfilesplus")) icon = R.drawable.ic_03;
		else if (pkg.equals("com.linelock")) icon = R.drawable.ic_04;
		else if (pkg.equals("com.facebookphotossave")) icon = R.drawable.ic_05;
		else if (pkg.equals("com.facebookphotospro")) icon = R.drawable.ic_06;
		else if (pkg.equals("com.kakaolock")) icon = R.drawable.ic_07;
		else if (pkg.equals("com.viberlock")) icon = R.drawable.ic_08;
		else if (pkg.equals("com.wechatlock")) icon = R.drawable.ic_09;
		else if (pkg.equals("com.ghostfilespro")) icon = R.drawable.ic_10;
		else if (pkg.equals("com.garvivia")) icon = R.drawable.ic_11;
		return icon;
	}
}
