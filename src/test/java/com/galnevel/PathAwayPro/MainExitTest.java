/*
 * Tests the exit dialog that the back key opens on the main activity, with ShadowPrefsEngine
 * supplying prefs and recording calls. Back without the exit-dialog pref finishes at once. In the
 * dialog, cancel keeps the activity and minimize finishes it; with background tracking, background
 * moves the task back. Exit saves state, backs up when configured, and ends the process. The exit
 * helper installs a SecurityManager that turns System.exit into a SecurityException, so the test
 * reads the exit status instead of the JVM stopping.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrefsEngine.class)
public class MainExitTest {
	private PathAwayPro activity;

	@After
	public void end() {
		StartedApp.end();
	}

	@Before
	public void start() {
		// Loading state and the shadow are reset before the activity starts, since both are static
		// and shared between tests.
		Globals.setAppLoading(2);
		ShadowPrefsEngine.reset();
		ShadowPrefsEngine.startupPrefs = 0x10;		// show the exit dialog
		activity = StartedApp.start();
	}

	private Dialog back() {
		activity.onBackPressed();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void backWithoutExitDialogCloses() {
		// Changing the pref after start is enough, because the back press is what decides.
		ShadowPrefsEngine.startupPrefs = 0;
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelStaysMinimizeCloses() {
		Dialog dialog = back();
		dialog.findViewById(R.id.cancel).performClick();
		// Cancel must dismiss the dialog and also leave the activity running.
		assertFalse(dialog.isShowing() || activity.isFinishing());
		back().findViewById(R.id.minimize).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backgroundKeepsTracking() throws Exception {
		// With stayOn 4, tracking on, both location permissions granted and GPS turned on, the
		// dialog hides minimize and offers background, which moves the task back without
		// finishing.
		ShadowPrefsEngine.stayOn = 4;
		ShadowPrefsEngine.tracking = 1;
		shadowOf(activity.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION");
		MainPermissionsTest.useGPS(activity);
		Dialog dialog = back();
		assertEquals(View.GONE, dialog.findViewById(R.id.minimize).getVisibility());
		dialog.findViewById(R.id.background).performClick();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void exitWithHideSavesStateAndEnds() {
		Dialog dialog = back();
		((CheckBox) dialog.findViewById(R.id.hidethischeckbox)).setChecked(true);
		// With the hide box checked, exit must store startup prefs as 0, set lastshutdown, and
		// leave no .bak file.
		assertEquals("exit 0", exit(dialog));
		assertEquals("[setPrefsStartup 0]", ShadowPrefsEngine.calls.toString());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("lastshutdown", false));
		assertFalse(new File(Globals.getBackupFolder() + PathAwayDB.getDatabaseName() + ".bak").exists());
	}

	@Test
	public void exitBacksUpFirst() {
		// Both backupSettings 3 and edition 35 are set, and the .bak file must then exist and be
		// non-empty once exit has run.
		ShadowPrefsEngine.backupSettings = 3;		// back up on exit
		Globals.edition = 35;		// an edition that backs up on exit
		assertEquals("exit 0", exit(back()));
		assertTrue(new File(Globals.getBackupFolder() + PathAwayDB.getDatabaseName() + ".bak").length() > 0);
	}

	/** Presses Exit and runs the app until it ends the process; returns how it ended. */
	private String exit(Dialog dialog) {
		// The previous manager is put back in finally. checkPermission is overridden as a no-op so
		// that installing this manager and other checks pass, and only checkExit throws, with the
		// status in its message.
		SecurityManager host = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			dialog.findViewById(R.id.exit).performClick();
			// Polls up to 100 times, 20 ms apart, idling the main looper each time, which gives a
			// backup thread about two seconds. It returns null if exit never happened.
			for (int i = 0; i < 100; i++) {
				Thread.sleep(20);		// the backup runs on its own thread
				shadowOf(Looper.getMainLooper()).idle();
			}
			return null;
		} catch (SecurityException | InterruptedException e) {
			return e.getMessage();
		} finally {
			System.setSecurityManager(host);
		}
	}
}
