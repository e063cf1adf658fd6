package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PathAwayPro extends Activity implements View.OnTouchListener, ExpandableListView.OnGroupClickListener, 
		ExpandableListView.OnChildClickListener, SharedPreferences.OnSharedPreferenceChangeListener, PWListener {

	private PathAwayDB pathAwayDB = null;

    public static PathAwayPro mainActivity = null;

    /**
     * Last touch position, replayed to native code as a touch end after a file change.
     */
    private float mX;
    private float mY;

    public boolean gStopped = false;
    public boolean gPaused = false;
    
	public boolean showingPurchaseDialog = false;

    private static long freeMemory = 0;
    
    public NativeLib nativeLib;
    
    private boolean needToBackupBeforeExit = false;
    private int needToUpgradeDatabase = 0;
    
    public boolean inSubActivity = false;
    
    private int mLoginChecked = 0;

    /**
     * A value of 1 means another backup phase follows the current one. It is reset to 0 when a
     * backup completes.
     */
    int gBackupPhase = 0;
    boolean gIsManualBackup = false;

    private void showPromo(int promotionDays, int numDaysInstalled) {

    	if (promotionDays == 99) {
    		Log.d("PathAway", "Promo All");
    	}
    	else if (promotionDays == 2) {
    		Log.d("PathAway", "Promo 2 day");
    	}
    	// daysLeft is the offer length minus days already installed. For example, a 2-day offer
    	// after 1 day installed gives 1 day left, and the message then says "1 day" without an
    	// "s".
    	double now = this.iGetCurrentTime()/1000; 

    	int daysLeft = promotionDays - numDaysInstalled;
    	String expirationDateStr = iGetLocaleFormattedDate((int)nativeLib.getDateFromNumDays(now, daysLeft));

    	String title = "";
    	// Setup the message    	
    	String msg = "";
    	if (promotionDays == 99) {
    		// The sale-for-all notice is shown at most once, because the counter is saved right
    		// after it is raised. It is also skipped for edition 35 when already registered.
    		if (Globals.gPromoAllTimesShown > 0) {
    			return;
    		}
        	if (nativeLib.isRegistered()) {
        		if (Globals.edition == 35) {
        			//Already Registered at highest level
        			return;
        		}
        	}
        	title = "All PathAway Products on Sale";
        	msg = String.format("Great News!\nFor a limited time ALL PathAway products and In-App purchases are now on sale at %d%% off.\n%s", 
						Globals.gAllPromoRate, "See Details for more info and to upgrade.");
        	Globals.gPromoAllTimesShown++;
    
    		iSavePromoSettings();
    	}
    	else {	//2 day promo
    		if (promotionDays != 2) return;
    		if (daysLeft < 0) return;
        	title = "2 Day Upgrade Promo";
        	if (nativeLib.isRegistered()) {
        		String editionStr = null;
        		if (Globals.edition == 20) {
        			editionStr = "Express or PRO Edition";
        		}
        		else if (Globals.edition == 25) {
        			editionStr = "PRO Edition";
        		}
        		else if (nativeLib.isRegistered() || Globals.edition != 35) {
        			//No upgrade offered for this edition
        			return;
        		}
            	// The first showing uses the welcome text and later showings use the reminder text
            	// with the days remaining.
            	msg = Globals.g2dayTimesShown < 1
						? String.format("Welcome to PathAway!\nAs an incentive, we are offering you a %d%% discount if you upgrade to %s within the next 2 days by %s.\n%s", 
								Globals.gEarlyPromoRate, editionStr, (expirationDateStr), "See Details for more info and to upgrade.")
						: String.format("We hope you are enjoying using PathAway.\nPlease note your %d%% discount offer to upgrade to %s expires in only %d day%s on %s.\n%s", 
								Globals.gEarlyPromoRate, editionStr, (daysLeft), ((daysLeft > 1)?"s":""), (expirationDateStr), "See Details for more info and to upgrade.");
            	Globals.g2dayTimesShown++;
        	}
        	else {
    	    	msg = Globals.g2dayTimesShown < 1
    					? String.format("Welcome to PathAway!\nAs an incentive, we are offering you a %d%% discount if you purchase within the next 2 days by %s.\n%s", 
    							Globals.gEarlyPromoRate, (expirationDateStr), "See Details for more info and to upgrade.")
    					: String.format("We hope you are enjoying using PathAway.\nPlease note your %d%% discount offer to purchase expires in only %d day%s on %s.\n%s", 
    							Globals.gEarlyPromoRate, (daysLeft), ((daysLeft > 1)?"s":""), (expirationDateStr), "See Details for more info and to upgrade.");
            	Globals.g2dayTimesShown++;
        	}
    		// The counters are saved before the dialog is shown, so a showing counts even if the
    		// user never presses a button.
    		iSavePromoSettings();
    	}
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
       
        // Set the alert dialog title
        builder.setTitle(title);
        	
        // Display the message
        builder.setMessage(msg);
        
        // Set the Details button callback method and text
        builder.setPositiveButton(R.string.pw42detailsstring, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	inSubActivity = false;
                dialog.dismiss();

                // Unregistered market installs get the full-screen upgrade screen and other
                // installs get the purchase dialog. Registered users get an upgrade matched to
                // their edition.
                if (!nativeLib.isRegistered()) {
                	if (Globals.regtype.equals("market")) {
        	        	showFullScreenAdDialog("UPGRADE_TO_LE");
                	}
                	else {
	                	showingPurchaseDialog = true;
	                	showPurchaseDialog(0, 0);
                	}
                }
                else {
                	if (Globals.edition == 35) {
                		processUpgradeRequest("UPGRADE_TO_PRO");
                	}
                	else
                	{
            	        String descr = "UPGRADE_TO_PRO";
            	        if (Globals.edition == 20) descr = "UPGRADE_TO_EXP";
    	                showFullScreenAdDialog(descr);
                	}

                }
            }
        });
 
        // Set the Cancel button callback method and text
        builder.setNegativeButton(R.string.cancelstring, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	inSubActivity = false;
            	dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        // While this is true, the account-check thread skips its checks. Both buttons clear it
        // again.
        inSubActivity = true;
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void processDaysUsedPromotion(int daysInstalled) {
		// A sale for all products takes precedence over the early offer. The early offer needs a
		// nonzero rate and an install age of 0 to 2 days.
		if (Globals.gAllPromoRate != 0) {
			showPromo(99, daysInstalled);
		}
		else if (daysInstalled >= 0 && daysInstalled <= 2 && Globals.gEarlyPromoRate != 0) {
			showPromo(2, daysInstalled);
		}
		
		Globals.regtype.equals("market");
    }
    private void startCheckAccountState() {
    	Thread checkAccountThread = new Thread() {
    		@Override
    		public void run() {
    			boolean forever = true;
    			while (forever) {
    				try {
    			    	// Bit 0x1 marks login done, 0x2 the version check, 0x4 the app-status and
    			    	// promotion check, and 0x8 the XTraverse account check. Each pass handles
    			    	// only the lowest unset bit, so the steps run in that order. While 0x1 is
    			    	// unset the loop retries every 10 seconds, and it drops to 60-second
    			    	// sleeps once all four bits are set.
    			    	if (Globals.gInJNIBackgroundThread || Globals.gDatabaseOperationInProgress) {
    			    		//Wait while a background or database operation runs
    			    		continue;
    			    	}
		    			
		    			if ((mLoginChecked & 0x1) != 0) {
		    				Thread.sleep(10000);
		    			}
		    			else {
			    			if (Globals.isCrawfisherPRO()) {
			    				//Automatically logged in if CrawfisherPRO
			    				mLoginChecked |= 0x1;
			    			}
		    		    	else if (Globals.mLoginState == 0) {
		    		    		startPathAwayLoginSha1(getBaseContext());
		    		    	}
		    		    	else if (gStopped || gPaused || inSubActivity) {
		    		    		//Can't Check account state right now
		
		    		    	}
		    		    	else {
		    		    		//Logged in
		    			    	mLoginChecked |= 0x1;
		    		    	}

		    				Thread.sleep(10000);
		    				continue;
		    			}
		    			
		    			if (inSubActivity) continue;
		    			
		    			if ((mLoginChecked & 0x2) == 0) {
		    				// First check the version
		    				issueHTTPGetLatestVersion();
		    				mLoginChecked |= 0x2;
		    			}
		    			else if ((mLoginChecked & 0x4) == 0) {
		    				// Check the app status if we haven't already
		    		    	if (gStopped || gPaused || inSubActivity) {
		    		    		//Can't Check account state right now
		    		    		
		    		    	}
		    		    	else {
			    				// The bit is set before the promotion is posted, so the promotion
			    				// check runs at most once per thread even if showing the dialog
			    				// fails.
			    				mLoginChecked |= 0x4;
			    				if (!nativeLib.isExpired()) {
					    			Thread checkAccountRun = new Thread() {
					    				public void run() {
							    	    	int numDaysInstalled = nativeLib.getDaysUsed();    	
							    			processDaysUsedPromotion(numDaysInstalled);
					    				}
					    			};
					
					    			// The Thread object is only used as a Runnable here.
					    			// runOnUiThread runs its run() on the UI thread and never
					    			// starts a new thread, so the dialog in showPromo is built on
					    			// the UI thread.
					    			PathAwayPro.mainActivity.runOnUiThread(checkAccountRun);
			    				}
		    				}
		    			}
		    			else if ((mLoginChecked & 0x8) == 0) {
		    				// Check the xtraverse account state
		    				if (Globals.VERSIONFEATURE_XTRAVERSE)
		    				{
			    		    	if (gStopped || gPaused || inSubActivity) {
			    		    		//Can't Check account state right now
			    		    		
			    		    	}
			    		    	else {
		    					String accountName = nativeLib.getXTraverseAccountName();
		    					String passwd = nativeLib.getXTraversePassword();
		    					if (accountName.length() > 0 && passwd.length() > 0) {
		        	    			Thread checkAccountRun = new Thread() {
		        	    				public void run() {
		        	    					nativeLib.validateXTraverseAccount();
		        	    					nativeLib.clearMessage();
		        	    					mLoginChecked |= 0x8;
		        	    				}
		        	    			};
		        	    			PathAwayPro.mainActivity.runOnUiThread(checkAccountRun);
		    					}
		    					else {
		    						mLoginChecked |= 0x8;
		    					}
			    		    	}
		    				}
		    				else 
		    				{
		    					mLoginChecked |= 0x8;
		    				}
		    			}
		    			else if ((mLoginChecked & 0xf) != 0xf) {
		    				Thread.sleep(60000);
		    			}
		    			else {
		    				Thread.sleep(60000);
		    			}

    				}
    				catch (Exception e) {
    				}
    			}
    		}
    	};
    	checkAccountThread.start();
    	    	
    }
    
 	public float iGetBatteryLevel() {
 	    // Passing a null receiver only reads the last sticky battery broadcast; no receiver stays
 	    // registered.
 	    Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
 	    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
 	    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

 	    // Level or scale missing from the broadcast
 	    if(level == -1 || scale == -1) {
 	        // If the level or scale is missing, this reports a full battery rather than an error
 	        // value.
 	        return 100;
 	    }

 	    // The result is a percentage from 0 to 100. For example, a level of 45 on a scale of 50
 	    // gives 90.0.
 	    return ((float)level / (float)scale) * 100.0f; 
 	}
    
 	public void notifyFileChange(String folder, String path, String event) {
 		final String folder2 = folder;
 		final String path2 = path;
 		final String event2 = event;

		Thread notifyThread = new Thread() {
			@Override
			public void run() {
				NativeLib nativeLib = Globals.getNativeLib();
				
				nativeLib.notifyFileChange(folder2, path2, event2);
				// This uses the last touch position recorded in mX and mY.
				nativeLib.nativeTouchEnd(1, (int)mX, (int)mY, true);
			}
		};
		runOnUiThread(notifyThread);
 	}
	
	 public long getFreeMemorySize() {
	    long memSize;

	    try {
	        memSize = Runtime.getRuntime().freeMemory();
	        freeMemory = memSize;
	    } catch (Exception e) {
	    	Globals.LogException("PathAway", "Error Get Free Memory", e);
	    }
	    // If reading fails, this returns the last value that was read successfully, or 0 if no
	    // read has succeeded yet.
	    return freeMemory;
	 }

 	void saveBackupUSBDateStamp(int result, int operMode) {
 		if (result != 0) {
 			return;
 		}
 		long currentTime = (long)iGetCurrentTime();
 		long DBFileDateStamp = 0;

		String dbOperatorName = Globals.getDBNameForOperatorMode(operMode);
		DBFileDateStamp = Globals.gUSBSupport.getDatabaseDateStamp(dbOperatorName);
		if (DBFileDateStamp == 0) {
			// When the USB copy has no date stamp, the value stored is 1530000 time units before
			// now rather than 0.
			DBFileDateStamp = currentTime - 1530000L;
		}
		String fileSuffix = Globals.getDBExtForOperator(operMode);
		
    	SharedPreferences prefMan = PreferenceManager.getDefaultSharedPreferences(this);
    	String fileName = "backupUSBDateStamp" + fileSuffix;
    	SharedPreferences.Editor editor = prefMan.edit();
    	editor.putLong(fileName, DBFileDateStamp);
    	editor.commit();
 	}
 	
 	void saveBackupDateStamp(int result, int operMode) {
 		if (result != 0) {
 			return;
 		}
 		iGetCurrentTime();
 		long DBFileDateStamp = 0;
		String fileSuffix = Globals.getDBExtForOperator(operMode);
		String dbExt = Globals.getDBNameForOperatorMode(operMode);
		String backupDatabaseName = Globals.getBackupFolder() + dbExt + ".bak";
		File backupDBFile = new File(backupDatabaseName);
		if (backupDBFile.exists())
		{// File or directory exists
			// If the backup file is absent the stamp stays 0. Nothing is stored at all when result
			// is nonzero.
			DBFileDateStamp = backupDBFile.lastModified();

		}
				
    	SharedPreferences prefMan = PreferenceManager.getDefaultSharedPreferences(this);
    	String fileName = "backupDateStamp" + fileSuffix;
    	SharedPreferences.Editor editor = prefMan.edit();
    	editor.putLong(fileName, DBFileDateStamp);
    	editor.commit();
 		
 	}
	@Override
	public void databaseDoubleBackupCompleted(final int result, final String msg) {
		if (pathAwayDB != null) {
			pathAwayDB.setDBLockedState(0);
		}

		
		Thread backupThread = new Thread() {
			@Override
			public void run() {
		    	Globals.gDatabaseOperationInProgress = false;
                nativeLib.setDatabaseLock(0);
                int operMode = nativeLib.getOperatorMode();
				// Cleared here so that a completed double backup does not trigger another backup
				// on exit.
				needToBackupBeforeExit = false;
				// A result of -2 counts as success for the reminder date stamp only. The success
				// path below still requires exactly 0.
				saveBackupDateStamp(result == -2?0:result, operMode);
				String message = "";
				if (result == 0) {
					nativeLib.backupCompleted(0, false);
					message = "Backup Completed Successfully";
				}
				else {
					message = "Backup Failed. Error: " + result + "\n" + (msg == null?"":msg);
		            Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
				}
				Globals.Log("PathAway",  message);
			}
		};
		PathAwayPro.mainActivity.runOnUiThread(backupThread);
		
	}

	@Override
	public void databaseBackupCompleted(final int result) {
		if (pathAwayDB != null) {
			pathAwayDB.setDBLockedState(0);
		}

		
		Thread backupThread = new Thread() {
			@Override
			public void run() {
				// Like the other completion callbacks, this body runs on the UI thread through
				// runOnUiThread, so it is safe to show Toasts from it.
				String message = "";
				int operMode = nativeLib.getOperatorMode();
		    	Globals.gDatabaseOperationInProgress = false;
                nativeLib.setDatabaseLock(0);
				if (result == 0) {
					message = "Backup to " + Globals.whachamacallit + " Completed Successfully";
					Globals.Log("PathAway",  message);
					if (Globals.DEBUG) {
			            Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
					}
					// Phase 1 hands off to backupNextPhase and returns before gBackupPhase is
					// reset and backupCompleted is called. Those are left to the callback for the
					// final phase.
					if (gBackupPhase > 0) {
						if (gBackupPhase == 1) {
							backupNextPhase();
							return;
						}
					}
					if (result == 0) {
						//Set datestamp for Backup Reminder
						saveBackupDateStamp(result, operMode);
						message = "Backup to SDCard Completed Successfully";
						if (Globals.DEBUG || gIsManualBackup) {
				            Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
						}
					}
					else {
						message = "Backup Failed. Error: " + result;
			            Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
					}

					Globals.Log("PathAway",  message);
				}
				gBackupPhase = 0;
				nativeLib.backupCompleted(result, true);
			}
		};
		PathAwayPro.mainActivity.runOnUiThread(backupThread);
		
	}

	@Override
	public void databaseRestoreCompleted(final int result) {
		if (pathAwayDB != null) {
			pathAwayDB.setDBLockedState(0);
		}

		
		Thread backupThread = new Thread() {
			@Override
			public void run() {
				String message = "";
				if (result == 0) {
					needToUpgradeDatabase = 0;
					message = "Restore Database Completed Successfully. Reloading Data";
				}
				else if (result == -18) {
					message = "Restore Database Failed. Could not read database.";
				}
				else {
					message = "Restore Database Failed. Error: " + result;
				}
				 Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
				Globals.Log("PathAway",  message);
				PathAwayApp app = (PathAwayApp)getApplicationContext();
            	Globals.gDatabaseOperationInProgress = false;
             if (pathAwayDB != null) {
	 			pathAwayDB.setDBLockedState(0);
	 		}
                nativeLib.setDatabaseLock(0);
                // An app-loading state of 2 means the restore happened during startup, so startup
                // is finished instead of reloading data into a running session.
                if (Globals.getAppLoading() == 2) {
                	PathAwayApp.finishProgress();
                	finishStartup3();
                    nativeLib.backupCompleted(0, false);
                }
                else
                {
                    if (PathAwayApp.progressDialog != null) {
                        PathAwayApp.progressDialog.setMessage("Reloading all Data");
                    }
                    nativeLib.reloadAllData(true, true);
                    
                    nativeLib.backupCompleted(0, true);
                    PathAwayApp.finishProgress();
                }
			}
		};
		PathAwayPro.mainActivity.runOnUiThread(backupThread);
		
	}

	int uploadFile(String fileNamePath, String filename, String dataType) {
		try {
    	    new File(fileNamePath);
        	HttpPostToString hPS = new HttpPostToString(handler, "https://tracksoft.example/account/uploadfile", "app=" + Globals.mEdition,0);
            hPS.setarg(257);
        	hPS.setFileName(fileNamePath);
        	// Database and history backups are sent as binary and everything else as plain text.
        	// In doUpload, the file extension doubles as the data type.
        	if (dataType.equals("db") || dataType.equals("histbak")) {
            	hPS.setFileType("application/octet-stream");
        	}
        	else {
            	hPS.setFileType("text/plain");
        	}
        	hPS.setFileTitle(filename);
        	hPS.setDataType(dataType);
        	hPS.setAppName(Globals.mEdition);
        	// Crawfisher builds identify the upload by company and operator. Other builds identify
        	// it by the logged-in user.
        	if (Globals.isCrawfisherPRO()) {
            	hPS.setCompanyName(Config.gCompanyName);
            	hPS.setCompanyID(Config.gCompanyID);
            	hPS.setUserName(nativeLib.getOperatorName());
        	}
        	else {
	        	hPS.setUserID(Globals.mLoginUserID);
	        	hPS.setUserName(Globals.mLoginUserName);
        	}
        	hPS.setUID(Util.getUID(this));
        	
        	hPS.start();
			
		}
		catch (Exception e) {
			Globals.LogException("PathAway", "Error sending diagnostics: ", e);

			Toast.makeText(getBaseContext(), "Error sending diagnostics:\n" + e.getMessage(), Toast.LENGTH_LONG).show();
			return -1;
		}

		// A return of 0 only means the upload was started; its outcome arrives later through the
		// handler. A return of -1 means setting it up threw an exception.
		return 0;
		
	}
	
	void dbChanged() {
    	// Only Crawfisher builds in operator mode 3 or higher record a merge date. The value is in
    	// seconds since the epoch.
    	if (Globals.isCrawfisherPRO() && nativeLib.getOperatorMode() >= 3) {

		    long now = System.currentTimeMillis()/1000;
			Config.gFlashDriveMergeDateStamp = now;
			setCurrentDeviceDatabaseMergeDate(now);
    	}

	}
	void replaceMainDatabase(String folder, String dbName) {
        String databaseName = PathAwayDB.getDatabaseName();
    	restoreDatabase(folder, dbName, Globals.getMassDir(), databaseName, false);
    	dbChanged();

	}
	int replaceArchiveDatabase(String folder, String dbName, boolean waitWhileRestore) {
		String mainDBName = PathAwayDB.getDatabaseNameNoExt();
		String message = "Archive Database Downloaded. name=" + dbName;
		Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();

    	String backupDBName = Globals.getMassDir();
        // The archive is restored into the mass storage directory under the main database name
        // with "Archive.db" appended.
        String tempDatabaseName = mainDBName + "Archive.db";

    	DBFile dbFile = new DBFile();
    	dbFile.restoreDatabaseInline(folder, dbName, backupDBName, tempDatabaseName);
        return 0;

	}
	void replaceDownloadedDatabases(final int databaseCount, boolean waitWhileRestore) {

		PathAwayApp.finishProgress();
		final String mainDBName = PathAwayDB.getDatabaseNameNoExt();
		final String downloadedfolder = Globals.getMassDir();
		final String downloadedDBName = mainDBName + ".db.download";
		String message = "Database Downloaded. name=" + downloadedDBName;
		Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        
	        // Set the alert dialog title
	        builder.setTitle("Replace Database");
	        	
	        // Display the message
	        builder.setMessage("A new database has been downloaded.\n Do you want to replace your current database with this new one. Your current database will be copied to a backup.");
	        
	        // Set the Yes button callback method and text
	        builder.setPositiveButton(R.string.pw4remindermessageyesbutton,new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	                // A count of 2 or more means an archive database was downloaded with the main
	                // one. The archive is restored before the main database is replaced.
	                if (databaseCount >= 2) {
		                String archiveFileNm = mainDBName + "Archive.db.download";
		                replaceArchiveDatabase(downloadedfolder, archiveFileNm, false);
	                	
	                }
	                replaceMainDatabase(downloadedfolder, downloadedDBName);
	            	
	            }
	        });
	 
	        // Set the No button callback method and text
	        builder.setNegativeButton(R.string.pw4remindermessagenobutton, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.cancel();
	                iDeleteFile(downloadedDBName);
	            }
	            
	        });
	        // The dialog cannot be dismissed without a choice, so either the replace or the delete
	        // path always runs.
	        builder.setCancelable(false);
	        builder.show();
		}
		catch (Exception e) {
			Globals.LogException("PathAway", "Replace Downloaded Database Failed", e);
		}
	}
	private int issueHTTPGetWithProgress(String URL, String args1, String fileName, int op, int type) {
		
		String argStr = null;
		// The query string is appended after "?" only when there is one, so an empty args1 leaves
		// the URL unchanged.
		if (args1 != null && args1.length() > 0) {
			argStr = URL + "?" + args1;
		}
		else {
			argStr = URL;
		}

		HttpGetToFile hGTF = new HttpGetToFile(this, handler, argStr, fileName);
		hGTF.setarg(op);
		hGTF.settype(type);
		// The downloader shares the app-wide progress dialog through a static field.
		HttpGetToFile.progressDialog = PathAwayApp.progressDialog;
		hGTF.start();
		
		// This always returns 1, because the download runs asynchronously once started.
		return 1;
	}

	void doDownloadFile(String fileNamePath, String filename, String dataType, int arg) {
		String argsStr = "file=" + filename + "&app=" + Globals.mEdition + "&dataType=" + dataType;
		if (Globals.isCrawfisherPRO()) {
			argsStr += "&companyName=" + Config.gCompanyName;
			argsStr += "&companyID=" + Config.gCompanyID;
			
			// The operator name is sent only for database downloads, and only when it is not
			// empty.
			if (dataType.equals("db")) {
				String operatorName = nativeLib.getOperatorName();
				if (operatorName != null && operatorName.length() > 0) {
					argsStr += "&userName=" + operatorName;
				}
			}
		}
		else {
			argsStr += "&userID=" + Globals.mLoginUserID;
		}
		
		issueHTTPGetWithProgress("https://tracksoft.example/account/downloadfile",
				argsStr, 
				fileNamePath + ".download", arg, 0);
	}

	
	void doUpload(String fullPathName, String basePathName, String ext) {
		final String diagBase = basePathName;
		final String fileNamePathS = fullPathName;
		final String extS = ext;
        try {
        	File file = new File(fileNamePathS);
        	// A missing file closes any open progress dialog before reporting, so it does not stay
        	// on screen.
        	if (!file.exists()) {
        		PathAwayApp.finishProgress();
        		String msg = "Can't upload file. File does not exist: " + fileNamePathS;
        		Globals.customToast(this.getBaseContext(), msg);
        		return;
        	}
    		// Locale.US keeps the digits in the timestamp ASCII whatever the device language is.
    		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
    		Date currentTime = new Date();
    		String dateTStr = formatter.format(currentTime);
    		String newFileName = diagBase + "-" + dateTStr + "." + extS;
    		
    		uploadFile(file.getAbsolutePath(), newFileName, extS);

    	}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

}
