package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;

//
// PathAway Main Activity
//

public class PathAwayPro extends Activity implements View.OnTouchListener, ExpandableListView.OnGroupClickListener, 
ExpandableListView.OnChildClickListener, SharedPreferences.OnSharedPreferenceChangeListener, PWListener {

	private static float gsMaxSpeedForCompassMPS = 1.2F;

	private LinearLayout topRightToolbarLayout = null;
	private LinearLayout tiledDashLayout = null;		//horizontal
	private LinearLayout tiledDashVerticalLayout = null;		//vertical
	private LinearLayout tiledDashVerticalView = null;
	HorizontalScrollView tiledDashScrollView = null;
	ScrollView tiledDashLandscapeScrollView = null;
	private TiledDashView tiledDashView = null;
	private TiledDashSizerView tiledDashSizerView = null;
	private TiledDashSizerView tiledDashVerticalSizerView = null;
	
	public static PathAwayPro mainActivity = null;
	private PathAwayView mView;
	public NativeLib nativeLib;

	private boolean canRunApp = true;
	private boolean mPathAwayLoginWaiting = false;
	private PathAwayDB pathAwayDB = null;
	
	public boolean showingFullScreenAdDialog = false;
	public boolean gAllDataLoaded = false;		// set when all data has been loaded
	public boolean gAllDataLoading = false;		// set while data is being loaded
	private boolean needToRestoreDatabase = false;
	private boolean needToRestoreDatabaseFromUSB = false;
	private int needToMergeDatabaseFromUSB = 0;
	private boolean needToRestoreDatabaseCancelled = false;
	private boolean needToRestoreDatabaseFromUSBCompleted = false;
	private boolean needToConfirmOperatorNameChange = false;
	private boolean needToRestoreDatabaseFromUSBCancelled = false;
	private boolean needToMigrateDatabase = false;
	private int needToUpgradeDatabase = 0;
	public boolean inSubActivity = false;
	boolean mShowPrivacyDialog = true;
	boolean mShowUpgradeAdDialog = true;

	
	boolean gUIInitialized = false;
	boolean gImportingAFile = false;
	int gCurrentOperatorModeID = 2;
	private Handler  mHandler = new Handler();
	String []gImportFilesList;
	boolean operatorModeButtonInitialized = false;
	boolean gFlashDriveIsNewer = false;
	private Observer mMainObserver;
	private Observer mExternalObserver;

	private void confirmDeleteAllXXTraps(final boolean deleteTrapTracksToo) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Delete All XX Traps");
			builder.setMessage("Are you sure you want to delete all of your XX traps?");
			builder.setPositiveButton(R.string.pw4remindermessageyesbutton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					
					deleteAllXXTraps(deleteTrapTracksToo);
				}
			});
			builder.setNegativeButton(R.string.pw4remindermessagenobutton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.setCancelable(true);		//back key dismisses the dialog
			builder.show();
		} catch (Exception e) {
			Globals.LogException("PathAway", "DELETE XX Failed", e);
		}

	}

	
	private void confirmReplaceDatabase(final Uri uri, final String filePath) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Replace Database");
			builder.setMessage("Do you want to replace your current database with this new one. Your current database will be copied to a backup.");
			builder.setPositiveButton(R.string.pw4remindermessageyesbutton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();

					try {
						File sourceFile;
						// A given file path always wins; a content URI is copied to a private
						// folder only under scoped storage with no path. With both null, new File
						// throws and the failure is only logged.
						if (Globals.gAppNeedsAllFilesAccess || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || filePath != null || uri == null) { 		//!Scope storage
							sourceFile = new File(filePath);
						} else {		//Scope Storage and legit URI
							sourceFile = Globals.copyUriToPrivateFolder(getContentResolver(), uri);
						}
						String name = sourceFile.getName();
						// The trailing slash is needed because the directory and file name are
						// passed separately.
						String sourceDirectory = sourceFile.getParent() + "/";
						
						String targetName = PathAwayDB.getDatabaseName();
						String targetDirectory = Globals.getMassDir();
						
						restoreDatabase(sourceDirectory, name, targetDirectory, targetName, true);
					} catch (Exception e) {
						Globals.LogException("PathAway", "Replace Database Failed", e);
					}
				}
			});
			builder.setNegativeButton(R.string.pw4remindermessagenobutton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.setCancelable(true);		//back key dismisses the dialog
			builder.show();
		} catch (Exception e) {
			Globals.LogException("PathAway", "Replace Database Failed", e);
		}
	}

	private void doImport(String tempPath, final boolean isTraps, final boolean generateAreas) {
		// A null path ends the import and clears the flag so another import can start.
		if (tempPath ==  null) {
			gImportingAFile = false;
			return;
		}
		
		String fileExt = Globals.getFileExt((new File(tempPath)).getName());
		// Database files and their numbered backups replace the database instead of being
		// imported; this is a substring test on the list.
		if (".db;.bak;.bak1;.bak2;.bak3;.bak4;.bak5".contains(fileExt)) {
			confirmReplaceDatabase(null, tempPath);
			return;
		}
		
		// A single file goes through the multiple-file path as a one-element list.
		gImportFilesList = new String[1];		//single file
		gImportFilesList[0] = tempPath;
		doImportMultiple(isTraps, generateAreas, false);
	}

	// Runs on the UI thread once the background data load has finished
	private void finishStartupAfterDataLoaded() {
		PathAwayApp application = (PathAwayApp) getApplicationContext();
		InitializeAds();
		InitializeLayout();
		InitializeUI();
		
		int tiledDashHeight = nativeLib.getTiledDashHeight();
		int tiledDashWidth = nativeLib.getTiledDashWidth();
		if (Globals.gDashSpecialOptions == 1) {
			// Only one dimension is clamped, chosen by the dashboard option.
			int restrictedHeight = Globals.restrictTiledDashHeight(tiledDashHeight, Globals.screenWd, Globals.screenHt, 3, 4);
			nativeLib.setTiledDashHeight(restrictedHeight);
		} else {
			int restrictedWidth = Globals.restrictTiledDashWidth(tiledDashWidth, Globals.screenWd, Globals.screenHt, 3, 4);
			nativeLib.setTiledDashWidth(restrictedWidth);
		}
		
		Globals.gToolbarOptions = nativeLib.getToolbarOptions();
		Globals.gToolBarSize = nativeLib.getToolbarSize();
		iResetToolbar(Globals.gToolbarOptions);
		nativeLib.tempRestoreToolbar();
		setDashboardVisibility(false);
		
		// Dashboard sizes were just changed, so every dashboard view must lay out again.
		tiledDashView.requestLayout();
		tiledDashScrollView.requestLayout();
		tiledDashLayout.requestLayout();
		tiledDashSizerView.requestLayout();
		tiledDashLandscapeScrollView.requestLayout();
		tiledDashVerticalView.requestLayout();
		tiledDashVerticalLayout.requestLayout();
		tiledDashVerticalSizerView.requestLayout();
		
		float useCompassSpeedBelow = nativeLib.getPrefsUseCompassSpeedBelow();
		// A negative preference keeps the previous limit. Example: 2 knots gives 2 × 0.5144 =
		// 1.0288 m/s.
		if (useCompassSpeedBelow >= 0.0F) {
			gsMaxSpeedForCompassMPS = (float) (useCompassSpeedBelow * 0.5144);		//knots to m/s
		}
		Globals.setAppLoading(0);
		
		// Native startup steps are skipped and gUIInitialized stays false on a corrupted database;
		// loading state is already cleared above.
		if (pathAwayDB.dbCorrupted) {
			reportCorrupted(this);
			return;
		}
		
		nativeLib.startApplication3();
		nativeLib.startApplication4();
		nativeLib.startApplication42();
		nativeLib.startApplication43();
		nativeLib.startApplication44();
		nativeLib.startApplication45();
		startCheckAccountState();
		operatorModeChanged();
		
		if (Globals.gHasInteractiveHelp && loadHelpVisibleState()) {
			showInteractiveHelp(-1);
		}
		gUIInitialized = true;
	}
	
	void startBackgroundProcesses() {
		if (Globals.isCrawfisherPRO()) {
			// In this edition GPS starts automatically only in operator modes below 3; other
			// editions always start it.
			if (nativeLib.getOperatorMode() < 3) {
				nativeLib.autoStartGPS();
			}
		} else {
			nativeLib.autoStartGPS();
		}
		
		if (Globals.edition == 35) {
			if (Globals.featureSMSTracking) {
				boolean monitorSMSInbox = false;
				
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
				if (sharedPreferences != null) {
					boolean oldMonitorSMSInbox = sharedPreferences.getBoolean("monitorSMSInbox", false);
					monitorSMSInbox = ((nativeLib.getReceiveTrackingUserOptions() & 1) != 0);
					// The stored preference is rewritten only when it disagrees with bit 0 of the
					// native options.
					if (monitorSMSInbox != oldMonitorSMSInbox)  {
						iSetMonitorSMSInbox(monitorSMSInbox);		//resync
					}
				}
				// With no preferences available, monitoring stays off and no SMS check runs.
				if (monitorSMSInbox) {
					checkIncomingSMS();
				}
			}
		}
	}
	
	public void operatorModeChanged() {
		if (!Globals.isCrawfisherPRO()) {
			return;
		}
		int currentMode = nativeLib.getOperatorMode();
		// Returns only when the mode is unchanged and the button was already found, so the lookup
		// repeats until the toolbar holds the button. The button shows only in mode 3.
		if (currentMode == Config.gOperatorMode && operatorModeButtonInitialized) {
			return;
		}
		Config.gOperatorMode = currentMode;
		try {
			Button button =  (Button)findSubViewById(topRightToolbarLayout, gCurrentOperatorModeID);
			if (button != null) {
				button.setVisibility(currentMode == 3 ? View.VISIBLE: View.GONE);
				operatorModeButtonInitialized = true;
			}
		} catch (Exception e) {
		}
	}
	
	
	
	private void splashSetProgress(final String state, final int percent) {
		// The Thread is never started; runOnUiThread runs it on the UI thread.
		Thread myThread = new Thread() {
			@Override
			public void run() {
				TextView textView = (TextView) findViewById(R.id.text);
				if (textView != null) {
					textView.setText("PathAway" + "\n" + state);
				}
			}		
		};
		mainActivity.runOnUiThread(myThread);		//update the prompting message

	}

	
	private void loadAllData() {
		if (Globals.gDatabaseOperationInProgress) {
			return;
		}
		// The load is posted to the handler after 100 ms instead of running here, and it is
		// skipped while a database operation runs.
		if (!gAllDataLoaded && !gAllDataLoading) {		//already done or in progress
			Message message = new Message();
			message.obj = null;
			message.arg1 = 36;
			handler.sendMessageDelayed(message, 100);
		}
	}
	
	private void startPathAwayDB() {
		PathAwayApp application = (PathAwayApp) getApplicationContext();
		pathAwayDB = application.getPathAwayDB();
		
		// The database is shared through the application object and created only when none is
		// stored there.
		if (pathAwayDB == null) {
			pathAwayDB = new PathAwayDB(dbContext());
		}
		if (pathAwayDB != null) {
			application.setPathAwayDB(pathAwayDB);
			
			getCurrentDeviceDatabaseMergeDate();
			
			//check if we need to upgrade database
			needToUpgradeDatabase = pathAwayDB.dbNeedsUpgrade(dbContext());
			// Positive means an upgrade is pending. Negative means the database is newer than the
			// app: the app is blocked and the count is reset to 0 so it is not taken for a pending
			// upgrade.
			if (needToUpgradeDatabase > 0) {
				Globals.Log("PathAway", "Database needs Upgrade");
			} else if  (needToUpgradeDatabase < 0) {
				Globals.Log("PathAway", "Database is Newer. App Needs Update");
				canRunApp = false;
				// Clearing the count keeps the pending-operation check from treating this as an
				// upgrade.
				needToUpgradeDatabase = 0;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Database is newer");
				builder.setMessage("Database is newer than what the current App version is expecting. Please update the App to the latest version.");
				builder.setPositiveButton("Upgrade App", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						gAllDataLoading = false;
						showMaintenanceDialog();
						dialog.dismiss();
					}
				});
				builder.setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// State is saved before exit because System.exit ends the process without
						// further callbacks.
						saveLastShutdownState();
						System.exit(0);
					}
				});
				builder.setCancelable(true);		//back key dismisses the dialog
				inSubActivity = true;
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				int dbResult = pathAwayDB.initDBTables(dbContext());
				if (dbResult < 0) {
					canRunApp = false;
					Globals.Log("PathAway", "Database failed to open Error: " + pathAwayDB.dbState);
					showFatalMessage(getResources().getText(R.string.pw59dbcouldnotbeloadedstring) + ". " + getResources().getText(R.string.errorstring) + ": " + pathAwayDB.dbState, -1, false);
					// Loading is marked finished so later load requests are not blocked.
					gAllDataLoading = false;
				}
			}
		}
	}

	private void saveSwitchedOverMasterBackup() {
		// Skipped when master backups use a different name. The preference keeps the switch across
		// restarts; the global flag keeps it for this run.
		if (Globals.gDifferentBackupNameForMaster) {
			return;
		}
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("switchedmasterbackup", true);
			editor.commit();
		}
		Globals.gSwitchedOverMasterBackup = true;		//prevents doing this again
	}
	
	// Loads the data on a background thread, then finishes startup on the UI thread
	private void bgLoadAllData(final boolean bgShowProgressBar) {
		// Returns without marking loading, so a later call can still start it.
		if (Globals.gDatabaseOperationInProgress) {
			return;
		}
		gAllDataLoading = true;
		
		PathAwayApp application = (PathAwayApp) getApplicationContext();
		int currentMode = 0;
		if (Globals.isCrawfisherPRO()) {
			currentMode = nativeLib.getOperatorMode();

			int maxOperatorMode = nativeLib.getMaxOperatorMode();
			if (maxOperatorMode <= 1) {
				Globals.showDisabled = false;
			} 
		}
		
		needToMigrateDatabase = needToMigrateOldDatabase();
		if (!needToMigrateDatabase) {
			// Labelled block: "break checkFlashDrive" skips the rest of the flash drive checks but
			// still reaches the database start below; a plain return would skip it.
			checkFlashDrive: {
				if (Globals.isCrawfisherPRO()) {
					if (!needToRestoreDatabaseCancelled) {
						needToRestoreDatabase = needToRestoreDatabase();
					}
					
					if (Globals.gUSBSupport != null && !needToRestoreDatabaseFromUSBCancelled && !needToRestoreDatabaseFromUSBCompleted) {
						String databaseName = Globals.getDBNameForOperatorMode(currentMode);
						
						long flashDriveDateStamp = Globals.gUSBSupport.getDatabaseDateStamp(databaseName);
						// No flash copy under the current name in operator mode 3: the name switch
						// is saved and the name looked up again, so the second stamp may come from
						// a different file. The saved flag stops this from repeating.
						if (flashDriveDateStamp <= 0 && !Globals.gDifferentBackupNameForMaster && !Globals.gSwitchedOverMasterBackup && currentMode == 3) {		//we may have previously backed up to master, not current
							saveSwitchedOverMasterBackup();		//prevent ever seeing a difference in name anymore for masters
							databaseName = Globals.getDBNameForOperatorMode(currentMode);		//update
							flashDriveDateStamp = Globals.gUSBSupport.getDatabaseDateStamp(databaseName);
						}
						long flashDriveDBSize = Globals.gUSBSupport.getDatabaseSize(databaseName);
						// A missing or empty flash copy counts as no copy, whatever its date
						// stamp.
						if (flashDriveDBSize <= 0) {
							flashDriveDateStamp = 0;
						}

						long deviceDBSize = 0;
						long deviceDBDateStamp = 0;
						
						// If the device file is missing or unreadable, its stamp and size stay 0,
						// which disables the merge date comparison below.
						try {
							String databaseFullPath = PathAwayDB.getDatabaseFullName();
							File f = new File(databaseFullPath);
							if (f.exists()) {
								deviceDBDateStamp = f.lastModified();
								deviceDBSize = f.length();
							}
						} catch (Exception e) {
							deviceDBSize = 0;
						}
						
						if (flashDriveDateStamp > 0) {
							long currentDeviceDBMergeDateStamp = getCurrentDeviceDatabaseMergeDate();
							// Merge dates are compared only when both are known and the device
							// database is not empty.
							if (Config.gFlashDriveMergeDateStamp != 0 && currentDeviceDBMergeDateStamp != 0 && deviceDBSize > 0) {

								// When the device copy was merged later than the flash copy, the
								// user is asked, and this method returns without opening the
								// database and with gAllDataLoading still true.
								if (currentDeviceDBMergeDateStamp > Config.gFlashDriveMergeDateStamp) {
									String message = "Flash Drive Merge Date (" + Globals.getPrettyDateTime(Config.gFlashDriveMergeDateStamp, false) + ") is Older than current drive Merge Date (" + Globals.getPrettyDateTime(currentDeviceDBMergeDateStamp, false) + ").It is most likely that there is a problem with the database on the Flash drive. Only use the Flash Drive data if you are certain it is correct.";
									Globals.Log("PathAway", message);
									needToRestoreDatabase = false;
									gFlashDriveIsNewer = false;
									needToRestoreDatabaseFromUSB = false;
									confirmFlashDriveCopyToDevice(Config.gUSBCFVolumeName, false, message, flashDriveDateStamp, flashDriveDBSize, deviceDBDateStamp, deviceDBSize);
									return;
								} else if (Globals.USB_USEDEVICEIFSAMEMERGEDATE) {
									// Only when the option is on: equal merge dates keep the
									// device database and skip the restore logic.
									if (currentDeviceDBMergeDateStamp == Config.gFlashDriveMergeDateStamp) {		//same merge date, use device
										needToRestoreDatabase = false;
										gFlashDriveIsNewer = false;
										needToRestoreDatabaseFromUSB = false;
										break checkFlashDrive;
									}
								}
							
							}
							
							if (flashDriveDateStamp > 0) {		//use flash drive
								// The assignment both stores and tests the restore decision; when
								// true, the device-side restore is dropped so only the flash drive
								// restore is pending.
								if (needToRestoreDatabaseFromUSB = needToRestoreDatabaseFromUSB(flashDriveDateStamp, currentMode)) {
									needToRestoreDatabase = false;
								} else if (Globals.lastShutdown) {
									needToRestoreDatabaseFromUSB = false;
									needToRestoreDatabase = false;
									confirmFlashDriveCopyToDevice(Config.gUSBCFVolumeName, gFlashDriveIsNewer, null, flashDriveDateStamp, flashDriveDBSize, deviceDBDateStamp, deviceDBSize);
									return;
								} else {
									needToRestoreDatabaseFromUSB = false;
									needToRestoreDatabase = false;		
									saveSwitchedOverMasterBackup();		//prevent ever seeing a difference in name anymore for masters
								}
							}
						} else {
							Globals.Log("PathAway", "No Database on Flash Drive. Using Device Database. ");
						}
					} 
				}
			}

			// The database is opened only when no restore or merge is pending, so those operations
			// never run against an open database.
			if (!needToRestoreDatabase && !needToRestoreDatabaseFromUSB && needToMergeDatabaseFromUSB == 0) {
				startPathAwayDB();
			}
		}

		// Any pending migration, upgrade, restore, name change or merge posts a handler message
		// instead of loading data.
		if (needToMigrateDatabase || (needToUpgradeDatabase > 0) || needToRestoreDatabase || needToConfirmOperatorNameChange || needToMergeDatabaseFromUSB != 0 || needToRestoreDatabaseFromUSB) {		//show messages instead
			// do not load current database
			if (!Globals.gDatabaseOperationInProgress) {
				Message message = new Message();
				message.arg1 = 10;
				handler.sendMessageDelayed(message, 100);
			}
		} else {
			
			// The full-screen ad is shown once, only after the privacy dialog and not while a
			// login is pending.
			if (mShowUpgradeAdDialog && !mShowPrivacyDialog && !mPathAwayLoginWaiting) {
				
				mShowUpgradeAdDialog = false;		//only do this once
				showingFullScreenAdDialog = true;
				Message message = new Message();
				message.obj = null;
				message.arg1 = 25;
				handler.sendMessage(message);
			}
			
			//start Observer
			try {
				// A failure to watch the main folder is only logged and loading continues.
				mMainObserver = new Observer(Globals.getMassDirNBS(), 4032);
				mMainObserver.startWatching();
			} catch (Exception e) {
				Globals.LogException("PathAway", "Failed creating MainObserver", e);
			}
			
			int externalCount = Globals.getExternalMediaCount();
			if (externalCount > 0) {
				String directoryName = Globals.getExternalMediaName(0);
				Globals.LogD("PathAway", "SDCardID: " + directoryName);
				
				// Only the first external medium is watched.
				if (directoryName != null) {
					mExternalObserver = new Observer(directoryName  + "/" + Globals.getStorageDir(), 4032);
					mExternalObserver.startWatching();
				}
			}
			
			if (bgShowProgressBar) {
				PathAwayApp.progressDialog = new ProgressDialog(this);
				PathAwayApp.progressDialog.setMessage("Loading Data...");
				PathAwayApp.progressDialog.setIndeterminate(false);
				PathAwayApp.progressDialog.setCancelable(false);
				PathAwayApp.progressDialog.setCanceledOnTouchOutside(false);
				PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				nativeLib.setProgressState(0);
				PathAwayApp.progressDialog.setMax(100);
				// Cancel only sets the native progress state to 1; the dialog is closed elsewhere.
				PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						nativeLib.setProgressState(1);		//cancel
					}
				});
				PathAwayApp.progressDialog.show();
				mHandler.postDelayed(mUpdateTimeTask, 1000);
			} else {
				splashSetProgress("Loading Data...", 0);
			}

			// Prepared and flagged on the calling thread before the worker starts, so code running
			// meanwhile already sees the background state.
			nativeLib.prepareForJNIBackgroundThread();
			Globals.gInJNIBackgroundThread = true;
			
			Thread thread =  new Thread ()
			{
				@Override
				public void run ()
				{
					Globals.gInJNIBackgroundThread = true;
					nativeLib.startJNIBackgroundThread();

					nativeLib.readDataInfo(true);

					// Track data is not read from a corrupted database; the corruption is reported
					// later on the UI thread.
					if (!pathAwayDB.dbCorrupted) {
						if (bgShowProgressBar) {
							PathAwayApp.progressDialog.setMessage("Loading Track Data...");
							PathAwayApp.progressDialog.setProgress(50);					
						} else {
							splashSetProgress("Loading Track Data...", 50);
						}
						nativeLib.readDataTrackInfo(true);
					}
					if (bgShowProgressBar) {
						PathAwayApp.progressDialog.setProgress(100);		//dismiss dialog box done by other thread
					}
					
					// Both flags change before the UI part runs, so loadAllData cannot queue a
					// second load in between.
					gAllDataLoaded = true;
					gAllDataLoading = false;
					nativeLib.stopJNIBackgroundThread();
					// The Thread is never started; it only serves as a Runnable for runOnUiThread.
					// attachMainThread must come before any native call made from the UI thread.
					Thread mainThread = new Thread() {		//back to UI thread
						@Override
						public void run() {
							nativeLib.attachMainThread();
							Globals.gInJNIBackgroundThread = false;
							if (bgShowProgressBar) {
								PathAwayApp.progressDialog.setMessage("Loading App View...");
							} else {
								splashSetProgress("Loading App View...", 80);
							}
							// This can return early on a corrupted database; the progress bar is
							// still closed and the views still redrawn.
							finishStartupAfterDataLoaded();
							if (bgShowProgressBar) {
								closeProgressBar();
							}
							splashSetProgress("", 100);					
							if (mView != null) {
								mView.pwInvalidate();
							}
							tiledDashVerticalSizerView.invalidate();
							tiledDashView.pwInvalidate();
							tiledDashSizerView.invalidate();
						}
					};		
					PathAwayPro.mainActivity.runOnUiThread(mainThread);		//we now have data loaded
				}	
			};
			
			try {
				// The loader runs at maximum priority; if that fails it still starts.
				int threadpriority = thread.getPriority();
				if (threadpriority  < Thread.MAX_PRIORITY) {
					thread.setPriority(Thread.MAX_PRIORITY);
				}
			} catch (Exception e) {
				Globals.LogException("PathAway", "Could not set Thread Priority", e);
			}			
			thread.start();
		}				
	}

}
