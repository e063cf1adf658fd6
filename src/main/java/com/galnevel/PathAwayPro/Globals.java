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

	// ---- remote users and flash drives (issue 4)

	// ---- views, tables and records (issue 4)

	// ---- main activity (issue 5)

	// ---- list screens (issue 7)
	// Folders picked in FileDialog (or its stand-ins) for the screen that opened it
	public static String[] gSelectedFoldersList = null;
	// Point record ids a picker hands back when more than one point was chosen
	public static int[] gTempRecordIDList = null;
	// True when the app reads and writes shared storage by path; false on Android 10+ with scoped storage
	public static boolean gAppNeedsAllFilesAccess = false;
	// The cloud upload/download feature of the lists
	public static boolean featurePWCloud = false;
	// The signed-in cloud user
	public static String mLoginUserID = "";

	// Last export choices, kept in the preferences under the keys the main activity uses
	public static String gExportFolder = "";
	public static String gExportFmt = null;
	public static String gExportDest = "file";
	public static boolean gExportZipAllFiles = false;
	public static android.net.Uri gExportFolderUri = null;

	public static String iGetUserID() {
		return mLoginUserID;
	}

	/** The name this device files its cloud uploads under. */
	public static String getDeviceName() {
		return android.os.Build.MODEL;
	}

	/** The folder documents are read from and exported to by default, without the trailing separator. */
	public static String getDocumentsFolder() {
		return getMassDirNBS();
	}

	/** The folder backups are written to, with the trailing separator: the one chosen, else the data folder. */
	public static String backupFolder = null;

	public static String getBackupFolder() {
		return (backupFolder != null) ? backupFolder : getMassDir();
	}

	/** The base name of the database backups; every operator mode shares the one database file. */
	public static String getDBNameForOperatorMode(int operatorMode) {
		return PathAwayDB.getDatabaseNameNoExt();
	}

	/** The name without its folder: "/data/tracks/Hike.pwtrk" gives "Hike.pwtrk". */
	public static String stripPathFromName(String name) {
		if (name == null)
			return "";
		return name.substring(name.lastIndexOf('/') + 1);
	}

	/** The database type id PathAwayDB stores for a list type: tracks and routes share one, told apart by subtype. */
	public static int getTypeIDFromStr(String dbType) {
		if (dbType.equals("track") || dbType.equals("route"))
			return 13360;
		if (dbType.startsWith("point"))
			return 1349471337;
		return 0;
	}

	public static int getSubTypeIDFromStr(String dbType) {
		return dbType.equals("route") ? 1 : 0;
	}

	/** The title of a list of databases of a type. */
	public static int getDatabasePluralTitleFromType(String dbType) {
		if (dbType.equals("map"))
			return R.string.mapsstring;
		if (dbType.equals("route"))
			return R.string.routesstring;
		if (dbType.equals("track"))
			return R.string.tracksstring;
		return R.string.pointdatabasesstring;
	}

	public static void customToast(Context context, String message) {
		android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_LONG).show();
	}

	/** Lets a dialog use the width of the screen. */
	public static void formatDialogWindow(android.view.Window window) {
		if (window != null)
			window.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
	}

	public static void getExportSettings(Context context) {
		android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
		gExportZipAllFiles = prefs.getBoolean("zipAllFiles", false);
		gExportFmt = prefs.getString("exportFormat", null);
		gExportFolder = prefs.getString("exportFolder", getDocumentsFolder());
		gExportDest = prefs.getString("exportDest", "file");
	}

	/** A null dest keeps the saved folder and destination, as for a share. */
	public static void saveExportSettings(Context context, String exportFolder, String exportFormat, boolean zipAllFiles, String dest) {
		android.content.SharedPreferences.Editor editor = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("zipAllFiles", zipAllFiles);
		editor.putString("exportFormat", exportFormat);
		gExportZipAllFiles = zipAllFiles;
		gExportFmt = exportFormat;
		if (dest != null) {
			editor.putString("exportFolder", exportFolder);
			editor.putString("exportDest", dest);
			gExportFolder = exportFolder;
			gExportDest = dest;
		}
		editor.commit();
	}

	/**
	 * Draws a database (or the point at index) into a bitmap the size of the screen and saves it as
	 * mapscreen.png in the data folder, for the info pages.
	 */
	public static void saveMapScreen(String dbName, String dbType, long dbID, long recordID, String pointName, long index) {
		try {
			int wd = (screenWd > 0) ? screenWd : 320;
			int ht = (screenHt > 0) ? screenHt : 240;
			android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(wd, ht, android.graphics.Bitmap.Config.ARGB_8888);
			getNativeLib().drawDBIntoRect(new android.graphics.Canvas(bitmap), wd, ht, dbName, dbType, dbID,
					(pointName != null) ? pointName : Long.toString(recordID), index);
			java.io.FileOutputStream out = new java.io.FileOutputStream(getMassDir() + "mapscreen.png");
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			LogException(Config.TAG, "saveMapScreen: ", e);
		}
	}

	/** The file path of a folder picked through the system's folder picker (a document tree uri). */
	public static String convertUriToFolder(Context context, android.net.Uri treeUri) {
		String docId = android.provider.DocumentsContract.getTreeDocumentId(treeUri);
		int colon = docId.indexOf(':');
		String volume = (colon >= 0) ? docId.substring(0, colon) : docId;
		String path = (colon >= 0) ? docId.substring(colon + 1) : "";
		String root = volume.equals("primary") ? android.os.Environment.getExternalStorageDirectory().getAbsolutePath() : "/storage/" + volume;
		return path.length() > 0 ? root + "/" + path : root;
	}

	/**
	 * Asks for one folder: through FileDialog (the result in gSelectedFoldersList) when useFileDialog
	 * is set, otherwise through the system's folder picker (a tree uri in the result's data).
	 */
	public static void doSelectFolder(android.app.Activity activity, int requestCode, String title, String startFolder, boolean useFileDialog) {
		android.content.Intent intent;
		if (useFileDialog) {
			intent = new android.content.Intent(activity, getClass("FileDialog"));
			intent.putExtra("START_PATH", (startFolder != null) ? startFolder : getMassDirNBS());
			intent.putExtra("SELECTION_MODE", 2);
			intent.putExtra("FOLDER_MAXCOUNT", 1);
			intent.putExtra("MULTI_SELECT", false);
			intent.putExtra("MUST_BE_WRITABLE", true);
		} else {
			intent = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE);
		}
		intent.putExtra(android.content.Intent.EXTRA_TITLE, title);
		activity.startActivityForResult(intent, requestCode);
	}

	/** Copies a file of the app into a folder picked through the system's folder picker; null when it fails. */
	public static android.net.Uri copyPrivateFileToUriFolder(Context context, String filePath, android.net.Uri folderUri) {
		if (folderUri == null)
			return null;
		java.io.File file = new java.io.File(filePath);
		androidx.documentfile.provider.DocumentFile folder = androidx.documentfile.provider.DocumentFile.fromTreeUri(context, folderUri);
		androidx.documentfile.provider.DocumentFile copy = (folder != null) ? folder.createFile("application/octet-stream", file.getName()) : null;
		if (copy == null)
			return null;
		try {
			java.io.InputStream in = new java.io.FileInputStream(file);
			java.io.OutputStream out = context.getContentResolver().openOutputStream(copy.getUri());
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();
			out.close();
			return copy.getUri();
		} catch (Exception e) {
			LogException(Config.TAG, "copyPrivateFileToUriFolder " + filePath + ": ", e);
			return null;
		}
	}

	/**
	 * Exports the given points of a database (pointName names the file of a single point) in the
	 * format to the folder, then shares the file when dest is "share"; reports the outcome.
	 */
	public static void doExportDataFile(Context context, android.os.Handler handler, String folder, String format, long dbID, String name,
			String fullName, String dbType, boolean zipAllFiles, String dest, int[] recordIDs, String pointName) {
		NativeLib nativeLib = getNativeLib();
		String title = context.getString(R.string.pw55exportstring);
		// Shares, and exports under scoped storage, are written to the cache first
		boolean viaCache = dest.equals("share") || dest.equals("upload") || (!gAppNeedsAllFilesAccess && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q);
		String exportDir = viaCache ? context.getCacheDir().getAbsolutePath() : folder;
		int count = (recordIDs != null) ? recordIDs.length : 0;
		int err = nativeLib.exportToDataFile(dbType, dbID, fullName, exportDir + "/" + ((pointName != null) ? pointName : name),
				format, zipAllFiles, recordIDs, count, count > 0, false);
		if (err != 0) {
			if (nativeLib.isMessageWaiting())
				messageBoxOK(context, nativeLib.getMessageTitle(), nativeLib.getMessageText());
			else
				messageBoxOK(context, title, context.getString(R.string.errorstring));
			nativeLib.clearMessage();
			return;
		}
		java.io.File exported = new java.io.File(nativeLib.getLastExportDestName());
		if (dest.equals("share")) {
			android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".provider", exported);
			android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
			send.putExtra(android.content.Intent.EXTRA_STREAM, uri);
			send.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
			send.setType((zipAllFiles || format.equals("kmz")) ? "application/zip" : "text/plain");
			context.startActivity(android.content.Intent.createChooser(send, context.getString(R.string.sharedatatostring) + ".."));
		} else if (viaCache && copyPrivateFileToUriFolder(context, exported.getPath(), gExportFolderUri) == null) {
			messageBoxOK(context, title, context.getString(R.string.errorstring));
		} else {
			messageBoxOK(context, title, context.getString(R.string.completedstring));
		}
	}

	// ---- other screens (issue 8)
}
