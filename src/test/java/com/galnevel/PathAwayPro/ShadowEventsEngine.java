/*
 * Robolectric shadow that replaces NativeLib's entry points for outside input: each one logs only
 * the arguments a test checks into the shared static calls list and returns 0 where a result is
 * needed.
 */
package com.galnevel.PathAwayPro;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test-only engine for what reaches the app from outside (files opened into it, GPS fixes, map
 * folder changes, SMS positions, mobility broadcasts): records each such call as "name args".
 */
@Implements(value = NativeLib.class, isInAndroidSdk = false)
public class ShadowEventsEngine extends ShadowNativeLib {
	/**
	 * Static, so every shadow instance shares it and it lasts past a single test until something
	 * clears it; entries stay in call order.
	 */
	static List<String> calls = new ArrayList<String>();

	/**
	 * Arrays.toString gives the bracketed, comma-separated form, e.g. call("setGPSLocation", 45.0,
	 * -75.0) adds "[setGPSLocation, 45.0, -75.0]".
	 */
	static void call(Object... args) {
		calls.add(Arrays.toString(args));
	}

	/**
	 * Only the file and the uri flag are logged; the other three arguments are ignored.
	 */
	@Implementation protected int importDataFile(String a, String file, int b, int c, boolean uri) { call("importDataFile", file, uri); return 0; }
	/**
	 * Only latitude and longitude are logged, so a test cannot check accuracy, altitude, time,
	 * speed, course or compass from calls.
	 */
	@Implementation protected void setGPSLocation(float acc, double lat, double lon, double alt, double t, float speed, float course, boolean compass) { call("setGPSLocation", lat, lon); }
	@Implementation protected void notifyFileChange(String folder, String path, String event) { call("notifyFileChange", folder, path, event); }
	@Implementation protected int SMSReceivedLocation(String sender, String message) { call("SMSReceivedLocation", sender, message); return 0; }
	@Implementation protected void notifyActivityStateChange(String state, boolean enter, long time, long duration) { call("notifyActivityStateChange", state, enter, time, duration); }
	@Implementation protected void setSearchParkedCarUpdate(int status, double lat, double lon, float accuracy, long duration) { call("setSearchParkedCarUpdate", status, lat, lon, accuracy, duration); }
}
