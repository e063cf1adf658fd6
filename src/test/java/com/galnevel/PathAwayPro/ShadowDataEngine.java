/*
 * Robolectric shadow of NativeLib for the main screen's tests. Getters return values a test sets
 * in static fields, and action methods append a line naming the call and some of its arguments to
 * calls. All state is static and shared by every instance and test, so reset clears it before a
 * test relies on it.
 */
package com.galnevel.PathAwayPro;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test-only engine for the main screen's data, backup and dialog jobs: records the calls it gets, gives what a test sets. */
@Implements(value = NativeLib.class, isInAndroidSdk = false)
public class ShadowDataEngine extends ShadowNativeLib {
	/**
	 * Each entry is the method name followed by the arguments it records, joined by spaces; other
	 * arguments are not kept.
	 */
	static List<String> calls = new ArrayList<String>();
	static int backupSettings;
	static String grid;

	/**
	 * Empties the calls and sets the settings and grid back to their starting values.
	 */
	static void reset() {
		calls.clear();
		backupSettings = 0;
		grid = null;
	}

	@Implementation protected int getBackupSettings() { return backupSettings; }
	/**
	 * Any coordinate format counts as a grid once grid is set; the index is ignored.
	 */
	@Implementation protected boolean isGridFormat(int i) { return grid != null; }
	/**
	 * Returns the same string that makes isGridFormat true, or null when none is set.
	 */
	@Implementation protected String editPointGetGridStr() { return grid; }
	/**
	 * Always reports success with 0 and records only the call's name.
	 */
	@Implementation protected int reloadAllData(boolean a, boolean b) { calls.add("reloadAllData"); return 0; }
	@Implementation protected void backupCompleted(int a, boolean b) { calls.add("backupCompleted " + a); }
	@Implementation protected void editPointSetName(String a) { calls.add("editPointSetName " + a); }
	@Implementation protected void doConfirmedAction(int a, int b, String c, int d) { calls.add("doConfirmedAction " + a + " " + b); }
	/**
	 * Only the database name is recorded; both split methods return 0.
	 */
	@Implementation protected int splitDatabase(String a, long b, int c, int d, long e, int f) { calls.add("splitDatabase " + a); return 0; }
	@Implementation protected int splitDatabaseFinished(String a, long b, int c, int d, int e) { calls.add("splitDatabaseFinished " + a); return 0; }
}
