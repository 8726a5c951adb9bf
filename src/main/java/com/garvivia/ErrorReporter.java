/*
 * Keeps one shared reporter. Init stores the application context and the report URL. sendToServer
 * then refreshes the app version, SIM country and Android ID, and posts them as a form on a
 * background task, together with the exception's stack trace and a where label. Utils.sendAction
 * reads the same public fields after it calls RecoltInformations itself. Every failure inside
 * sendToServer is swallowed.
 */
package com.garvivia;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Collects the device's details and sends caught errors to the report server.
 */
public class ErrorReporter {

	private static ErrorReporter instance;

	public String VersionName = "";
	public String tCountry = "";
	public String androidId;

	private Context ctx;
	private String url;

	public static synchronized ErrorReporter getInstance() {
		if (instance == null)
			instance = new ErrorReporter();
		return instance;
	}

	public void Init(Context context, String reportUrl) {
		ctx = context.getApplicationContext();
		url = reportUrl;
	}

	public void RecoltInformations(Context context) {
		try {
			VersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			VersionName = "";
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = tm == null ? null : tm.getSimCountryIso();
		// A missing telephony service or SIM country leaves an empty string, never null, for the
		// form.
		tCountry = country == null ? "" : country;
		androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public void sendToServer(Exception e, String where) {
		try {
			// Without Init, ctx is null, so the fields keep whatever values they last held.
			if (ctx != null)
				RecoltInformations(ctx);
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("where", where));
			nvps.add(new BasicNameValuePair("trace", trace.toString()));
			nvps.add(new BasicNameValuePair("v", VersionName));
			nvps.add(new BasicNameValuePair("ctry", tCountry));
			nvps.add(new BasicNameValuePair("id", androidId));
			// The task gets no runnable, so the server's answer is dropped.
			new Utils().new GetFromServer(nvps, null).execute(url);
		} catch (Exception ignored) {
		}
	}
}
