package com.galnevel.PathAwayPro;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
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
	// The flash drives; set at start in the editions that work from flash drives
	public static USBSupport gUSBSupport = null;
	// At start, a flash drive database merged at the same time as the device's is not restored
	public static boolean USB_USEDEVICEIFSAMEMERGEDATE = true;

	// ---- views, tables and records (issue 4)

	/**
	 * The tiled dash strip's height kept to num/den of the screen's short side, so the map keeps
	 * the rest in either orientation. An unknown screen size (0) leaves the height as it is.
	 */
	public static int restrictTiledDashHeight(int height, int screenWd, int screenHt, int num, int den) {
		int maxHeight = Math.min(screenWd, screenHt) * num / den;
		return (maxHeight > 0 && height > maxHeight) ? maxHeight : height;
	}

	/** The tiled dash column's width, kept like restrictTiledDashHeight. */
	public static int restrictTiledDashWidth(int width, int screenWd, int screenHt, int num, int den) {
		return restrictTiledDashHeight(width, screenWd, screenHt, num, den);
	}

	// ---- main activity (issue 5)
	// dialogs: gSelectedFoldersList, gRemovableStorageList, extFolders, getExternalFolderCount, getExternalFolder, customToast
	// The paths a FileDialog selection (or a multi-file import) hands back to its caller
	public static String[] gSelectedFoldersList = null;
	// Removable storage volumes, found when FileDialog lists the root folder
	public static List<StorageUtils.StorageInfo> gRemovableStorageList = null;
	// The app's folder on each storage volume (getExternalFilesDirs); a null entry ends the list
	public static File[] extFolders = null;

	public static int getExternalFolderCount() {
		int count = 0;
		if (extFolders != null)
			while (count < extFolders.length && extFolders[count] != null) count++;
		return count;
	}

	public static String getExternalFolder(int i) {
		if (i < 0 || i >= getExternalFolderCount())
			return null;
		return extFolders[i].getAbsolutePath();
	}

	public static void customToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	// ---- list screens (issue 7)

	// ---- settings sub-screens (issue 9)

	// ---- navigation, account, remotes, media and setup screens (issue 10)

	// ---- other screens (issue 8)
}
