/*
 * Robolectric tests that drive the PIN screen, the main screen, the screen and boot receivers and
 * the lock service through their views and intents. They check what those components store in the
 * default shared preferences and what they start. Each test builds its activities fresh. Helpers
 * press keypad buttons by tag, read the latest toast and pop the next started activity. Keys such
 * as entryCode and revstatus are written straight into preferences before an activity is built, so
 * its setup sees that case. The first-use tests rely on no entryCode being stored yet.
 */
package com.garvivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

	/**
	 * Tests write preference keys through these fields before building an activity, and read them
	 * back afterwards to check what the activity saved.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Builds the activity with the given intent and moves it to the resumed state. This lets the
	 * change-PIN and guard tests replay an intent that another screen started.
	 */
	private Login login(Intent intent) {
		return Robolectric.buildActivity(Login.class, intent).setup().get();
	}

	/**
	 * Stores pin under entryCode. The first-use tests instead find that key absent and read it
	 * with the default "0".
	 */
	private Login loginWithPin(String pin) {
		prefs.edit().putString("entryCode", pin).commit();
		return login(new Intent(app, Login.class));
	}

	/** Presses the keypad's buttons, then OK. */
	private static void enter(Activity a, String digits) {
		// Each key is found by a tag equal to its digit character. A character with no matching
		// tagged view makes findViewWithTag return null, and the click then throws.
		for (char c : digits.toCharArray())
			a.findViewById(android.R.id.content).findViewWithTag(String.valueOf(c)).performClick();
		a.findViewById(R.id.button_pin_ok_icon).performClick();
	}

	/**
	 * Reads the text from the toastText view inside the toast's custom layout. This throws if no
	 * toast has been shown yet.
	 */
	private static String toastText() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
	}

	/**
	 * Pops one started intent and returns its class name. It returns the intent's action when
	 * there is no component, and null when nothing was started. Each call consumes an intent, so
	 * two calls check two different starts.
	 */
	private static String started(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
	}

	/**
	 * On first use txtDefault is visible. The first entry asks for confirmation, and a matching
	 * second entry saves the PIN, shows the passwordChanged toast and moves on to MainActivity.
	 */
	@Test
	public void firstUseSetsThePinAndOpensTheMainScreen() {
		Login a = login(new Intent(app, Login.class));
		assertEquals(View.VISIBLE, a.findViewById(R.id.txtDefault).getVisibility());
		enter(a, "1234");
		assertEquals(app.getString(R.string.confirmPass), ((TextView) a.findViewById(R.id.txtDefault)).getText().toString());
		enter(a, "1234");
		assertEquals("1234", prefs.getString("entryCode", "0"));
		assertEquals(app.getString(R.string.passwordChanged), toastText());
		assertEquals(MainActivity.class.getName(), started(a));
		assertTrue(a.isFinishing());
	}

	/**
	 * A mismatched confirmation saves nothing, so the "0" default stays, and the prompt returns to
	 * setPass. The next two entries then form a fresh set-and-confirm pair.
	 */
	@Test
	public void aMismatchStartsTheSettingOver() {
		Login a = login(new Intent(app, Login.class));
		enter(a, "1234");
		enter(a, "1243");
		assertEquals(app.getString(R.string.passNotMatch), toastText());
		assertEquals("0", prefs.getString("entryCode", "0"));
		assertEquals(app.getString(R.string.setPass), ((TextView) a.findViewById(R.id.txtDefault)).getText().toString());
		enter(a, "5678");
		enter(a, "5678");
		assertEquals("5678", prefs.getString("entryCode", "0"));
	}

	@Test
	public void theRightPinUnlocksAndAWrongOneTakesAPhoto() {
		// Camera 0 is registered as front-facing so a wrong PIN has a camera to take its photo
		// with.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		Login a = loginWithPin("1234");
		assertEquals(View.INVISIBLE, a.findViewById(R.id.txtDefault).getVisibility());
		TextView field = a.findViewById(R.id.entry);
		a.findViewById(android.R.id.content).findViewWithTag("7").performClick();
		a.findViewById(R.id.clear).performClick();
		assertEquals("", field.getText().toString());
		// Five presses of 9 leave "9999", showing the field stops at four digits.
		for (int i = 0; i < 5; i++)
			a.findViewById(android.R.id.content).findViewWithTag("9").performClick();
		assertEquals("9999", field.getText().toString());
		// A wrong PIN toasts, clears the field, leaves one .jpg in Utils.getPhotos and starts no
		// activity. The right PIN entered afterwards still unlocks.
		a.findViewById(R.id.button_pin_ok_icon).performClick();
		assertEquals(app.getString(R.string.passwordIncorrect), toastText());
		assertEquals("", field.getText().toString());
		assertEquals(1, Utils.getPhotos().size());
		assertTrue(Utils.getPhotos().get(0).getName().endsWith(".jpg"));
		assertNull(started(a));
		enter(a, "1234");
		assertEquals(MainActivity.class.getName(), started(a));
	}

	@Test
	public void aWrongPinWithoutAFrontCameraTakesNoPhoto() {
		// A default CameraInfo faces back (facing 0), so the wrong PIN finds no front camera and
		// getPhotos stays null.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		enter(loginWithPin("1234"), "0000");
		assertNull(Utils.getPhotos());
	}

	@Test
	public void theReviewPromptShowsOnTheThirdAndEverySixthEntry() {
		// revstatus holds the count of earlier entries, so writing entry - 1 makes this login the
		// entry-th. Over entries 1 to 18 the prompt must appear only at 3, 6, 12 and 18. Its
		// neutral button must show only at 18, the one such entry above 15.
		for (int entry = 1; entry <= 18; entry++) {
			// Clearing the previous round's dialog makes a missing prompt read as null.
			ShadowAlertDialog.reset();
			prefs.edit().putInt("revstatus", entry - 1).commit();
			Login a = loginWithPin("1234");
			enter(a, "1234");
			AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("entry " + entry, entry == 3 || entry % 6 == 0, dlg != null);
			if (dlg != null)
				assertEquals("entry " + entry, entry > 15, dlg.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE);
		}
	}

	@Test
	public void reviewYesOpensTheStoreAndNoGoesOn() {
		// revstatus 2 makes this the third entry, which prompts. No moves on to MainActivity and
		// leaves reviewed false.
		prefs.edit().putInt("revstatus", 2).commit();
		Login a = loginWithPin("1234");
		enter(a, "1234");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the main-looper tasks queued by the click before the started intent is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), started(a));
		assertFalse(prefs.getBoolean("reviewed", false));

		// revstatus 5 makes the sixth entry. Yes opens the package's store page and sets reviewed.
		prefs.edit().putInt("revstatus", 5).commit();
		a = loginWithPin("1234");
		enter(a, "1234");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.garvivia", shadowOf(a).getNextStartedActivity().getDataString());
		assertTrue(prefs.getBoolean("reviewed", false));
	}

	@Test
	public void theLockSwitchStartsAndStopsTheServiceAndShowsTheMinutes() {
		// layMin starts hidden. One tap on imgBtn enables the lock, starts ReciverService, shows
		// layMin and sets the btn_on image. A second tap disables the lock, stops the service and
		// hides layMin again.
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.GONE, m.findViewById(R.id.layMin).getVisibility());
		m.findViewById(R.id.imgBtn).performClick();
		assertTrue(MyPreferences.isLockEnabled(m));
		assertEquals(ReciverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(View.VISIBLE, m.findViewById(R.id.layMin).getVisibility());
		assertEquals(R.drawable.btn_on, shadowOf(((ImageView) m.findViewById(R.id.imgBtn)).getDrawable()).getCreatedFromResId());
		m.findViewById(R.id.imgBtn).performClick();
		assertFalse(MyPreferences.isLockEnabled(m));
		assertEquals(ReciverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(View.GONE, m.findViewById(R.id.layMin).getVisibility());
	}

	@Test
	public void theRelockTimeStepsThroughTheOptionsAndStopsAtTheEnds() {
		MyPreferences.setEnableLock(app, true);
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView mins = m.findViewById(R.id.txtMins);
		ImageView icon = m.findViewById(R.id.imgIcon);
		assertEquals(app.getString(R.string.minDisable), mins.getText().toString());
		// Starting from the disabled state, seven presses of addLockTime step through 1, 2, 3, 5,
		// 10 and 15 minutes. The seventh press stays at 15, the top.
		String[] up = {"1", "2", "3", "5", "10", "15", "15"};
		for (String v : up) {
			m.addLockTime(null);
			assertEquals(v + " " + app.getString(R.string.minutes), mins.getText().toString());
		}
		assertEquals(R.drawable.ic_time, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// From 15, seven steps down pass through 10, 5, 3, 2, 1 and the disabled state to reach
		// -1, shake mode. The eighth press shows -1 is the floor.
		for (int i = 0; i < 8; i++)
			m.subLockTime(null);
		assertEquals(-1, MyPreferences.getLockMinutes(m));
		assertEquals(app.getString(R.string.shake), mins.getText().toString());
		assertEquals(R.drawable.ic_shake, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void changePinAndShare() {
		prefs.edit().putString("entryCode", "1234").commit();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The change-PIN button's intent is replayed into a new Login. Even with a PIN already
		// stored, the next two entries then act as set and confirm.
		m.findViewById(R.id.changepin).performClick();
		Intent change = shadowOf(m).getNextStartedActivity();
		Login a = login(change);
		enter(a, "4321");
		enter(a, "4321");
		assertEquals("4321", prefs.getString("entryCode", "0"));
		assertEquals(MainActivity.class.getName(), started(a));

		// The controller is kept to drive the lifecycle. Leaving right after the share chooser
		// starts keeps MainActivity open. Leaving after a pause and resume finishes it.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		m = main.get();
		m.findViewById(R.id.Button01).performClick();
		Intent chooser = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app.getString(R.string.txt_compartir_saludo), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(app.getString(R.string.txt_compartir), share.getStringExtra(Intent.EXTRA_TEXT));
		main.userLeaving();
		assertFalse("the chooser keeps the main screen", m.isFinishing());
		main.pause().resume().userLeaving();
		assertTrue("back from sharing, home closes it", m.isFinishing());
	}

	/**
	 * Fakes a running task whose top activity is Utils.WHATS_PKG's Main, so the code under test
	 * sees that package in front.
	 */
	private static void messengerInFront(Context ctx) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(Utils.WHATS_PKG, Utils.WHATS_PKG + ".Main");
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	@Test
	public void theMessengerInFrontAsksForThePinUntilAllowed() {
		MyPreferences.setEnableLock(app, true);
		messengerInFront(app);
		Login start = loginWithPin("1234");
		// After 1.1 s of main-looper time, goHome is set and a Login with goWhats true has been
		// started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(MyScreenReciver.goHome);
		Intent ask = shadowOf(app).getNextStartedActivity();
		assertEquals(Login.class.getName(), ask.getComponent().getClassName());
		assertTrue(ask.getBooleanExtra("goWhats", false));

		// The right PIN in the guard sets the allowance and an unlock time within the last 5 s.
		// The guard finishes without starting anything. For the next 1.1 s no new activity is
		// started.
		Login guard = login(ask);
		enter(guard, "1234");
		assertTrue(MyPreferences.getAllowWhats(app));
		assertTrue(System.currentTimeMillis() - MyPreferences.getTimeOfLastUnlock(app) < 5000);
		assertTrue(guard.isFinishing());
		assertNull(started(guard));
		shadowOf(app).clearNextStartedActivities();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertNull(shadowOf(app).getNextStartedActivity());

		// Pressing back on a fresh guard sends the user to the home screen.
		guard = login(ask);
		guard.onBackPressed();
		assertTrue(shadowOf(guard).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		start.finish();
	}

	@Test
	public void theScreenRevokesTheAllowanceOnceTheMinutesHavePassed() {
		// With 2 relock minutes, a screen-off one minute after unlock keeps the allowance, but
		// three minutes after unlock revokes it (ago < 2). Neither starts an activity. Screen-on
		// with goHome set then sends the user home.
		MyPreferences.setEnableLock(app, true);
		MyPreferences.setLockMinutes(app, 2);
		MyScreenReciver.goHome = true;
		for (int ago : new int[] {1, 3}) {
			MyPreferences.setAllowWhats(app, true);
			MyPreferences.setTimeLastUnlock(app, System.currentTimeMillis() - ago * 60000L);
			new MyScreenReciver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
			assertEquals(ago < 2, MyPreferences.getAllowWhats(app));
		}
		assertNull(shadowOf(app).getNextStartedActivity());
		new MyScreenReciver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void inShakeModeAShakeRelocksAndGoesHome() {
		// The accelerometer is added before the service is built, so the service finds it when it
		// registers its listener.
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		MyPreferences.setEnableLock(app, true);
		// Relock minutes of -1 selects shake mode. Screen-off leaves the allowance, a reading of
		// gravity alone keeps it, and a reading with large x and z values revokes it and goes
		// home.
		MyPreferences.setLockMinutes(app, -1);
		MyPreferences.setAllowWhats(app, true);
		MyPreferences.setTimeLastUnlock(app, 0);
		MyScreenReciver.goHome = true;
		// The service is started twice so that destroying it checks that no leftover listener
		// remains.
		ServiceController<ReciverService> service = Robolectric.buildService(ReciverService.class).create().startCommand(0, 1).startCommand(0, 2);
		new MyScreenReciver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue("shake mode has no timed relock", MyPreferences.getAllowWhats(app));

		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] {0, 9.8f, 0}).build());
		assertTrue("at rest", MyPreferences.getAllowWhats(app));
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] {30, 9.8f, 5}).build());
		assertFalse(MyPreferences.getAllowWhats(app));
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		service.destroy();
		assertTrue("a second start adds no listener that outlives the service", shadowOf(sm).getListeners().isEmpty());
	}

	@Test
	public void bootRearmsTheAlarmAndRestartsTheServiceWhenLocked() {
		// With the lock off, boot starts no service. With it on, boot starts ReciverService and
		// schedules an alarm.
		new MyReciver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());
		MyPreferences.setEnableLock(app, true);
		new MyReciver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(ReciverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}
}
