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

	// ---- HTTP helpers (issue 4)

	// ---- remote users and flash drives (issue 4)

	// ---- views, tables and records (issue 4)

	// ---- main activity (issue 5)

	// ---- list screens (issue 7)

	// ---- other screens (issue 8)
}
