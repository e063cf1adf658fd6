package com.galnevel.PathAwayPro;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static state shared by the activities, the services and the database classes, and the helpers
 * they share: logging, folders and the edition.
 */
public class Globals {
	public static boolean DEBUG = false;

	// Edition: the numeric id the engine and the database use (17 keeps coordinates offset)
	public static int edition = 0;
	public static boolean showDisabled = false;

	private static String massDir = "";

	public static void Log(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void LogD(String tag, String msg) {
		if (DEBUG) Log.d(tag, msg);
	}

	public static void LogException(String tag, String msg, Throwable e) {
		Log.e(tag, msg + (e == null ? "" : e.toString()), e);
	}

	public static NativeLib getNativeLib() {
		return PathAwayApp.getNativeLib();
	}

	/** The data folder, without the trailing separator. */
	public static void setMassDir(String dir) {
		while (dir.endsWith("/")) dir = dir.substring(0, dir.length() - 1);
		massDir = dir;
	}

	/** The data folder, with the trailing separator. */
	public static String getMassDir() {
		return massDir + "/";
	}

	/** The data folder, without the trailing separator. */
	public static String getMassDirNBS() {
		return massDir;
	}

	/** The name of the app's folder under a public storage root. */
	public static String getStorageDir() {
		return Config.TAG;
	}

	/** The date part of backup file names. */
	public static String getDateStr() {
		return getDateStr(System.currentTimeMillis());
	}

	public static String getDateStr(long timeMillis) {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(timeMillis));
	}

	/** Converts the engine's integer coordinate (millionths of a degree) to degrees. */
	public static double iLoctoFloat(int iLoc) {
		return iLoc / 1000000.0;
	}

	// Edition name (the app_name resource or the purchased edition) and the edition it started as
	public static String mEdition = "";
	public static String mBaseEdition = "";
	public static boolean showAds = false;

	public static boolean isCrawfisher() {
		return mEdition.startsWith("Crawfisher");
	}

	public static boolean isCrawfisherPRO() {
		return mEdition.equals("CrawfisherPRO");
	}

	public static boolean isCrawfisherLE() {
		return mEdition.equals("CrawfisherLE");
	}

	// Set while the engine runs a command on its background thread, or a database operation runs
	public static boolean gInJNIBackgroundThread = false;
	public static boolean gDatabaseOperationInProgress = false;

	// Screen metrics measured by the main activity
	public static float gScreenDensity = 1.0f;
	public static float gFontMulFactor = 1.0f;
	public static int windowPhysicalSize = 0;
	public static int screenWd = 0, screenHt = 0;

	// Time of the user's last action, for the engine's idle timers
	public static long lastActionTime = 0;

	public static void resetIdle() {
		lastActionTime = System.currentTimeMillis();
	}

	public static void LogOutOfMemoryError(String tag, String msg, Throwable e) {
		LogException(tag, msg, e);
	}

	/** A screen of this package by its class name, e.g. "ViewPoints". */
	public static Class<?> getClass(String name) {
		try {
			return Class.forName(Globals.class.getPackage().getName() + "." + name);
		} catch (ClassNotFoundException e) {
			LogException(Config.TAG, "getClass " + name + ": ", e);
			return null;
		}
	}

	public static void messageBoxOK(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** A date and time in seconds (UTC, or local time when isUTC is false) as the user reads it. */
	public static String getPrettyDateTime(long timeSecs, boolean isUTC) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		if (isUTC) format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return format.format(new Date(timeSecs * 1000));
	}

	// ---- HTTP helpers (issue 4)
	// The web-map tile download queue (HttpReadInfo records), made by the first request
	public static java.util.ArrayList<HttpReadInfo> mWebMapTileList = null;

	public static boolean isDownloadWebMapsListEmpty() {
		return mWebMapTileList == null || mWebMapTileList.isEmpty();
	}

	// ---- remote users and flash drives (issue 4)

	// ---- views, tables and records (issue 4)

	// ---- main activity (issue 5)

	// ---- list screens (issue 7)

	// ---- navigation, account, remotes, media and setup screens (issue 10)

	// ---- other screens (issue 8)
}
