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

	// ---- HTTP helpers
	// The web-map tile download queue (HttpReadInfo records), made by the first request
	public static java.util.ArrayList<HttpReadInfo> mWebMapTileList = null;

	public static boolean isDownloadWebMapsListEmpty() {
		return mWebMapTileList == null || mWebMapTileList.isEmpty();
	}

	// ---- remote users and flash drives
	// The flash drives; set at start in the editions that work from flash drives
	public static USBSupport gUSBSupport = null;
	// At start, a flash drive database merged at the same time as the device's is not restored
	public static boolean USB_USEDEVICEIFSAMEMERGEDATE = true;

	// ---- views, tables and records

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

	// ---- main activity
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
	// Loading state: 2 while starting up (splash), 0 once the data is loaded and the main screen built
	private static int appLoading = 2;

	public static int getAppLoading() {
		return appLoading;
	}

	public static void setAppLoading(int state) {
		appLoading = state;
	}

	// Registration type the engine was built for ("market", "regkey..."), and whether it asks for a key
	public static String regtype = "";
	public static boolean REGKEYREQUIRED = false;
	public static String gBuildEdition = "";

	// Features of the edition; the main activity turns them off for editions without them
	public static boolean featureWeather = false;
	public static boolean featureSMSTracking = false;
	public static boolean VERSIONFEATURE_XTRAVERSE = false;
	public static boolean gHasInteractiveHelp = true;
	public static boolean gHasCalibrateMaps = true;
	public static boolean gHasRouteDesigner = true;
	public static boolean gHasNudgeItems = true;

	// What the user calls the device in messages ("Phone", "Tablet")
	public static String whachamacallit = "Phone";
	public static String gManufacturer = "";
	public static String gDeviceModel = "";

	// True when the app last closed normally (saved as "lastshutdown", false while it runs)
	public static boolean lastShutdown = true;

	// Storage: the public root, the documents folder the data folder lives in, its picked tree uri
	public static String publicRootFolder = "";
	public static String documentsFolder = "";
	public static android.net.Uri documentsUri = null;
	public static boolean gAppNeedsAllFilesAccess = false;
	public static String cacheFileFolder = "";
	public static boolean gRestrictedExtSDCard = false;
	public static android.net.Uri gExportFolderUri = null;
	public static android.net.Uri gWebMapsCacheFolderUri = null;

	// Account login
	public static int mLoginState = -1;		// 0 logged in, 1 refused (bad login or expired licence), -1 not logged in
	public static String mLoginType = "PW";
	public static String mLoginUserID = "";
	public static String mLoginUserName = "";
	public static String mLoginPassword = "";
	public static String mLoginSha1 = "";
	public static String mOfflineLoginPassword = "";
	public static String mOfflineLoginSha1 = "";
	public static int mLoginPrefs = 0;
	public static boolean mRememberPasswordOnLogin = true;
	public static String mLoginReasonID = "";
	public static String mLoginReason = "";
	public static String mLoginReasonDetail = "";
	// The account login screen while it is open
	public static android.app.Activity accountLoginActivity = null;

	// Weather subscription
	public static String mWeatherServiceID = "PW";
	public static String mWeatherSubID = "";
	public static String mWeatherStartDate = "";
	public static String mWeatherExpiryDate = "";
	public static String mPWWEAPREMONPrice = "";
	public static String mPWWEAPREANNPrice = "";

	// Promotions: times each was shown and the discount rates the server offers
	public static int g2dayTimesShown = 0;
	public static int g13dayTimesShown = 0;
	public static int g15dayTimesShown = 0;
	public static int gPromoAllTimesShown = 0;
	public static int gEarlyPromoRate = 0;
	public static int gAllPromoRate = 0;
	public static int TrialExpiredAd_Delay = 3000;		// ms before the trial-expired page shows

	// Play billing
	public static com.android.billingclient.api.BillingClient billingClient = null;
	public static com.android.billingclient.api.BillingClientStateListener billingClientStateListener = null;
	public static java.util.List<com.android.billingclient.api.SkuDetails> mSkuDetailsList = null;

	// Flash drive backups of the master database
	public static boolean gSwitchedOverMasterBackup = false;
	public static boolean gDifferentBackupNameForMaster = false;

	// Mobility detection
	public static boolean gFenronorFeatures = false;
	public static boolean gFenronorEnabled = false;
	public static boolean gFenronorOptInPrompt = false;
	public static boolean gPermissionsPrefsEnableFenronor = false;
	public static boolean requestedBackgroundLocationPermission = false;

	// Toolbars: options and size from the engine; the flags of a tool's toolBarFlags
	public static int gToolbarOptions = 0;
	public static int gToolBarSize = 0;
	public static final int TOOLBAR_LARGE = 1;
	public static final int TOOLICON_SMALL = 1;
	public static final int TOOLICON_LARGE = 2;
	public static final int TOOLICON_EXTRAWIDE = 4;
	public static final int TOOLICON_HIDDEN = 8;
	public static final int TOOLICON_FORTOOLBAR = 16;
	public static int tempShowToolbarTimerCount = 0;

	// Dashboard placement: 1 a strip across the top of the map, 2 a column beside it, 0 none
	public static int gDashSpecialOptions = 0;

	// Map drawing
	public static int nightMode = 0;
	public static int defaultBackgroundColor = 0xFFFFFFFF;
	public static final int TRACKUP_SCREENPIVOT_Y = 100;
	public static int mPositionMarkerSize = 0;

	// The database whose preview image waits for web-map tiles, and the flag that tells ViewHtml to reload it
	public static long mPreviewDBID = 0L;
	public static boolean refreshPreview = false;
	private static String previewName, previewType, previewPointName;
	private static long previewRecordID, previewIndex;


	/** PendingIntent flags: immutable where the platform has the flag. */
	public static int IMMUTABLEINTENT() {
		return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) ? android.app.PendingIntent.FLAG_IMMUTABLE : 0;
	}

	/** Days from today to a "yyyy-MM-dd" date: 0 or more, -2 once it has passed, -1 when it can't be read. */
	public static int getNumDaysLeft(String date) {
		if (date == null || date.length() == 0)
			return -1;
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date expiry = format.parse(date);
			Date today = format.parse(format.format(new Date()));
			long days = Math.round((expiry.getTime() - today.getTime()) / (24.0 * 60 * 60 * 1000));
			return (days < 0) ? -2 : (int) days;
		} catch (java.text.ParseException e) {
			LogException(Config.TAG, "getNumDaysLeft " + date + ": ", e);
			return -1;
		}
	}

	/** True while the licence runs (its expiry date is today or later); an expired licence makes the app's licence invalid. */
	public static boolean checkValidLicense(String expiryDate) {
		boolean valid = getNumDaysLeft(expiryDate) >= 0;
		if (!valid)
			PathAwayApp.invalidLicense = true;
		return valid;
	}

	/** The product id the account server sells an edition under. */
	public static String getPathAwayProductID(int edition) {
		switch (edition) {
			case 17: return "CR7CRAWFISHERAndroid";
			case 20: return "PW5LEAndroid";
			case 25: return "PW5EXPAndroid";
			case 35: return "PW5PROAndroid";
			default: return "PW5Android";
		}
	}

	/** True when a purchased product covers the running edition: the same product or a higher edition of the family. */
	public static boolean isValidRegistration(String productID) {
		if (productID == null)
			return false;
		if (isCrawfisher())
			return productID.equals(getPathAwayProductID(17));
		int purchased = productID.equals("PW5PROAndroid") ? 35 : productID.equals("PW5EXPAndroid") ? 25 : productID.equals("PW5LEAndroid") ? 20 : 0;
		return purchased != 0 && purchased >= edition;
	}

	/** Lower-case hex of the bytes, two digits each. */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			hex.append(String.format(Locale.US, "%02x", b & 0xFF));
		return hex.toString();
	}

	public static String iGetUserID() {
		return mLoginUserID;
	}

	public static String iGetUsername() {
		return mLoginUserName;
	}

	/** A time in seconds as the engine writes it into files: "yyyy-MM-dd HH:mm:ss", UTC or local. */
	public static String getFormattedDateTime(int timeSecs, boolean isUTC) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		if (isUTC) format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return format.format(new Date(timeSecs * 1000L));
	}

	/** The local time zone's offset from UTC now, in minutes. */
	public static int getTimeZoneOffsetMinutes() {
		return java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
	}

	/** The page of the interactive help, under assets/manual/. */
	public static String getHelpFilename() {
		return isCrawfisher() ? "crawfisherhelp.html" : "help.html";
	}

	/** The cached banner image of an ad number. */
	public static String getAdFilename(int adNumber) {
		return "pwad" + adNumber + ".png";
	}

	/** A dialog across most of the screen, in its middle. */
	public static void setCenteredDialogWidth(android.app.Dialog dialog) {
		android.view.Window window = dialog.getWindow();
		if (window == null)
			return;
		window.setLayout((int) (Math.min(screenWd, screenHt) * 0.9f), android.view.WindowManager.LayoutParams.WRAP_CONTENT);
		window.setGravity(android.view.Gravity.CENTER);
	}

	/** A dialog at the right side of the screen, leaving the map on the left in view. */
	public static void setRightJustifiedDialogWidth(android.app.Dialog dialog) {
		android.view.Window window = dialog.getWindow();
		if (window == null)
			return;
		int width = (screenWd > screenHt) ? screenWd / 2 : (int) (screenWd * 0.9f);
		window.setLayout(width, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
		window.setGravity(android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL);
	}



	// Backups per operator mode: the master (3 and up) keeps its own backup once switched over
	/** The backups' own folder in the data folder, apart from the live database; made when missing. */
	public static String getBackupFolder() {
		String folder = getMassDir() + "Backups/";
		new File(folder).mkdirs();
		return folder;
	}

	public static String getDBExtForOperator(int operatorMode) {
		return (operatorMode >= 3) ? "M" : "";
	}

	/** The database file name a mode backs up under, e.g. "PathAwayAndroid.db" or "PathAwayAndroidM.db". */
	public static String getDBNameForOperatorMode(int operatorMode) {
		String name = PathAwayDB.getDatabaseNameNoExt();
		if (operatorMode >= 3 && (gDifferentBackupNameForMaster || gSwitchedOverMasterBackup))
			name += getDBExtForOperator(operatorMode);
		return name + ".db";
	}

	public static boolean isMasterOperatorName(String operatorName) {
		return operatorName != null && operatorName.trim().toUpperCase(Locale.US).startsWith("MASTER");
	}

	// Folders
	public static String getPictureFolder() {
		return android.os.Environment.DIRECTORY_PICTURES + java.io.File.separator + getStorageDir();
	}



	/** Removable volumes (the ones after the device's own), by their root folder. */
	public static int getExternalMediaCount() {
		return Math.max(getExternalFolderCount() - 1, 0);
	}

	public static String getExternalMediaName(int index) {
		String folder = getExternalFolder(index + 1);
		if (folder == null)
			return null;
		int appPart = folder.indexOf("/Android/");
		return (appPart > 0) ? folder.substring(0, appPart) : folder;
	}

	public static String getSecondExternalMediaName() {
		String name = getExternalMediaName(0);
		return (name == null) ? "" : name;
	}

	/** The extension of a file name with its dot, lower case (".gpx"), or "" without one. */
	public static String getFileExt(String name) {
		int dot = (name == null) ? -1 : name.lastIndexOf('.');
		return (dot < 0) ? "" : name.substring(dot).toLowerCase(Locale.US);
	}

	/** Restores the web-maps cache folder picked through the system's folder picker. */
	public static void readWebMapsUri(Context context) {
		String uri = context.getSharedPreferences("PWWebMapsSettings", Context.MODE_PRIVATE).getString("WebMapsCacheFolder", "");
		gWebMapsCacheFolderUri = (uri.length() > 0) ? android.net.Uri.parse(uri) : null;
	}

	// Pickers: the app's FileDialog works on paths, the system pickers on uris
	/** Picks files to open through the system picker (uris in the result). */
	public static void openFileSelectorURI(android.app.Activity activity, int requestCode, String mimeType, boolean multiSelect) {
		android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
		intent.setType(mimeType != null ? mimeType : "*/*");
		intent.putExtra(android.content.Intent.EXTRA_ALLOW_MULTIPLE, multiSelect);
		activity.startActivityForResult(intent, requestCode);
	}

	/** Picks files to open through FileDialog (paths in gSelectedFoldersList). */
	public static void openFileSelector(android.app.Activity activity, int requestCode, String startFolder, String fileName, boolean multiSelect) {
		android.content.Intent intent = new android.content.Intent(activity, getClass("FileDialog"));
		intent.putExtra("START_PATH", (startFolder != null) ? startFolder : getMassDirNBS());
		if (fileName != null)
			intent.putExtra("START_FILE", fileName);
		intent.putExtra("SELECTION_MODE", 1);
		intent.putExtra("MULTI_SELECT", multiSelect);
		activity.startActivityForResult(intent, requestCode);
	}

	/** Picks a folder: through FileDialog (paths) when useFileDialog is set, else the system's folder picker (a tree uri). */
	public static void doSelectFolder(android.app.Activity activity, int requestCode, String title, String startFolder, boolean useFileDialog) {
		android.content.Intent intent;
		if (useFileDialog) {
			intent = new android.content.Intent(activity, getClass("FileDialog"));
			intent.putExtra("START_PATH", (startFolder != null) ? startFolder : getMassDirNBS());
			intent.putExtra("SELECTION_MODE", 2);
			intent.putExtra("MULTI_SELECT", false);
			intent.putExtra("MUST_BE_WRITABLE", true);
		} else {
			intent = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE);
			intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
					| android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		}
		intent.putExtra(android.content.Intent.EXTRA_TITLE, title);
		activity.startActivityForResult(intent, requestCode);
	}

	/** Keeps the access to a folder picked through the system's folder picker, as the export folder. */
	public static void getUriInfo(Context context, android.net.Uri treeUri) {
		if (treeUri == null)
			return;
		try {
			context.getContentResolver().takePersistableUriPermission(treeUri,
					android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} catch (Exception e) {
			LogException(Config.TAG, "getUriInfo " + treeUri + ": ", e);
		}
		gExportFolderUri = treeUri;
	}

	/** The file path of a folder picked through the system's folder picker ("primary:Maps" is <root>/Maps). */
	public static String convertUriToFolder(Context context, android.net.Uri treeUri) {
		try {
			context.getContentResolver().takePersistableUriPermission(treeUri,
					android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} catch (Exception e) {
			LogD(Config.TAG, "convertUriToFolder: no persistable permission for " + treeUri);
		}
		String docId = android.provider.DocumentsContract.getTreeDocumentId(treeUri);
		int colon = docId.indexOf(':');
		String volume = (colon >= 0) ? docId.substring(0, colon) : docId;
		String path = (colon >= 0) ? docId.substring(colon + 1) : "";
		String root = volume.equals("primary") ? android.os.Environment.getExternalStorageDirectory().getAbsolutePath() : "/storage/" + volume;
		return (path.length() > 0) ? root + "/" + path : root;
	}

	/** Copies a file of the app into a folder picked through the system's folder picker; the new file's uri, or null. */
	public static android.net.Uri copyPrivateFileToUriFolder(Context context, String filePath, android.net.Uri folderUri) {
		if (folderUri == null)
			return null;
		java.io.File file = new java.io.File(filePath);
		androidx.documentfile.provider.DocumentFile folder = androidx.documentfile.provider.DocumentFile.fromTreeUri(context, folderUri);
		androidx.documentfile.provider.DocumentFile copy = (folder != null) ? folder.createFile("application/octet-stream", file.getName()) : null;
		if (copy == null)
			return null;
		try (java.io.InputStream in = new java.io.FileInputStream(file);
				java.io.OutputStream out = context.getContentResolver().openOutputStream(copy.getUri())) {
			copyStream(in, out);
			return copy.getUri();
		} catch (java.io.IOException e) {
			LogException(Config.TAG, "copyPrivateFileToUriFolder " + filePath + ": ", e);
			return null;
		}
	}

	/** Copies a picked document into the app's cache folder, under its own name. */
	public static java.io.File copyUriToPrivateFolder(android.content.ContentResolver resolver, android.net.Uri uri) {
		return copyUriToFolder(resolver, uri, cacheFileFolder);
	}

	/** Copies a picked document into a folder under its display name; null when it fails. */
	public static java.io.File copyUriToFolder(android.content.ContentResolver resolver, android.net.Uri uri, String folder) {
		String name = getURIDisplayName(resolver, uri);
		if (name == null)
			name = uri.getLastPathSegment();
		name = name.substring(name.lastIndexOf('/') + 1);
		java.io.File file = new java.io.File(folder, name);
		try (java.io.InputStream in = resolver.openInputStream(uri); java.io.OutputStream out = new java.io.FileOutputStream(file)) {
			copyStream(in, out);
			return file;
		} catch (Exception e) {
			LogException(Config.TAG, "copyUriToFolder " + uri + ": ", e);
			return null;
		}
	}

	private static void copyStream(java.io.InputStream in, java.io.OutputStream out) throws java.io.IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
	}

	/** The file path behind a file or media uri; the uri's own path when the provider has none. */
	public static String getRealPathFromURI(Context context, android.net.Uri uri) {
		if (uri == null)
			return null;
		if (android.content.ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			try (android.database.Cursor cursor = context.getContentResolver().query(uri, new String[] { android.provider.MediaStore.MediaColumns.DATA }, null, null, null)) {
				if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
					return cursor.getString(0);
			} catch (Exception e) {
				LogD(Config.TAG, "getRealPathFromURI: no path for " + uri);
			}
		}
		return uri.getPath();
	}

	/** The mime type of a uri: the provider's, else the one its extension stands for. */
	public static String getFileMimeType(Context context, android.net.Uri uri) {
		String type = null;
		if (android.content.ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
			type = context.getContentResolver().getType(uri);
		if (type == null) {
			String ext = getFileExt(uri.getLastPathSegment());
			if (ext.length() > 1)
				type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1));
		}
		return type;
	}

	public static boolean isVideo(Context context, android.net.Uri uri) {
		String type = getFileMimeType(context, uri);
		return type != null && type.startsWith("video/");
	}

	// Previews of a database for the info pages
	/**
	 * Draws a database (or one of its points) and saves the picture where the engine names it;
	 * remembered so genPreview can draw it again once missing web-map tiles have arrived.
	 */
	public static void saveMapScreen(String name, String dbType, long dbID, long recordID, String pointName, long index) {
		previewName = name;
		previewType = dbType;
		previewRecordID = recordID;
		previewPointName = pointName;
		previewIndex = index;
		mPreviewDBID = dbID;
		genPreview();
	}

	public static void genPreview() {
		try {
			int wd = (int) (320 * gScreenDensity);
			int ht = (int) (240 * gScreenDensity);
			android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(wd, ht, android.graphics.Bitmap.Config.ARGB_8888);
			String fileName = getNativeLib().drawDBIntoRect(new android.graphics.Canvas(bitmap), wd, ht, previewName, previewType, mPreviewDBID,
					(previewPointName != null) ? previewPointName : Long.toString(previewRecordID), previewIndex);
			if (fileName == null || fileName.length() == 0)
				return;
			java.io.File file = fileName.startsWith("/") ? new java.io.File(fileName) : new java.io.File(cacheFileFolder, fileName);
			try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
				bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
			}
		} catch (Exception e) {
			LogException(Config.TAG, "genPreview: ", e);
		}
	}

	// Account and store pages. The account server's address is a setting ("serverURL"), the
	// placeholder host by default.
	private static String getServerURL(Context context) {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("serverURL", "https://tracksoft.example");
	}

	private static String encode(String value) {
		try {
			return java.net.URLEncoder.encode((value == null) ? "" : value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return "";
		}
	}

	public static String getPathAwayLoginUrl(Context context) {
		return getServerURL(context) + "/account/login";
	}

	/** The form fields every account request starts with; the caller adds "&op=...". */
	public static String getPathAwayLoginParam(Context context, String userName, String passwordSha1) {
		return "mobile=1&username=" + encode(userName) + "&sha1=" + encode(passwordSha1) + "&app=" + encode(mEdition);
	}

	public static String getNewPathAwayAccountURL(Context context) {
		return getServerURL(context) + "/account/newaccount";
	}

	public static String getPathAwayForgotPasswordURL(Context context) {
		return getServerURL(context) + "/account/resetpassword";
	}

	public static String getWeatherSubscribeURL(Context context) {
		return getServerURL(context) + "/account/weathersubscribe";
	}

	public static String getWeatherSubscribeParam(Context context, String loginType, String userName, String passwordSha1, String subID) {
		return getPathAwayLoginParam(context, userName, passwordSha1) + "&loginType=" + encode(loginType) + "&subID=" + encode(subID);
	}

	public static String getWeatherUnsubscribeURL(Context context) {
		return getServerURL(context) + "/account/weatherunsubscribe";
	}

	public static String getWeatherSubscriptionStateUrl(Context context) {
		return getServerURL(context) + "/account/weatherstate?" + getPathAwayLoginParam(context, mLoginUserName, mLoginSha1);
	}

	/** The download page of the edition. */
	public static String getPathAwayInstallUrl(Context context) {
		if (mBaseEdition.equals("PathAwayExp"))
			return "https://vendor.example/dlpw5expandroid/";
		if (mBaseEdition.equals("PathAwayPro"))
			return "https://vendor.example/dlpw5proandroid/";
		if (isCrawfisher())
			return "https://vendor.example/crawfisher/";
		return "https://product-site.example/";
	}

	public static String getNewsletterURL(Context context) {
		return "https://product-site.example/newsletter?app=" + encode(mEdition);
	}

	public static String getTutorialsURL(Context context) {
		return "https://product-site.example/tutorials?app=" + encode(mEdition);
	}

	/** The store page to rate the app on: the market's for market builds, else the product site's. */
	public static String getRatingURL(Context context, String baseEdition, String currentEdition) {
		if (regtype.equals("market"))
			return "market://details?id=" + context.getPackageName();
		return "https://product-site.example/rate?base=" + encode(baseEdition) + "&edition=" + encode(currentEdition);
	}

	/** The vendor's upgrade page for the registered key (or none) to a sub-edition; the caller adds "&...". */
	public static String getUpgradeURL(Context context, String regKey, int subEdition) {
		return "https://www.app-vendor.example/upgrade?product=" + getPathAwayProductID(edition) + "&edition=" + subEdition
				+ ((regKey != null) ? "&key=" + encode(regKey) : "") + "&uid=" + encode(Util.getUID(context));
	}

	public static String getPurchaseURL(Context context) {
		return "https://www.app-vendor.example/purchase?product=" + getPathAwayProductID(edition) + "&uid=" + encode(Util.getUID(context));
	}

	/** The account login screen; its result (request 36) carries "result" and the credentials. */
	public static android.content.Intent getPathAwayLoginDialogIntent(Context context, String loginType, String serviceType, String reasonID,
			String reason, String reasonDetail, boolean startingUp) {
		android.content.Intent intent = new android.content.Intent(context, getClass("AccountLoginDialog"));
		intent.putExtra("loginType", loginType);
		intent.putExtra("serviceType", serviceType);
		intent.putExtra("loginReasonID", reasonID);
		intent.putExtra("loginReason", reason);
		intent.putExtra("loginReasonDetail", reasonDetail);
		intent.putExtra("username", mLoginUserName);
		intent.putExtra("loginState", mLoginState);
		intent.putExtra("rememberPassword", mRememberPasswordOnLogin);
		intent.putExtra("startingUp", startingUp);
		return intent;
	}

	/** The weather subscription screen; it answers like the login screen (request 36). */
	public static android.content.Intent getWeatherSubscriptionDialogIntent(Context context, boolean trialOK) {
		android.content.Intent intent = new android.content.Intent(context, getClass("WeatherSubscriptionDialog"));
		intent.putExtra("trialOK", trialOK);
		intent.putExtra("loginType", mLoginType);
		intent.putExtra("username", mLoginUserName);
		intent.putExtra("loginState", mLoginState);
		intent.putExtra("weatherServiceID", mWeatherServiceID);
		intent.putExtra("weatherSubID", mWeatherSubID);
		intent.putExtra("weatherExpiryDate", mWeatherExpiryDate);
		intent.putExtra("monthlyPrice", mPWWEAPREMONPrice);
		intent.putExtra("annualPrice", mPWWEAPREANNPrice);
		return intent;
	}


	// Point record ids a picker hands back when more than one point was chosen
	public static int[] gTempRecordIDList = null;
	// The cloud upload/download feature of the lists
	public static boolean featurePWCloud = false;

	// Last export choices, kept in the preferences under the keys the main activity uses
	public static String gExportFolder = "";
	public static String gExportFmt = null;
	public static String gExportDest = "file";
	public static boolean gExportZipAllFiles = false;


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



	/** The name without its folder: "/data/tracks/Hike.pwtrk" gives "Hike.pwtrk". */
	public static String stripPathFromName(String name) {
		if (name == null)
			return "";
		return name.substring(name.lastIndexOf('/') + 1);
	}

	/** The database type id PathAwayDB stores for a list type: tracks and routes share one, told apart by subtype. */
	public static int getTypeIDFromStr(String dbType) {
		if (dbType.equals("track") || dbType.equals("route"))
			return PathAwayDB.UserTrackDBType;
		if (dbType.startsWith("point"))
			return PathAwayDB.POIListDBType;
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
	 * Exports the given points of a database (pointName names the file of a single point) in the
	 * format to the folder, then shares the file when dest is "share" or uploads it when dest is
	 * "upload"; reports the outcome.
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
		} else if (dest.equals("upload")) {
			// posted as ViewTracks posts its uploads; the reply (257) reaches the handler
			HttpPostToString poster = new HttpPostToString(handler, "https://files.example/gpstracker/uploadfile.php", "", 0);
			poster.setarg(257);
			poster.setFileName(exported.getPath());
			poster.setFileType((zipAllFiles || format.equals("kmz")) ? "application/zip" : "text/plain");
			poster.setFileTitle(exported.getName());
			poster.setUserID(iGetUserID());
			poster.setDataType(dbType);
			poster.setShareUserID("2");
			poster.start();
		} else if (viaCache && copyPrivateFileToUriFolder(context, exported.getPath(), gExportFolderUri) == null) {
			messageBoxOK(context, title, context.getString(R.string.errorstring));
		} else {
			messageBoxOK(context, title, context.getString(R.string.completedstring));
		}
	}

	// The account server's file store: database, backup and diagnostics uploads and database downloads
	public static String getUploadFileURL(Context context) {
		return getServerURL(context) + "/account/uploadfile";
	}

	public static String getDownloadFileURL(Context context) {
		return getServerURL(context) + "/account/downloadfile";
	}

	// ---- other screens

	/** Class names of the screens that callers ask for by another name. */
	static String screenClassName(String name) {
		return name.equals("EditPoint") ? "EditPointTest" : name;
	}










	/** The edition's name as the user reads it. */
	public static String getEditionStr(Context context) {
		return mEdition.length() > 0 ? mEdition : context.getString(R.string.app_name);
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





}
