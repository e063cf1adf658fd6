package com.galnevel.PathAwayPro;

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

	public static boolean isCrawfisherPRO() {
		return false;
	}
}
