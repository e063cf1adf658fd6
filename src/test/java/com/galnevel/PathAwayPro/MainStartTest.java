/*
 * Tests the main activity's start paths with ShadowPrefsEngine. A fresh start creates an empty
 * database and shows the main screen. A start after one that did not reach the map warns first. A
 * corrupt database file is set aside and reported, and an old database in the private folder is
 * migrated and opened. assertMainScreen is the shared check, also used by MainPermissionsTest: UI
 * initialised, splash gone, drawer present, view 990 a PathAwayView, and a HorizontalScrollView
 * somewhere under mainlayout.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrefsEngine.class)
public class MainStartTest {
	@After
	public void end() {
		StartedApp.end();
	}

	@Before
	public void freshProcess() {
		// Loading state and the shadow's call record are static, so they are reset before every
		// test.
		Globals.setAppLoading(2);
		ShadowPrefsEngine.reset();
	}

	@Test
	public void startMakesDatabaseAndShowsMainScreen() {
		PathAwayPro activity = StartedApp.start();
		assertMainScreen(activity);
		assertNotNull(((PathAwayApp) activity.getApplication()).getPathAwayDB());
		// Opens the file read-only from the mass directory. The schema version must match
		// DATABASE_VERSION, and the databases and points tables must both be empty.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Globals.getMassDir() + PathAwayDB.getDatabaseName(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(PathAwayDB.DATABASE_VERSION, db.getVersion());
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "databases") + DatabaseUtils.queryNumEntries(db, "points"));
		db.close();
	}

	@Test
	public void failedStartDialogContinuesOrResetsSettings() {
		// Runs the scenario once per button. Positive continues, while neutral resets settings,
		// which shows up as a skipLoadingPrefs call.
		for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL }) {
			Globals.setAppLoading(2);
			ShadowPrefsEngine.calls.clear();
			// the last start did not reach the map
			RuntimeEnvironment.getApplication().getSharedPreferences("Prefs_World", 0).edit().putInt("appStartedNumber", 1).commit();
			PathAwayPro activity = StartedApp.start();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("*** WARNING ***", shadowOf(dialog).getTitle());
			// While the warning is up, the UI is not yet initialised. Either button must then let
			// 20 run rounds reach the main screen.
			assertFalse(activity.gUIInitialized);
			dialog.getButton(button).performClick();
			StartedApp.run(activity, 20);
			assertMainScreen(activity);
			assertEquals(button == AlertDialog.BUTTON_NEUTRAL, ShadowPrefsEngine.calls.contains("skipLoadingPrefs"));
		}
	}

	@Test
	public void corruptDatabaseIsSavedAsideAndReported() throws Exception {
		File dbFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), PathAwayDB.getDatabaseName());
		// A file of 8192 zero bytes is not a valid SQLite database. The start must keep it as
		// PathAwayAndroid.BAD1.db beside it, report Database Corrupted, and stop before the UI is
		// initialised.
		try (FileOutputStream out = new FileOutputStream(dbFile)) {
			out.write(new byte[8192]);
		}
		PathAwayPro activity = StartedApp.start();
		assertTrue(new File(dbFile.getParent(), "PathAwayAndroid.BAD1.db").exists());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Database Corrupted"));
		assertFalse(activity.gUIInitialized);
	}

	@Test
	public void oldDatabaseIsMigratedAndOpened() throws Exception {
		// only the old database, with one database in it, in the app's private database folder
		Context ctx = RuntimeEnvironment.getApplication();
		// The mass directory is pointed at the cache so the new PathAwayDB is written there. Its
		// file is then moved to the old protected path, leaving only the old database.
		Globals.setMassDir(ctx.getCacheDir().getAbsolutePath());
		PathAwayDB old = new PathAwayDB(ctx);
		old.initDBTables(ctx);
		old.addDatabase(ctx, "Lakes", 1, 0, 1, "", 0L, 0, 0, "", "");
		File oldFile = ctx.getDatabasePath(PathAwayDB.getOldProtectedDatabaseName());
		oldFile.getParentFile().mkdirs();
		Files.move(new File(PathAwayDB.getDatabaseFullName()).toPath(), oldFile.toPath());

		PathAwayPro activity = StartedApp.start();
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.pw59upgradedatabase), shadowOf(upgrade).getTitle());
		upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Polls up to 100 times, with a 20 ms sleep and one run round each, and stops as soon as
		// gAllDataLoaded is set.
		for (int i = 0; i < 100 && !activity.gAllDataLoaded; i++) {
			Thread.sleep(20);		// the copy runs on its own thread
			StartedApp.run(activity, 1);
		}
		// the engine's next database call finds the migrated database open
		assertEquals(true, MainDatabaseTest.call(activity, "iDBNameExists", "Lakes", 1, 0));
	}

	static void assertMainScreen(PathAwayPro activity) {
		assertTrue(activity.gUIInitialized);
		assertNull(activity.findViewById(R.id.splashbackground));
		assertNotNull(activity.findViewById(R.id.drawer_layout));
		assertEquals("PathAwayView", activity.findViewById(990).getClass().getSimpleName());	// the map
		assertTrue(has(activity.findViewById(R.id.mainlayout), HorizontalScrollView.class));	// the toolbar
	}

	/**
	 * A depth-first search that is true if v or any descendant is an instance of c. Because found
	 * is or-ed rather than returned early, every child is visited even after a match.
	 */
	private static boolean has(View v, Class<?> c) {
		boolean found = c.isInstance(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found |= has(((ViewGroup) v).getChildAt(i), c);
		return found;
	}
}
