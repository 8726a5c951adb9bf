/*
 * Robolectric tests of house ads, notifications, action and error reports, and the ad-network
 * choice. They run against a local HouseServer that serves records from a temporary ads file and
 * prints every request it gets into received. Records are pipe-separated fields, with several
 * joined by --. Answers arrive through background tasks, so await polls until a condition holds.
 */
package com.garvivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;
import com.inmobi.androidsdk.IMAdView;
import com.sun.net.httpserver.HttpServer;

import houseserver.HouseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HouseAdTest {

	private static final String BANNER = "1|en|http://www.houseads.example/banner.png|Try our notes app|Notes|Keep notes|com.example.notes||100";
	private static final String NOTIF = "3|en||New app|Our new app|Tap to see it|com.viberlock||40";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private HttpServer server;
	private File ads;

	@Before
	public void startServer() throws Exception {
		ads = folder.newFile("ads.txt");
		// Every request the server gets is printed, with autoflush, into received, which the
		// awaits search.
		server = HouseServer.start(80, ads, new PrintStream(received, true));
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void serve(String... records) throws Exception {
		Files.write(ads.toPath(), String.join("\n", records).getBytes());
	}

	private static void await(String what, BooleanSupplier done) throws InterruptedException {
		// Up to 200 rounds of 50 ms, about ten seconds, after which the test fails with the given
		// message.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Idling the main looper runs onPostExecute and any other work posted after a
			// background request.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(what, done.getAsBoolean());
	}

	private MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		// Registers the package with the shadowed package manager, so the installed-package rules
		// see it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Test
	public void aStaleCacheIsRefreshedAndTheBannerShowsAndReportsItsClick() throws Exception {
		Bitmap red = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		red.eraseColor(0xFFFF0000);
		try (FileOutputStream out = new FileOutputStream(folder.newFile("banner.png"))) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		serve(BANNER);
		MainActivity m = main();
		// The first start, with an empty cache, shows the default text while the ads are fetched.
		assertEquals(app.getString(R.string.protect), ((TextView) m.findViewById(R.id.txtAd)).getText().toString());
		// action=1 is the downloaded report, following Utils.sendAction's numbering.
		await("downloaded action", () -> received.toString().contains("action=1"));
		await("cache refreshed", () -> MyPreferences.getHouseStr(app).equals(BANNER));

		// A second MainActivity reads the refreshed cache and shows the served banner.
		m = main();
		assertEquals("Try our notes app", ((TextView) m.findViewById(R.id.txtAd)).getText().toString());
		ImageView img = m.findViewById(R.id.imgAd);
		// The image loads asynchronously; its width of 20 identifies it as the served image.
		await("banner image", () -> img.getDrawable() instanceof BitmapDrawable && img.getDrawable().getIntrinsicWidth() == 20);
		assertTrue(new FileCache(app).getFile("http://www.houseads.example/banner.png").isFile());

		img.performClick();
		assertEquals("market://details?id=com.example.notes", shadowOf(m).getNextStartedActivity().getDataString());
		await("click reported", () -> received.toString().contains("action=2, pkg=com.example.notes"));
		// Equal first and last indexes mean action=1 appears exactly once across both starts.
		assertEquals("downloaded is sent once", received.toString().indexOf("action=1"), received.toString().lastIndexOf("action=1"));
	}

	@Test
	public void withoutAServerTheDefaultAdShows() {
		// With the server gone the fetch fails, and the default mini drawable stays in place.
		server.stop(0);
		MainActivity m = main();
		assertEquals(R.drawable.mini, shadowOf(((ImageView) m.findViewById(R.id.imgAd)).getDrawable()).getCreatedFromResId());
		// A cached string that is not an ad record falls back to the default house package.
		MyPreferences.setHouseStr(app, "not|an|ad");
		assertEquals(HouseLoader.DEFAULT_HOUSE_PKG, new HouseLoader(app).getHouseAd().getPackage());
	}

	@Test
	public void onlyAnAnswerWithAdsReplacesTheCache() {
		HouseLoader hl = new HouseLoader(app);
		// Neither a null answer nor one without records touches the cached string or its time.
		hl.run(null);
		hl.run("no ads today");
		assertEquals("", MyPreferences.getHouseStr(app));
		assertEquals(0, MyPreferences.getHouseTime(app));
		hl.run(BANNER);
		assertEquals(BANNER, MyPreferences.getHouseStr(app));
	}

	@Test
	public void selectionRulesTypePriorityInstalledPackagesAndWeights() {
		HouseLoader hl = new HouseLoader(app);
		String dialog = "2|en||Dialog|T|D|com.example.dialog||10";
		String installed = "1|en||Installed|T|D|com.example.have||100";
		String needsMissing = "1|en||Needs|T|D|com.example.needs|com.example.missing|100";
		install("com.example.have");
		// An ad for an installed package is skipped, and so is one needing a missing package, so
		// nothing is selected.
		assertNull(hl.selectTypeAd(installed + "--" + needsMissing));
		// The Update record is chosen even though its package is installed, unlike the plain
		// record beside it.
		assertEquals("Update", hl.selectTypeAd(installed + "--" + "4|en||Update|T|D|com.example.have||100").getText());

		// With the last dialog five minutes ago, the banner is picked over the dialog and
		// notification records; at eleven minutes, the dialog record wins.
		MyPreferences.setDialogTime(app, System.currentTimeMillis() - 5 * 60000L);
		assertEquals("Try our notes app", hl.selectTypeAd(dialog + "--" + BANNER + "--" + NOTIF).getText());
		MyPreferences.setDialogTime(app, System.currentTimeMillis() - 11 * 60000L);
		assertEquals("Dialog", hl.selectTypeAd(dialog + "--" + BANNER).getText());
		assertEquals("New app", hl.selectTypeAd(NOTIF + "--" + installed).getText());

		String weighted = "1|en||Light|T|D|com.example.a||30--1|en||Heavy|T|D|com.example.b||70";
		int light = 0;
		// With weights 30 and 70, Light should come up about 120 times in 400; the bounds of 80 to
		// 170 leave room for chance.
		for (int i = 0; i < 400; i++)
			if (hl.selectTypeAd(weighted).getText().equals("Light"))
				light++;
		assertTrue("light picked " + light + " of 400", light > 80 && light < 170);
	}

	@Test
	public void aDueDialogAdShowsAsADialog() {
		// The cache time is set to now, so the stored dialog record counts as fresh.
		MyPreferences.setHouseTime(app, System.currentTimeMillis());
		MyPreferences.setHouseStr(app, "2|en||Dialog|Big offer|Open it now|com.example.dialog||10");
		main();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Big offer", ((TextView) dlg.findViewById(R.id.txtProTitle)).getText().toString());
		// Showing the dialog stamps the dialog time with the current time.
		assertTrue(System.currentTimeMillis() - MyPreferences.getDialogTime(app) < 5000);
	}

	private Notification lastNotification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(HouseLoader.NOTIF_ID);
	}

	@Test
	public void aDueNotificationAdIsNotifiedAndItsTapReportsAndOpensTheStore() throws Exception {
		serve(NOTIF, BANNER);
		// On fresh preferences, setAlarm finds the notification due and fetches it.
		Utils.setAlarm(app);
		await("notified", () -> lastNotification() != null);
		assertEquals(R.drawable.ic_08, lastNotification().icon);
		assertEquals(1, MyPreferences.getCantNotif(app));
		assertEquals(480 + 40, MyPreferences.getIntervalNotif(app));
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(am).getNextScheduledAlarm());

		// The notification's tap intent is replayed into TraceNotif, as the system would deliver
		// it.
		Intent tap = shadowOf(lastNotification().contentIntent).getSavedIntent();
		TraceNotif t = Robolectric.buildActivity(TraceNotif.class, tap).setup().get();
		assertEquals("market://details?id=com.viberlock", shadowOf(t).getNextStartedActivity().getDataString());
		assertTrue(t.isFinishing());
		await("tap reported", () -> received.toString().contains("action=2, pkg=com.viberlock"));
	}

	@Test
	public void theNotificationCapResetsAfterFourDaysAndUpdatesBypassIt() {
		HouseLoader hl = new HouseLoader(app);
		long now = System.currentTimeMillis();
		MyPreferences.setCantNotif(app, 10);
		// With ten notifications already sent and the last one three days ago, the cap holds and
		// nothing is notified.
		MyPreferences.setLastNotif(app, now - 3 * 24 * 3600000L);
		hl.sendNotification(NOTIF, false);
		assertNull(lastNotification());

		// An update notice is shown despite the cap; it leaves the count at 10 and stamps the
		// update-check time.
		hl.sendNotification("4|en||Update me|T|D|com.garvivia||100", true);
		assertNotNull(lastNotification());
		assertEquals(10, MyPreferences.getCantNotif(app));
		assertTrue(now <= MyPreferences.getUpdateChecked(app));

		// Five days since the last notification resets the count to 1 and the interval to 360 plus
		// 40.
		MyPreferences.setLastNotif(app, now - 5 * 24 * 3600000L);
		hl.sendNotification(NOTIF, false);
		assertEquals(1, MyPreferences.getCantNotif(app));
		assertEquals(360 + 40, MyPreferences.getIntervalNotif(app));

		// From 1900 the first notification adds 40, reaching 1940, and the second adds nothing.
		MyPreferences.setIntervalNotif(app, 1900);
		hl.sendNotification(NOTIF, false);
		hl.sendNotification(NOTIF, false);
		assertEquals("grows past the cap once, then stops", 1940, MyPreferences.getIntervalNotif(app));
	}

	@Test
	public void anErrorReportArrivesWithTheDevicesDetails() throws Exception {
		ErrorReporter er = ErrorReporter.getInstance();
		// Init has to run first; the report URL's path shows up in the printed request.
		er.Init(app, "http://www.reports.example/error.php");
		er.sendToServer(new IllegalStateException("boom"), "WL.test");
		await("report", () -> received.toString().contains("/error.php {where=WL.test, trace=java.lang.IllegalStateException: boom"));
		assertTrue(received.toString().contains("v=1.0"));
	}

	@Test
	public void eachScreenPutsTheChosenAdNetworksViewInItsSlot() {
		LinearLayout slot = main().findViewById(R.id.admob_layoutmain);
		// With no ad preference set, MainActivity's slot gets the AdMob view.
		assertTrue(slot.getChildAt(0) instanceof AdView);
		// After the preference is switched, a new Login screen gets the InMobi view.
		MyPreferences.setAdPref(app, AdLoader.AD_INMOBI);
		slot = Robolectric.buildActivity(Login.class).setup().get().findViewById(R.id.layAdmob_login);
		assertTrue(slot.getChildAt(0) instanceof IMAdView);
	}
}
