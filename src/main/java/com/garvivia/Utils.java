/*
 * Static helpers. A once-a-second check, started and stopped together with the lock service, opens
 * Login when the messenger is in front and not allowed. Further helpers cover dialogs and a toast,
 * front-camera lookup, the photo folder and its newest-first listing, and the alarm that fetches
 * house-ad notifications. All server traffic, whether action reports, error reports or ad fetches,
 * goes as form posts through the GetFromServer task.
 */
package com.garvivia;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Utils {

	/**
	 * Sent as the app field in action reports, and used as the prefix of error-report locations.
	 */
	public static final String APP_CODE = "WL";
	public static final String PACKAGE = "com.garvivia";
	/** The protected messenger. */
	public static final String WHATS_PKG = "com.whatsapp";
	public static final String ACTION_URL = "http://www.houseads.example/action.php";
	private static final long CHECK_MS = 1000;

	/**
	 * Both are set only by startStopServiceIfNeed. checkCtx is the application context, so the
	 * check can keep using it after the caller is gone.
	 */
	private static Handler checkHandler;
	private static Context checkCtx;

	/**
	 * Once a second while the lock is on: notes whether the messenger is in front and, when it is
	 * and not allowed, asks for the PIN.
	 */
	private static final Runnable checkWhats = new Runnable() {
		@Override
		public void run() {
			ActivityManager am = (ActivityManager) checkCtx.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the top task is asked for; an empty list leaves top null and goHome false.
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			ComponentName top = tasks.isEmpty() ? null : tasks.get(0).topActivity;
			// Each tick overwrites goHome with whether the messenger's activity is on top.
			MyScreenReciver.goHome = top != null && WHATS_PKG.equals(top.getPackageName());
			if (MyScreenReciver.goHome && !MyPreferences.getAllowWhats(checkCtx)) {
				Intent login = new Intent(checkCtx, Login.class);
				login.putExtra("goWhats", true);
				// Starting an activity from the application context, which is not an activity,
				// needs the new-task flag.
				login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				checkCtx.startActivity(login);
			}
			// The runnable reposts itself, so the check keeps running until startStopServiceIfNeed
			// removes it.
			checkHandler.postDelayed(this, CHECK_MS);
		}
	};

	public static void startStopServiceIfNeed(Context ctx, boolean on) {
		Context app = ctx.getApplicationContext();
		Intent service = new Intent(app, ReciverService.class);
		// Any pending check is removed first, so turning the lock on twice does not start a second
		// loop.
		if (checkHandler != null)
			checkHandler.removeCallbacks(checkWhats);
		if (on) {
			app.startService(service);
			checkCtx = app;
			// The handler is bound to the main looper, so the check runs on the UI thread
			// whichever thread calls this.
			checkHandler = new Handler(Looper.getMainLooper());
			checkHandler.postDelayed(checkWhats, CHECK_MS);
		} else
			app.stopService(service);
	}

	public static void startHome(Context ctx, boolean newTask) {
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		if (newTask)
			home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(home);
	}

	public static void showCustomToast(Context ctx, Bitmap image, int textId, int duration) {
		View layout = LayoutInflater.from(ctx).inflate(R.layout.custom_toast, null);
		ImageView img = (ImageView) layout.findViewById(R.id.toastImage);
		if (image != null)
			img.setImageBitmap(image);
		else
			img.setImageResource(R.drawable.icon);
		((TextView) layout.findViewById(R.id.toastText)).setText(textId);
		Toast toast = new Toast(ctx);
		toast.setDuration(duration);
		toast.setView(layout);
		toast.show();
	}

	public static int getFrontCamera(Context ctx) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Returns the index of the first front-facing camera, or -1 when the device has none.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				return i;
		}
		return -1;
	}

	public static Dialog getGhostDialog(Activity act, int titleId, String text, int textId, int iconId,
			DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		// text wins over textId; textId is looked up only when text is null.
		return new AlertDialog.Builder(act).setTitle(titleId).setIcon(iconId)
				.setMessage(text != null ? text : act.getString(textId))
				.setPositiveButton(R.string.yes, ok).setNegativeButton(R.string.no, cancel).create();
	}

	public static Dialog getRevDialog(Activity act, int titleId, String text, int textId, int iconId,
			DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel,
			DialogInterface.OnClickListener neutral, int neutralTextId) {
		// Reuses getGhostDialog's yes/no dialog and adds a third, neutral button to it.
		AlertDialog dlg = (AlertDialog) getGhostDialog(act, titleId, text, textId, iconId, ok, cancel);
		dlg.setButton(DialogInterface.BUTTON_NEUTRAL, act.getString(neutralTextId), neutral);
		return dlg;
	}

	/** The folder where PhotoHandler keeps the intruders' photos. */
	public static File getPhotoDir() {
		return new File(Environment.getExternalStorageDirectory(), "WhatsLockPhotos");
	}

	/** The photos, newest first, or null when there are none. */
	public static List<File> getPhotos() {
		File[] files = getPhotoDir().listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				// Only regular files ending in .jpg, in any letter case, are listed.
				return f.isFile() && f.getName().toLowerCase().endsWith(".jpg");
			}
		});
		// listFiles gives null when the folder is missing or unreadable; both that case and an
		// empty folder return null, not an empty list.
		if (files == null || files.length == 0)
			return null;
		List<File> photos = new ArrayList<File>(Arrays.asList(files));
		Collections.sort(photos, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// The arguments are swapped so the newest modification time sorts first;
				// Long.compare keeps large time gaps from overflowing an int result.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		return photos;
	}

	/** Reports an action (1 = downloaded, 2 = ad clicked) to the server. */
	public static void sendAction(Context ctx, int action, String pkg) {
		ErrorReporter er = ErrorReporter.getInstance();
		// Refreshes the shared reporter's fields before they are read below.
		er.RecoltInformations(ctx);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("action", "" + action));
		// pkg and id are left out of the form when null instead of being sent empty.
		if (pkg != null)
			nvps.add(new BasicNameValuePair("pkg", pkg));
		nvps.add(new BasicNameValuePair("app", APP_CODE));
		nvps.add(new BasicNameValuePair("v", er.VersionName));
		if (er.androidId != null)
			nvps.add(new BasicNameValuePair("id", er.androidId));
		new Utils().new GetFromServer(nvps, null).execute(ACTION_URL);
	}

	public static boolean doesPackageExist(Context ctx, String pkg) {
		try {
			// Only existence matters here; the lookup throws for a package that is not installed.
			ctx.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static DialogInterface.OnClickListener getCancelBtn() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		};
	}

	/**
	 * Fetches and notifies the house-ad notification and the update notice when each is due, then
	 * arms an alarm that calls MyReciver when the next notification is due.
	 */
	public static void setAlarm(Context ctx) {
		final HouseLoader hl = new HouseLoader(ctx);
		long now = System.currentTimeMillis();
		// The stored interval is in minutes; the long literal keeps the product from overflowing
		// an int. For example, 520 minutes gives 31,200,000 ms.
		long interval = MyPreferences.getIntervalNotif(ctx) * 60000L;
		long due = MyPreferences.getLastNotif(ctx) + interval;
		// Example: last notified at T with an interval of 520, due is T + 31,200,000 ms. Before
		// then nothing is fetched, and the alarm is set for that due time.
		if (now >= due) {
			hl.loadHouseAd(new MyRunnable() {
				public void run(String response) {
					hl.sendNotification(response, false);
				}
			}, HouseLoader.TYPE_NOTIF);
			// Once a fetch starts, the next alarm moves a full interval from now, whatever the
			// fetch returns.
			due = now + interval;
		}
		// The update check runs on its own schedule and does not move the alarm time.
		if (now >= MyPreferences.getUpdateChecked(ctx) + HouseLoader.UPDATE_CHECK_INTERVAL * 60000L)
			hl.loadHouseAd(new MyRunnable() {
				public void run(String response) {
					hl.sendNotification(response, true);
				}
			}, HouseLoader.TYPE_UPDATE);
		// The fixed request code 0, the same intent and FLAG_UPDATE_CURRENT give the same
		// PendingIntent every time, so each call replaces the earlier alarm instead of adding
		// another.
		PendingIntent alarm = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, MyReciver.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, due, alarm);
	}

	/** Posts the pairs form-encoded and hands the answer (null on failure) to the runnable. */
	public class GetFromServer extends AsyncTask<String, Void, String> {
		private final List<NameValuePair> nvps;
		/**
		 * May be null, in which case onPostExecute does nothing.
		 */
		private final MyRunnable myrun;

		public GetFromServer(List<NameValuePair> nvps, MyRunnable myrun) {
			this.nvps = nvps;
			this.myrun = myrun;
		}

		@Override
		protected String doInBackground(String... urls) {
			try {
				StringBuilder form = new StringBuilder();
				for (NameValuePair p : nvps) {
					if (form.length() > 0)
						form.append('&');
					// Names and values are URL-encoded as UTF-8, and a null value is sent as an
					// empty one. For example, the value java.lang.X: boom becomes
					// java.lang.X%3A+boom, and the pairs are joined with &.
					form.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
							.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
				}
				HttpURLConnection con = (HttpURLConnection) new URL(urls[0]).openConnection();
				// Ten-second connect and read timeouts stop a dead server from holding the task; a
				// timeout lands in the catch and gives null.
				con.setConnectTimeout(10000);
				con.setReadTimeout(10000);
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = con.getOutputStream();
				os.write(form.toString().getBytes("UTF-8"));
				os.close();
				InputStream is = con.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = is.read(buf)) > 0;)
					body.write(buf, 0, n);
				is.close();
				return body.toString("UTF-8");
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String response) {
			// Runs on the UI thread after doInBackground.
			if (myrun != null)
				myrun.run(response);
		}
	}
}
