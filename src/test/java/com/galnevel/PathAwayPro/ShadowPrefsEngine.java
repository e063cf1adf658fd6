package com.galnevel.PathAwayPro;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine's preferences that the start, exit and permission paths read (startup prefs, stay-on
 * options, tracking status, backup settings), set by the test, and the changes it is asked for.
 */
@Implements(value = NativeLib.class, isInAndroidSdk = false)
public class ShadowPrefsEngine extends ShadowNativeLib {
	static int startupPrefs, stayOn, tracking, backupSettings;
	static ArrayList<String> calls = new ArrayList<String>();

	static void reset() {
		startupPrefs = stayOn = tracking = backupSettings = 0;
		calls.clear();
	}

	@Implementation
	protected int getPrefsGeneralStartupPrefs() {
		return startupPrefs;
	}

	@Implementation
	protected int getPrefsGeneralStayOn() {
		return stayOn;
	}

	@Implementation
	protected int getPrefsIsTracking() {
		return tracking;
	}

	@Implementation
	protected int getBackupSettings() {
		return backupSettings;
	}

	@Implementation
	protected void setPrefsStartup(int prefs) {
		calls.add("setPrefsStartup " + prefs);
	}

	@Implementation
	protected void setPrefsStayOn(int prefs) {
		calls.add("setPrefsStayOn " + prefs);
	}

	@Implementation
	protected int skipLoadingPrefs(int version) {
		calls.add("skipLoadingPrefs");
		return 0;
	}
}
