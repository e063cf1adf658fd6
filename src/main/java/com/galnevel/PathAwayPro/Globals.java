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
			return Class.forName(Globals.class.getPackage().getName() + "." + screenClassName(name));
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

	/** Class names of the screens that callers ask for by another name. */
	static String screenClassName(String name) {
		return name.equals("EditPoint") ? "EditPointTest" : name;
	}

	// Registration type from the engine ("market", "free", "regkey..."), and whether a key is required
	public static String regtype = "";
	public static boolean REGKEYREQUIRED = false;

	// Features of this edition, and the mobility service's opt-in state
	public static boolean featureWeather = false;
	public static boolean featurePWCloud = false;
	public static boolean gFenronorFeatures = false;
	public static boolean gFenronorEnabled = false;
	public static boolean gPermissionsPrefsEnableFenronor = false;

	// Storage: all-files access, the documents folder, the web-map cache folder picked through the system
	public static boolean gAppNeedsAllFilesAccess = false;
	public static String documentsFolder = "";
	public static android.net.Uri gWebMapsCacheFolderUri = null;

	public static int mPositionMarkerSize = 0;

	// Set when the map snapshot of an open info page changed
	public static boolean refreshPreview = false;

	// Weather subscription prices shown on the upgrade pages
	public static String mPWWEAPREMONPrice = "";
	public static String mPWWEAPREANNPrice = "";

	// 2 while the app starts, 0 once its data is loaded
	private static int appLoading = 2;

	public static int getAppLoading() {
		return appLoading;
	}

	public static void setAppLoading(int state) {
		appLoading = state;
	}

	/** The edition's name as the user reads it. */
	public static String getEditionStr(Context context) {
		return mEdition.length() > 0 ? mEdition : context.getString(R.string.app_name);
	}

	/** The web page that sells the app. */
	public static String getPurchaseURL(Context context) {
		return "https://www.app-vendor.example/purchase.php?edition=" + mEdition + "&lang=" + Locale.getDefault().getLanguage();
	}

	/** The web page that upgrades to newEdition: the registered key's upgrade, or a new purchase when regKey is null. */
	public static String getUpgradeURL(Context context, String regKey, int newEdition) {
		String url = "https://www.app-vendor.example/upgrade.php?edition=" + mEdition + "&to=" + newEdition
				+ "&lang=" + Locale.getDefault().getLanguage();
		if (regKey != null) url += "&regkey=" + android.net.Uri.encode(regKey);
		return url;
	}

	/** The extension for a MIME type ("gpx" for application/gpx+xml), or null. */
	public static String getExtensionFromMimeType(String mimeType) {
		return mimeType == null ? null : android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
	}

	/** The name the content provider shows for uri, or null. */
	public static String getURIDisplayName(Context context, android.net.Uri uri) {
		return getURIDisplayName(context.getContentResolver(), uri);
	}

	private static String getURIDisplayName(android.content.ContentResolver resolver, android.net.Uri uri) {
		try (android.database.Cursor cursor = resolver.query(uri, new String[] { android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
		} catch (Exception e) {
			LogException(Config.TAG, "getURIDisplayName: ", e);
		}
		return null;
	}

	public static void dumpFileMetaData(Context context, android.net.Uri uri) {
		LogD(Config.TAG, "URI: " + uri + " name: " + getURIDisplayName(context, uri) + " type: " + context.getContentResolver().getType(uri));
	}

	/** Copies a picked document into the app's private cache folder; the copy, or null when it fails. */
	public static java.io.File copyUriToPrivateFolder(android.content.ContentResolver resolver, android.net.Uri uri) {
		String name = getURIDisplayName(resolver, uri);
		if (name == null) name = uri.getLastPathSegment();
		java.io.File file = new java.io.File(System.getProperty("java.io.tmpdir"), new java.io.File(name).getName());
		try (java.io.InputStream in = resolver.openInputStream(uri); java.io.OutputStream out = new java.io.FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			return file;
		} catch (Exception e) {
			LogException(Config.TAG, "copyUriToPrivateFolder " + uri + ": ", e);
			return null;
		}
	}

	/** The app's file selector (FileDialog) for files in folder; the picks come back in gSelectedFoldersList. */
	public static void openFileSelector(android.app.Activity activity, int requestCode, String folder, String name, boolean multiSelect) {
		android.content.Intent intent = new android.content.Intent(activity, getClass("FileDialog"));
		intent.putExtra("START_PATH", folder);
		if (name != null) intent.putExtra("START_FILE", name);
		intent.putExtra("SELECTION_MODE", 1);
		intent.putExtra("MULTI_SELECT", multiSelect);
		activity.startActivityForResult(intent, requestCode);
	}

	/** The system's document picker; the picks come back as the result's data or clip data. */
	public static void openFileSelectorURI(android.app.Activity activity, int requestCode, String mimeType, boolean multiSelect) {
		android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
		intent.setType(mimeType == null ? "*/*" : mimeType);
		intent.putExtra(android.content.Intent.EXTRA_ALLOW_MULTIPLE, multiSelect);
		activity.startActivityForResult(intent, requestCode);
	}

	/** Picks a folder: with the app's FileDialog when useFileDialog (the result in gSelectedFoldersList), else the system's tree picker. */
	public static void doSelectFolder(android.app.Activity activity, int requestCode, String title, String startFolder, boolean useFileDialog) {
		android.content.Intent intent;
		if (useFileDialog) {
			intent = new android.content.Intent(activity, getClass("FileDialog"));
			intent.putExtra("START_PATH", startFolder != null ? startFolder : getMassDirNBS());
			intent.putExtra("SELECTION_MODE", 2);
			intent.putExtra("MULTI_SELECT", false);
			intent.putExtra("MUST_BE_WRITABLE", true);
		} else {
			intent = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE);
			intent.putExtra(android.content.Intent.EXTRA_TITLE, title);
		}
		activity.startActivityForResult(intent, requestCode);
	}

	/** The file system folder of a picked document tree ("primary:Maps" is the shared storage's Maps folder), or the uri's path. */
	public static String convertUriToFolder(Context context, android.net.Uri uri) {
		if (!android.provider.DocumentsContract.isTreeUri(uri)) return uri.getPath();
		String docID = android.provider.DocumentsContract.getTreeDocumentId(uri);
		if (android.provider.DocumentsContract.isDocumentUri(context, uri)) docID = android.provider.DocumentsContract.getDocumentId(uri);
		String[] parts = docID.split(":", 2);
		String root = parts[0].equals("primary") ? android.os.Environment.getExternalStorageDirectory().getPath() : "/storage/" + parts[0];
		return parts.length > 1 && parts[1].length() > 0 ? root + "/" + parts[1] : root;
	}
}
