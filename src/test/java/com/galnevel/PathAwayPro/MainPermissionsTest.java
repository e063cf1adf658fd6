/*
 * Tests how the main activity handles permission answers, both at start and when the engine turns
 * GPS on while ShadowPrefsEngine's stayOn is 4. backgroundLocationAnswered starts the activity,
 * grants fine location and calls iUseGPS. It then expects a background-location request and feeds
 * the given answer through StartedApp.answer. A refusal must set stayOn to 0 and still register
 * GPS updates, while a grant must lead through the Background GPS Tracking dialog to the
 * battery-optimisation settings. useGPS is shared with MainExitTest.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrefsEngine.class)
public class MainPermissionsTest {
	@After
	public void end() {
		StartedApp.end();
	}

	@Before
	public void freshProcess() {
		Globals.setAppLoading(2);
		// The flag is static and is cleared so an earlier test's request does not carry over.
		Globals.requestedBackgroundLocationPermission = false;
		ShadowPrefsEngine.reset();
		ShadowPrefsEngine.stayOn = 4;		// keep tracking in the background
	}

	/** The engine turns the GPS on (iUseGPS, the callback it is handed). */
	static void useGPS(PathAwayPro activity) throws Exception {
		Method useGPS = PathAwayPro.class.getDeclaredMethod("iUseGPS", int.class);
		useGPS.setAccessible(true);
		useGPS.invoke(activity, 1);
	}

	private static PathAwayPro backgroundLocationAnswered(int result) throws Exception {
		PathAwayPro activity = StartedApp.start();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		useGPS(activity);
		// Fine location is already granted, so the request that follows turning GPS on must name
		// background location first.
		assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		StartedApp.answer(activity, result);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void refusedMediaPermissionStillStarts() {
		// The first permission request from the start is refused. After 20 StartedApp.run rounds,
		// the main screen must still be reached.
		PathAwayPro activity = StartedApp.started(Robolectric.buildActivity(PathAwayPro.class).setup()).get();
		StartedApp.answer(activity, PackageManager.PERMISSION_DENIED);
		StartedApp.run(activity, 20);
		MainStartTest.assertMainScreen(activity);
	}

	@Test
	public void refusedBackgroundLocationTracksInForeground() throws Exception {
		PathAwayPro activity = backgroundLocationAnswered(PackageManager.PERMISSION_DENIED);
		assertEquals("[setPrefsStayOn 0]", ShadowPrefsEngine.calls.toString());
		assertFalse(shadowOf(activity.getSystemService(LocationManager.class)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void allowedBackgroundLocationAsksForBatteryOptimisationOff() throws Exception {
		PathAwayPro activity = backgroundLocationAnswered(PackageManager.PERMISSION_GRANTED);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Background GPS Tracking", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		boolean settingsShown = false;
		// Drains every started intent, since others may come before the settings one, and passes
		// if any carries the battery-optimisation settings action.
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
			settingsShown |= Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS.equals(intent.getAction());
		assertTrue(settingsShown);
	}
}
