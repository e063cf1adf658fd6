package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class PathAwayPro extends Activity implements View.OnTouchListener, ExpandableListView.OnGroupClickListener,
ExpandableListView.OnChildClickListener, SharedPreferences.OnSharedPreferenceChangeListener, PWListener {

	public static PathAwayPro mainActivity = null;

	public NativeLib nativeLib;

	private PathAwayDB pathAwayDB = null;
	private boolean needToRestoreDatabase = false;
	private boolean needToRestoreDatabaseFromUSB = false;

	public boolean inSubActivity = false;

	ImageView offlineBanner = null;
	int offlineAdNumber=0;
	int offlineAdUpgradeToEdition = 35;

	private Handler mHandler = new Handler();

	long gMergeDateStamp = 0;
	boolean mCopyAfterMerge = false;

	boolean gFlashDriveIsNewer = false;
	String lastErrorMessage = "";
	String mLastestAppUpdateFileName =  "";


	boolean needToRestoreDatabase() {
		boolean answer = false;
		String thatDBPath = Globals.getBackupFolder();
		int operatorMode = nativeLib.getOperatorMode();
		String dbName = Globals.getDBNameForOperatorMode(operatorMode);
		String backupFileName = thatDBPath + dbName + ".bak";
		File backupFile = new File(backupFileName);

		String internalDBPath = PathAwayDB.getDatabaseFullName();
		File internalDBFile = new File(internalDBPath);
		String operatorModeChar = Globals.getDBExtForOperator(operatorMode);

		if (backupFile.exists()) {
			// if we don't have an internal DB, always restore it from backup
			if (!internalDBFile.exists()){
				answer=true;
				Globals.Log("PathAway", "Database doesn't exist but a backup does. Need to Restore Database from: " + backupFileName + " to: " + internalDBPath );
			} else {

				// We have both a backup and an existing DB - if the backup is newer than the DB, we will restore it from backup

				//next 4 lines used when comparing the date of the db file to the backup file
				long backupModified = backupFile.lastModified();
				long internalDBModified = internalDBFile.lastModified();
				long backupDateStamp = PreferenceManager.getDefaultSharedPreferences(this).getLong("backupDateStamp"+ operatorModeChar , 0);
				if (internalDBModified < backupDateStamp) internalDBModified = backupDateStamp;
				if (backupModified > internalDBModified+5000) {
					answer = true;
					Globals.Log("PathAway", "Backup is newer than existing database. Need to Restore Database from: " + backupFileName + " to: " + internalDBPath );
				}
			}
		}
		return answer;
	}

	boolean needToRestoreDatabaseFromUSB(long usbBackupModified, int operatorMode) {
		boolean answer = false;


		String internalDBPath = PathAwayDB.getDatabaseFullName();
		File internalDBFile = new File(internalDBPath);
		String operatorModeChar = Globals.getDBExtForOperator(operatorMode);

		// if we don't have an internal DB, always restore it from any backup
		if (!internalDBFile.exists()) {
			answer = true;
			gFlashDriveIsNewer = true;
			Globals.Log("PathAway", "Database doesn't exist but a backup on USB (" + getUSBVolumeName() + ") does. Need to Restore Database to: " + internalDBPath);
			Globals.lastShutdown = true;
		} else {

			// We have both a backup and an existing DB - if the backup is newer than the DB, we will restore it from backup

			//next 4 lines used when comparing the date of the db file to the backup file
			long internalDBModified = internalDBFile.lastModified();
			long backupDateStamp = PreferenceManager.getDefaultSharedPreferences(this).getLong("backupUSBDateStamp"+ operatorModeChar , 0);
			if (internalDBModified < backupDateStamp) internalDBModified = backupDateStamp;
			String backupDate = Globals.getPrettyDateTime(usbBackupModified / 1000, false);
			String databaseDate = Globals.getPrettyDateTime(internalDBModified/1000, false);
			if (usbBackupModified > internalDBModified-5000) {
				answer = true;
				Globals.Log("PathAway", "USB Backup (" + getUSBVolumeName() + " - " + backupDate + " ) is NEWER than existing database (" + databaseDate + "). Need to Restore from USB Database to" + internalDBPath);
				gFlashDriveIsNewer = true;
			} else {
				Globals.Log("PathAway", "USB Backup (" + getUSBVolumeName() + " - " + backupDate + " ) is OLDER than existing database (" + databaseDate + "). May Need to USE " + Globals.whachamacallit + " Database" + internalDBPath);
				answer = !Globals.lastShutdown;
			}
		}
		return answer;
	}

	int bgMergeFile(String operatorName, String fileName, boolean toInternalDB, boolean saveDatabase) {
		int returnCode;

		returnCode =  mergeData(fileName,operatorName, "0",gMergeDateStamp, toInternalDB, saveDatabase);

		if (returnCode==0){
			Globals.Log("PathAway", "Merged Data from " + fileName + " - " + operatorName + " Successful\n" + pathAwayDB.mergeReportString);
			setProgress(100);

		} else {
			lastErrorMessage = lastErrorMessage + "Failed merging Data file from " + operatorName + " - " + fileName + "\n";
		}

		return returnCode;

	}

	void mergeFiles(String[] fileNames) {
		final String[]  fileList = fileNames;
		final String operatorName = nativeLib.getOperatorName();

		pathAwayDB.startMergeSessionDateStamp(getApplicationContext());

		// create and show the progress
		
		try {
			PathAwayApp.createProgressDialog(this, "Merge Database",  "Merging " +fileList[0]);
			PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Toast.makeText(getBaseContext(), "Merge Database cancelled.",Toast.LENGTH_LONG).show();
					dialog.dismiss();
					PathAwayApp.finishProgress();
				}
			});
			PathAwayApp.progressDialog.show();
			PathAwayApp.progressDialog.setMax(100);

		} catch (Exception e) {
			Globals.LogException("PathAway", "Error Downloading Data: ", e);
			PathAwayApp.finishProgress();
			return;
		}
		new Thread() {
			public void run() {
				String errMsg="";
				int errCode = 0;
				int fileCount = 0;
				String strMergeReport = "";
				for (int ii=0;ii<fileList.length;ii++) {
					Globals.Log("PathAway","Merge File start: " +fileList[ii]);

						int returnCode = bgMergeFile(operatorName, fileList[ii], true, true);
						if (returnCode == 0) {
							fileCount++;
							strMergeReport = strMergeReport + "\n" + pathAwayDB.mergeReportString;
						} else {
							errMsg = lastErrorMessage;
							errCode = returnCode;
						}
				}
				if (fileCount>0) errCode=0;
					final int result=errCode;
				final int fc = fileCount;
				final String mergeReport = strMergeReport;
				final String finalErrMsg = errMsg;
				runOnUiThread(new Runnable() {
					public void run() {
						final PathAwayApp app = (PathAwayApp) getApplicationContext();
						Globals.gDatabaseOperationInProgress=false;

						nativeLib.setDatabaseLock(0);
						PathAwayApp.progressDialog.setMessage("Reloading Data");
						nativeLib.reloadAllData(true,true);
						PathAwayApp.finishProgress();
						inSubActivity = false;
						pathAwayDB.gUpgradeDatabaseByMergeAll = false;

						if (result == 0) {
							if (fc>1) {
								iMessageBoxOK("PathAway",fc + " databases merged. " +  mergeReport);
							} else {
								iMessageBoxOK("PathAway","Merge completed. \n" +  mergeReport);
							}

						} else {
							iMessageBoxOK("PathAway","Merge Failed. " + finalErrMsg);
						}
					}
				});

			}
		}.start();

	}

	void mergeAllFilesInFolder(String path) {
		lastErrorMessage="";

		if (nativeLib.getOperatorMode() < 3) return;

		String dbName=PathAwayDB.getDatabaseName();
		String operatorName=nativeLib.getOperatorName();
		int pos = path.lastIndexOf("/");
		if (pos>0) {
			operatorName = path.substring(pos+1);
		}
		nativeLib.getSuperMode();
		Globals.isMasterOperatorName(operatorName);

		final String finalOperatorName=operatorName;

		// create and show the progress
		PathAwayApp.progressDialog = new ProgressDialog(this);
		PathAwayApp.progressDialog.setMessage("Merging folder");
		PathAwayApp.progressDialog.setIndeterminate(false);
		PathAwayApp.progressDialog.setCancelable(false);
		PathAwayApp.progressDialog.setCanceledOnTouchOutside(false);

		PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		PathAwayApp.progressDialog.setProgress(0);
		PathAwayApp.progressDialog.setMax(100);
		PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				inSubActivity=true;

				PathAwayApp app = (PathAwayApp) getApplicationContext();
				dialog.dismiss();
			}
		});
		inSubActivity=true;
		PathAwayApp.progressDialog.show();
		Globals.gDatabaseOperationInProgress=true;
		nativeLib.setDatabaseLock(1);

		pathAwayDB.startMergeSessionDateStamp(getApplicationContext());


		new Thread() {
			public void run() {

				File[] files = new File(path + "/").listFiles();

				if (files != null) {
					// sort the list
					Arrays.sort(files, new Comparator<File>() {
						public int compare(File f1, File f2) {
							String s1 = f1.getName();
							String s2 = f2.getName();
							return String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
						}

					});

					int i=0;
					int mergeCount=0;
					if (files != null) {

						gMergeDateStamp = pathAwayDB.startMergeSessionDateStamp(PathAwayPro.this);
						int listLen=files.length;
						for (File ft : files) {
							Globals.LogD("PathAway","Merge: " + ft.getName() + " canRead:" + ft.canRead() + " isDir: " + ft.isDirectory());
							if (ft.canRead() && !ft.isDirectory()) {

								String thisfile = ft.getName();
								String ext = Globals.getFileExt(thisfile);
								if (thisfile.startsWith(dbName) && ".db;.bak;.bak1;.bak2;.bak3;.bak4;.bak5".contains(ext)) {
									long lastModified = ft.lastModified();
									long fileLength = ft.length();

									PathAwayApp.setProgressMessage("Merging: " + thisfile);
									int returnCode = bgMergeFile(finalOperatorName, ft.getAbsolutePath(), true, true);
									i++; //for progress
									PathAwayApp.setProgress(i * 100 / listLen);
									if (returnCode == 0) {
										mergeCount++;
									}
								}
							}
						}
					}
					final int finalMergeCount =mergeCount;
					final int finalCount = i;
					runOnUiThread(new Runnable() {
						public void run() {
							PathAwayApp app = (PathAwayApp) getApplicationContext();
							Globals.gDatabaseOperationInProgress=false;
							nativeLib.setDatabaseLock(0);
							nativeLib.reloadAllData(true,true);

							PathAwayApp.finishProgress();
							inSubActivity = false;

							String msgString = "Merge completed. " + finalMergeCount + " of " + finalCount + " merged.\n" + lastErrorMessage;
							iMessageBoxOK("PathAway",msgString);
						}
					});
				}
			}
		}.start();


	}


	private void iMergeFolder() {
		mCopyAfterMerge=false;
		Intent mcIntent = new Intent(this.getBaseContext(), FileDialog.class);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
		String thisDefaultPath;
		if (Globals.edition == 17) {
			String companyID = sharedPreferences.getString("companyID", null);
			if (!Config.gCompanyID.equals(companyID)) {
				Globals.getMassDir();
			}
		}
		thisDefaultPath = sharedPreferences.getString("mergeFolder", iGetDocumentsFolder());
		String[] fList;
		fList = new String[1];
		fList[0] = thisDefaultPath;
		mcIntent.putExtra("START_PATH", thisDefaultPath);
		mcIntent.putExtra("START_FILE", "");

		mcIntent.putExtra("FOLDER_LIST", fList);
		mcIntent.putExtra("FOLDER_MAXCOUNT", 1);

		//can user select directories or not
		mcIntent.putExtra("SELECTION_MODE", 2);
		mcIntent.putExtra("MULTI_SELECT", false);
		mcIntent.putExtra("MUST_BE_WRITABLE", false);

		startActivityForResult(mcIntent, 56);
	}

	private void iMergeFile() {
		mCopyAfterMerge=false;
		Intent mcIntent = new Intent(this.getBaseContext(), FileDialog.class);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
		String thisDefaultPath;
		if ((Globals.edition == 17)) {
			String companyID = sharedPreferences.getString("companyID", null);
			if (!Config.gCompanyID.equals(companyID)) {
				Globals.getMassDir();
			}
		}
		thisDefaultPath = sharedPreferences.getString("mergeFolder",iGetDocumentsFolder());
		mcIntent.putExtra("START_PATH", thisDefaultPath);

		//can user select directories or not
		mcIntent.putExtra("SELECTION_MODE", 1);
		mcIntent.putExtra("MULTI_SELECT", true);
		mcIntent.putExtra("MUST_BE_WRITABLE", false);

		startActivityForResult(mcIntent, 57);
	}

	public void doInstallApp(String fileName) {
		try {
			if (getPackageManager().canRequestPackageInstalls()) {
				Intent intent1 = new Intent(Intent.ACTION_INSTALL_PACKAGE);
				File file = new File(fileName);
				Uri apkURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);

				intent1.setDataAndType(apkURI, "application/vnd.android.package-archive");
				intent1.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivityForResult(intent1, 76);
				saveLastShutdownState();
				System.exit(0);

			} else {
				Intent intent2 = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getApplicationContext().getPackageName()));
				startActivityForResult(intent2, 75);
			}
		}catch (Exception e) {
			Globals.LogException("PathAway","Update Error",e);
			iMessageBoxOK("Install App","Failed to run Install package.\nTry installing via the \"Download\" folder in Files App");
		}

	}

	public void installApp(String fileName, boolean autoInstall) {
		String shortName;
		mLastestAppUpdateFileName = fileName;
		File sourceFile = new File(fileName);
		shortName = sourceFile.getName();
		new AlertDialog.Builder(this).setTitle("Install App Update")
					.setMessage(shortName + " has been downloaded to your Downloads folder.\n"+
						"Do you want to install the new update now?")
					.setPositiveButton("Install",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						doInstallApp(fileName);
					}})
				.setNegativeButton("Cancel",null).create().show();
	}

	public void updateApp() {
		PathAwayApp app = (PathAwayApp) getApplicationContext();

		int localVersion = getCurrentAppVersion();
		int versionServer = app.getLatestUpdateVersion(mainActivity);

			String appLink,installName;
			String downloadFolder =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+"/";
			installName = Globals.mBaseEdition + "Install.apk";
			File tmpFile = new File(installName);
			boolean workExists = tmpFile.exists();

			if (Globals.mBaseEdition.equals("Crawfisher")) {
				appLink = "https://updates.example/appsAndroidCrawfisher/" + Globals.mBaseEdition + versionServer;
			} else if (Globals.mBaseEdition.equals("PathAwayFree")) {
				appLink = "https://updates.example/appsAndroidPW5Trial/dist/" + Globals.mBaseEdition;
			} else if (Globals.mBaseEdition.equals("PathAwayLE")) {
				appLink = "https://updates.example/appsAndroidPW5LE/dist/" + Globals.mBaseEdition;
			} else if (Globals.mBaseEdition.equals("PathAwayExp")) {
				appLink = "https://updates.example/appsAndroidPW5Exp/dist/" + Globals.mBaseEdition;
			} else if (Globals.mBaseEdition.equals("PathAwayPro")) {
				appLink = "https://updates.example/appsAndroidPW5Pro/dist/" + Globals.mBaseEdition;
			} else
				return;
			appLink += ".apk";

		PathAwayApp.createProgressDialog(this,  "Download App Update",  "Downloading App Update");
		PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				PathAwayApp.finishProgress();
			}
		});
		PathAwayApp.progressDialog.show();
		HttpGetToFile liveCommThread2 = new HttpGetToFile(this, handler, appLink, downloadFolder + installName);
		liveCommThread2.setarg(320);
		liveCommThread2.start();

	}


	private int ShuttingDownAlert(String title, String message) {
		int retValue = 0;

		// Show the message as a toast and log it
		Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
		Globals.Log("PathAway", message);
		return retValue;
	}


	private void displayNotLicensed() {
		mHandler.post(new Runnable() {
			public void run() { 
				ShuttingDownAlert("PathAway",
						getResources().getString(R.string.pw59notlicensedalert));
			}
		});
	}

	void stopAds(){
		Globals.showAds = false;

		if (!Config.gAppHasAds) return;
		if (offlineBanner != null) {
			offlineBanner.setVisibility(View.GONE);
		}

	}

	private void setOfflineImage(int offlineAdNumber) {  // shows the offline banner for the given ad number
		int offlineRes = R.drawable.adbannerupgradetopro; // upgrade to pro
		int addMod = 10; // ad numbers wrap around at this value
		int adNumber = offlineAdNumber;

		if (Globals.edition==25) {
			if (adNumber>=addMod)adNumber = 0;

			if (adNumber>=4) {
				offlineRes = R.drawable.adbannerupgradetopro; // upgrade to pro
				offlineAdUpgradeToEdition = 35;
	        } else {
	        	offlineRes = R.drawable.adbannerbuy;
			}
		}else if (Globals.edition != 35) {
			if (adNumber>=addMod)adNumber = 0;

			if (adNumber>=6) {
				offlineRes = R.drawable.adbannerupgradetopro; // upgrade to pro
				offlineAdUpgradeToEdition = 35;
			}else if (adNumber>=4) {
				offlineRes = R.drawable.adbannerupgradetoexpress; // upgrade to express
				offlineAdUpgradeToEdition = 25;
			}else {
				offlineRes = R.drawable.adbannerbuyle; // buy lite edition
			}
		}else {
			adNumber = 0;
			offlineRes = R.drawable.adbannerbuy;
		}

		this.offlineAdNumber = adNumber;
		String imagePath = getCacheDir().getAbsolutePath() + "/" + Globals.getAdFilename(adNumber);
		File fimagePath = new File(imagePath);
		Bitmap bmImg;
		try {
			if (fimagePath.exists()){
				bmImg = BitmapFactory.decodeFile(fimagePath.getAbsolutePath());
				offlineBanner.setImageBitmap(bmImg);
			}else{
				offlineBanner.setImageResource(offlineRes);
			}
		} catch (OutOfMemoryError e){
			Globals.LogOutOfMemoryError("PathAway", "Error ReadTextFile", e);
			Log.e("PathAway", "Out of memory error - offlineBanner");
		} catch (Exception e){
			Globals.LogException("PathAway", "Error ReadTextFile", e);
		}
	}

	private void iSavePromoSettings() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putInt("2dayTimesShown", Globals.g2dayTimesShown );
		editor.putInt("13dayTimesShown", Globals.g13dayTimesShown );
		editor.putInt("15dayTimesShown", Globals.g15dayTimesShown );

		editor.putInt("PromoAllTimesShown", Globals.gPromoAllTimesShown )  ;

		editor.putInt("EarlyPromoRate", Globals.gEarlyPromoRate );
		editor.putInt("AllPromoRate", Globals.gAllPromoRate );

		editor.commit();
		return;

	}
	public void iGetGeofenceRadius(float defaultRadius, String RBType) {

		final EditText taskEditText = new EditText(this);
		taskEditText.setText(Float.toString(defaultRadius));
		new AlertDialog.Builder(this).setTitle("Anchor Watch")
				.setMessage("Set the Anchor radius area ( " + RBType + ")")
				.setView(taskEditText).setPositiveButton("Start",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						float radFeet = Float.valueOf(String.valueOf(taskEditText.getText()));
						Log.d("PathAway", "iGetGeofenceRadius: " + Float.toString(radFeet));
						nativeLib.startGeofenceParam(radFeet);
						dialog.dismiss();
					}
				}).setNegativeButton("Cancel", null).create().show();

	}

}
