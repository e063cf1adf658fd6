package com.galnevel.PathAwayPro;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The application: holds the engine, the open database and the shared progress dialog that
 * long operations report to from any thread.
 */
public class PathAwayApp extends Application {
	public static ProgressDialog progressDialog = null;
	private static boolean progressCancelled = false;
	// The running application, which holds the engine
	private static PathAwayApp instance = null;
	private NativeLib nativeLib = null;
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	private PathAwayDB pathAwayDB = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static NativeLib getNativeLib() {
		if (instance.nativeLib == null) instance.nativeLib = new NativeLib();
		return instance.nativeLib;
	}

	public PathAwayDB getPathAwayDB() {
		return pathAwayDB;
	}

	public void setPathAwayDB(PathAwayDB db) {
		pathAwayDB = db;
	}

	/** A horizontal 0-100 progress dialog; the caller adds its buttons and shows it. */
	public static void createProgressDialog(Context context, String title, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.setOnDismissListener(d -> { if (d == progressDialog) progressCancelled = true; });
		progressCancelled = false;
		progressDialog = dialog;
	}

	public static void setProgress(int progress) {
		final ProgressDialog dialog = progressDialog;
		if (dialog != null) uiHandler.post(() -> dialog.setProgress(progress));
	}

	public static void setProgressMax(int max) {
		final ProgressDialog dialog = progressDialog;
		if (dialog != null) uiHandler.post(() -> dialog.setMax(max));
	}

	public static void setProgressMessage(String message) {
		final ProgressDialog dialog = progressDialog;
		if (dialog != null) uiHandler.post(() -> dialog.setMessage(message));
	}

	public static void setProgressTitle(String title) {
		final ProgressDialog dialog = progressDialog;
		if (dialog != null) uiHandler.post(() -> dialog.setTitle(title));
	}

	/** True once the dialog was closed by its user before finishProgress. */
	public static boolean isProgressCancelled() {
		return progressCancelled;
	}

	public static boolean progressDialogShowing() {
		ProgressDialog dialog = progressDialog;
		return dialog != null && dialog.isShowing();
	}

	public static void finishProgress() {
		final ProgressDialog dialog = progressDialog;
		progressDialog = null;
		if (dialog != null) uiHandler.post(() -> { if (dialog.isShowing()) dialog.dismiss(); });
	}

	// ---- main activity
	// Set when the licence has expired or was refused; cleared when a login or registration grants it
	static boolean invalidLicense = false;
	private static android.app.Activity mainActivity = null;
	private android.graphics.Bitmap mapBitmap = null;
	private android.graphics.Bitmap vectorBitmap = null;

	public boolean isLicenseValid() {
		return !invalidLicense;
	}

	public void setInvalidLicense(boolean invalid) {
		invalidLicense = invalid;
	}

	public void setMainActivity(android.app.Activity activity) {
		mainActivity = activity;
	}

	public PathAwayPro getMainActivity() {
		return (PathAwayPro) mainActivity;
	}

	/** The map can be drawn once the main activity is up and the engine is not busy on its background thread. */
	public boolean canDrawOnScreen() {
		return mainActivity != null && !Globals.gInJNIBackgroundThread;
	}

	// The off-screen map and vector layers, kept here so a new activity instance reuses them
	public android.graphics.Bitmap getMapBitmap() {
		return mapBitmap;
	}

	public android.graphics.Bitmap setMapBitmap(android.graphics.Bitmap bitmap) {
		mapBitmap = bitmap;
		return bitmap;
	}

	public android.graphics.Bitmap getVectorBitmap() {
		return vectorBitmap;
	}

	public android.graphics.Bitmap setVectorBitmap(android.graphics.Bitmap bitmap) {
		vectorBitmap = bitmap;
		return bitmap;
	}

	/** The newest app version the update server reported, as saved by setLatestUpdateVersion. */
	public int getLatestUpdateVersion(Context context) {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(context).getInt("latestUpdateVersion", 0);
	}

	public void setLatestUpdateVersion(Context context, int version) {
		android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("latestUpdateVersion", version).commit();
	}

	/** 1 when a network connection is up, else 0. */
	public int getOnlineState() {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		return (info != null && info.isConnected()) ? 1 : 0;
	}

	/** Reads the battery level (percent) and charging state and hands them to the engine; the level, or -1. */
	public int getBatteryState() {
		android.content.Intent battery = registerReceiver(null, new android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
		if (battery == null)
			return -1;
		int level = battery.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, 100);
		int status = battery.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1);
		boolean charging = status == android.os.BatteryManager.BATTERY_STATUS_CHARGING || status == android.os.BatteryManager.BATTERY_STATUS_FULL;
		int percent = (level >= 0 && scale > 0) ? level * 100 / scale : -1;
		getNativeLib().setBatteryState(percent, charging);
		return percent;
	}
}
