/*
 * Robolectric shadow of NativeLib whose setters append "[name, args...]" entries to calls and
 * whose getters read static fields a test assigns before opening a screen. reset() must run first
 * in each test, because the array fields start null and the count getters read their length.
 * Search results get fixed coordinates derived from their index.
 */
package com.galnevel.PathAwayPro;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test-only shadow of the engine for the navigation, account, remotes and setup screens: records
 * the calls they make as "name args", and answers the getters they list from with the values a
 * test sets.
 */
@Implements(value = NativeLib.class, isInAndroidSdk = false)
public class ShadowNavNativeLib {
	static List<String> calls = new ArrayList<String>();
	static boolean registered;
	static int spaceMB;
	static String[] searchResults;
	// name, state, latitude, longitude of each remote user; name, state of each service
	static String[][] remotes;
	/**
	 * Each services row has two columns; getRemoteServiceInfoString reads them by key.
	 */
	static String[][] services;
	/**
	 * Returned unchanged by getRemoteSendFrequencyTimeIntervalMinimum.
	 */
	static double timeIntervalMin;

	static void reset() {
		calls.clear();
		registered = false;
		spaceMB = 0;
		// Empty arrays rather than null, so the count getters report 0 instead of throwing.
		searchResults = new String[0];
		remotes = new String[0][];
		services = new String[0][];
		timeIntervalMin = 0;
	}

	static void call(Object... args) {
		calls.add(Arrays.toString(args));
	}

	@Implementation protected void startNewTrip(int a, int b, int c, int d) { call("startNewTrip", a, b, c, d); }
	@Implementation protected void httpStreetAddressSearch(String a) { call("httpStreetAddressSearch", a); }
	@Implementation protected int getSearchResultsCount() { return searchResults.length; }
	@Implementation protected String getSearchResultIndex(int i) { return searchResults[i]; }
	/**
	 * Latitude is 45 plus the index, e.g. result 2 is at 47.0, -75.0, so each row's position is
	 * distinct.
	 */
	@Implementation protected double getSearchResultLatitude(int i) { return 45.0 + i; }
	@Implementation protected double getSearchResultLongitude(int i) { return -75.0; }
	/**
	 * Ignores both arguments and returns whatever spaceMB the test set.
	 */
	@Implementation protected int calcSpaceRequiredForOfflineMaps(int a, int b) { return spaceMB; }
	@Implementation protected int startDownloadOfflineMaps(int a, int b) { call("startDownloadOfflineMaps", a, b); return 0; }
	@Implementation protected int register(String a, boolean b) { call("register", a, b); return 0; }
	@Implementation protected boolean isRegistered() { return registered; }
	@Implementation protected int getRemoteCount() { return remotes.length; }
	@Implementation protected String getRemoteInfoString(int i, String what) {
		// The key's position in this list picks the column, e.g. "latitude" reads column 2; an
		// unknown key gives index -1 and an ArrayIndexOutOfBoundsException.
		return remotes[i][Arrays.asList("name", "state", "latitude", "longitude").indexOf(what)];
	}
	@Implementation protected int addRemote(String a) { call("addRemote", a); return 0; }
	@Implementation protected int setRemoteStateByIndex(int a, int b) { call("setRemoteStateByIndex", a, b); return 0; }
	@Implementation protected int getRemoteServicesCount() { return services.length; }
	/**
	 * Any key other than "name" reads column 1, the state.
	 */
	@Implementation protected String getRemoteServiceInfoString(int i, String what) { return services[i][what.equals("name") ? 0 : 1]; }
	@Implementation protected double getRemoteSendFrequencyTimeIntervalMinimum() { return timeIntervalMin; }
	@Implementation protected void setRemoteSendFrequency(int a, double b, double c, double d) { call("setRemoteSendFrequency", a, b, c, d); }
	@Implementation protected int setRemoteServiceStateByIndex(int a, int b) { call("setRemoteServiceStateByIndex", a, b); return 0; }
	@Implementation protected int saveRemoteServicesPrefs() { call("saveRemoteServicesPrefs"); return 0; }
}
