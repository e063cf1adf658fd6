package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PathAwayPro extends Activity implements View.OnTouchListener, ExpandableListView.OnGroupClickListener,
		ExpandableListView.OnChildClickListener, SharedPreferences.OnSharedPreferenceChangeListener, PWListener {

    public NativeLib nativeLib; // Java/C++ bridge
	public static PathAwayPro mainActivity = null;

    private boolean needToMigrateDatabase = false;
    private int     needToUpgradeDatabase = 0;
    private boolean needToBackupBeforeExit = false;
    private boolean needToRestoreDatabase = false;
    private boolean needToRestoreDatabaseFromUSB = false;
    private int needToMergeDatabaseFromUSB = 0;
    public boolean inSubActivity  = false;
    private boolean needToRestoreDatabaseFromUSBCompleted = false;
    private boolean needToRestoreDatabaseFromUSBCancelled = false;
    long gMergeDateStamp = 0;
    public boolean gAllDataLoading = false;
    private PathAwayDB pathAwayDB = null;
    String lastErrorMessage = "";


    /**
	 *  private class DatabaseMigrator runs database backup, restore, transfer,
	 *  migration and upgrade operations on a background thread, since moving
	 *  a lot of data can take a long time, and shows their progress in a
	 *  progress dialog.
	 **/
    private class DatabaseMigrator {
		String lastErrorMessage = "";
		/**
		 * Set only by the dialog's Cancel button and polled by iCopyDatabase between blocks, so
		 * only a migration copy stops partway.
		 */
		boolean cancelled = false;
		Context ctx;

		/**
		 * Callable from any thread. A null msg keeps the current message and a negative pct keeps
		 * the current progress, so either can be updated alone.
		 */
		public void setProgressState(final String msg, final int pct) {
			if( PathAwayApp.progressDialog == null ) {
				return;	// No progress dialog to update
			}
	    	// The Thread is never started. runOnUiThread only calls its run(), so the dialog is
	    	// always touched on the UI thread.
	    	Thread uiTask = new Thread() {
			      public void run() {
			    	if( msg != null ) {
			    		PathAwayApp.progressDialog.setMessage(msg);
			    	}
					if( pct >= 0 ) {
						PathAwayApp.progressDialog.setProgress(pct);
					}
			      }
			};
			PathAwayPro.mainActivity.runOnUiThread(uiTask);
		}

		/**
		 * Must be called on the UI thread, since it creates and shows the dialog. The work itself
		 * runs in bgMigrateOldDatabase, which clears the lock and dismisses the dialog when done.
		 */
		public void startMigrateOldDatabase() {

			if ( pathAwayDB != null ) {
				pathAwayDB.setDBLockedState(1);
			}

			PathAwayApp.progressDialog = new ProgressDialog(ctx);
	    	// The title follows the first pending flag, the same way bgMigrateOldDatabase picks
	    	// its branch for backup and restore.
	    	if( needToBackupBeforeExit ) {
		    	PathAwayApp.progressDialog.setMessage("Backing up Databases");
	    	} else if( needToRestoreDatabase ) {
		    	PathAwayApp.progressDialog.setMessage("Restoring Database");
	    	} else if( needToRestoreDatabaseFromUSB ) {
				PathAwayApp.progressDialog.setMessage("Transferring Database from Flash Drive " + getUSBVolumeName());
			} else if ( needToMergeDatabaseFromUSB != 0 ) {
				PathAwayApp.progressDialog.setMessage("Merging Database from Flash Drive " + getUSBVolumeName());
			} else {
		    	PathAwayApp.progressDialog.setMessage(loadStringRes(R.string.pw59upgradingdb));
			}
			PathAwayApp.progressDialog.setIndeterminate(false);
			// Back and outside touches cannot close the dialog. The Cancel button is the only way
			// out.
			PathAwayApp.progressDialog.setCancelable(false);
			PathAwayApp.progressDialog.setCanceledOnTouchOutside(false);
			PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			nativeLib.setProgressState(0);
			PathAwayApp.progressDialog.setMax(100);

			PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
				            cancelled = true;
				            inSubActivity = true;
				            PathAwayApp pathAwayApp = (PathAwayApp)getApplicationContext();
				            // Backup before exit leaves its flags as they are, so the completion
				            // handler still reports it as a backup.
				            if( needToBackupBeforeExit ) {
				            	// Do not allow cancel/exit now!
				            }
				            else if( needToRestoreDatabase ) {
								if ( pathAwayDB != null) {
									pathAwayDB.setDBLockedState(0);
								}
								needToRestoreDatabase = false;
			            		Globals.gDatabaseOperationInProgress = false;
								Toast.makeText(ctx, "Restore Database Cancelled. " + Globals.whachamacallit + " Database will be used.", Toast.LENGTH_LONG).show();
								dialog.dismiss();
				            } else if ( needToRestoreDatabaseFromUSB || needToMergeDatabaseFromUSB != 0) {
								if ( pathAwayDB != null) {
									pathAwayDB.setDBLockedState(0);
								}
								if ( needToRestoreDatabaseFromUSB ) {
									needToRestoreDatabaseFromUSB = false;
								} else {
									needToMergeDatabaseFromUSB = 0;
								}
								needToRestoreDatabaseFromUSBCancelled = true;
								needToRestoreDatabaseFromUSBCompleted = true;
			            		saveSwitchedOverMasterBackup();
			            		Globals.gDatabaseOperationInProgress = false;
								Toast.makeText(ctx, "Transfer Database Cancelled. " + Globals.whachamacallit + " Database will be used.", Toast.LENGTH_LONG).show();
								dialog.dismiss();
				            } else {
					            Toast.makeText(ctx, loadStringRes(R.string.pw59dbupgradecancelled), Toast.LENGTH_LONG).show();
					            saveLastShutdownState();
					            finish();
				            }
			        }
				});
			inSubActivity = true;
			PathAwayApp.progressDialog.show();

			Thread thread = new Thread() {
				public void run() {
					bgMigrateOldDatabase();
				}
			};

			// setPriority can throw, for example a SecurityException. The error is only logged and
			// the thread still starts.
			try {
				// Run the database operation at maximum thread priority.
				if( thread.getPriority() < Thread.MAX_PRIORITY ) {
					thread.setPriority(Thread.MAX_PRIORITY);
				}
			}
			catch( Exception e ) {
				Globals.LogException("PathAway", "Could not set Thread Priority", e);
			}
			thread.start();
		}


		/**
		 *  Function bgMigrateOldDatabase runs the pending database operation
		 *  (backup, restore, flash drive transfer or merge, migration or
		 *  upgrade) and reports the result on the UI thread.
		 */
        public void bgMigrateOldDatabase() {
            lastErrorMessage = "";
            Globals.gDatabaseOperationInProgress = true;
            int backupErrorStatus = -1; // -1 if the SD Card backup failed
            // Assigned exactly once in every branch. Being final lets the UI runnable below read
            // it.
            final int result;

            if( needToBackupBeforeExit ) {
            	// Starts as a failure code so that an exception before the flash drive step counts
            	// as failed.
            	int workingBackupErrorStatus = -4;
            	int doubleBackupErrorStatus = 0;
        		try {
            		int operatorMode = nativeLib.getOperatorMode();
            		String dbName = Globals.getDBNameForOperatorMode(operatorMode);
                    if (Globals.isCrawfisherPRO() && Globals.gUSBSupport != null) { // Crawfisher Special backup to USB drive
                			setProgressState("Backing up Database to Flash Drive - " + getUSBVolumeName(), 0);
                			// Copy the working database to the flash drive
                    		String sourceFullPath = PathAwayDB.getDatabaseFullName();
                    		try {
                    			if ((workingBackupErrorStatus = Globals.gUSBSupport.copyToUSBFile(sourceFullPath, dbName, true)) != 0) {
                    				lastErrorMessage += Globals.gUSBSupport.lastErrorMessage + "\n";
                    			}
                    			// we always want to do the SD Card backup even if the USB backup fails.
                    			setProgressState("Backing up Database to SD Card", 100);
                    		} catch (Exception e) {
                    			Globals.LogException("PathAway", "Failed Double Backup to USB File", e);
                    			workingBackupErrorStatus = -4;
                    		}
                            // A failed flash drive copy, including one that threw, sets the
                            // combined status to -2 and skips the flash drive date stamp.
                            if (workingBackupErrorStatus != 0) {
                                doubleBackupErrorStatus = -2;
                            } else {
                    			saveBackupUSBDateStamp(0, operatorMode);
                                Globals.lastShutdown = true;
                                doubleBackupErrorStatus = 0;
                            }
                    } else {
                    	workingBackupErrorStatus = 0;
                    	doubleBackupErrorStatus = 0;
                    }
        			String dbBackupDirPath = Globals.getBackupFolder();
        			if( dbBackupDirPath != null ) {
        				if( dbBackupDirPath.equals(Globals.getMassDir()) ) {
        					setProgressState("Backing up Database to " + dbBackupDirPath, 0);
        				} else {
                			setProgressState("Backing up Database to SD Card", 0);
        				}
        		        DBFile dbFile = new DBFile();
        		        String sourceFullPath = PathAwayDB.getDatabaseFullName();
        		        int errorStatus = dbFile.backupDatabaseInline(sourceFullPath, dbBackupDirPath, dbName, ".bak");
        		        if( errorStatus != 0 ) {
        		        	lastErrorMessage += dbFile.lastErrorMessage+"\n";
        		        } else {
                			nativeLib.backupCompleted(0, false);
        		        }
        		        // backupErrorStatus starts at -1. A flash drive failure gives -2 whatever
        		        // the SD card did. Flash drive OK with SD status 0 gives 0. Flash drive OK
        		        // with a negative SD status keeps -1. With no backup folder, the result is
        		        // just the flash drive status.
        		        if( doubleBackupErrorStatus != 0 || errorStatus >= 0 ) {
        		        	backupErrorStatus = doubleBackupErrorStatus; // Flash drive failure takes precedence
        		        }
        		        doubleBackupErrorStatus = backupErrorStatus;
        		        saveBackupDateStamp(errorStatus, operatorMode);
        		        setProgressState("Completed", 100);
        			}
                }
        		catch( Exception e ) {
        			Globals.LogException("PathAway", "Error Double Backup", e);
        			workingBackupErrorStatus = -4;
        		}
        		if( workingBackupErrorStatus != 0 ) {
        			Globals.Log("PathAway", "Double Backup Failed. Error: " + workingBackupErrorStatus);
                }
        		result = doubleBackupErrorStatus;
            } else if( needToRestoreDatabase ) {
    			String dbBackupDirPath = Globals.getBackupFolder();
    			if( dbBackupDirPath != null ) {
    				// Lock the database...
    				if( pathAwayDB != null ) {
    					pathAwayDB.setDBLockedState(2);
    				}

    				// Determine filename and destination
    				int operatorMode = nativeLib.getOperatorMode();
            		String dbName = Globals.getDBNameForOperatorMode(operatorMode);

    		        DBFile dbFile = new DBFile();
    		        String toFileName = PathAwayDB.getDatabaseName();
        			String toDir = Globals.getMassDir();

    		        // Now copy it over...
        			result = dbFile.restoreDatabaseInline(dbBackupDirPath, dbName+".bak", toDir, toFileName);
    			} else {
    				// A missing backup folder is reported as success (0).
    				result = 0;	// No backup folder
    			}
            } else if ( needToMergeDatabaseFromUSB != 0 ) {
    			String dbBackupDirPath = Globals.getMassDir();
    			// The merge runs with the database unlocked and always reports 0.
    			if ( pathAwayDB != null ) {
    				pathAwayDB.setDBLockedState(0);
    			}
    			Globals.gUSBSupport.mergeActiveUSBDrive(PathAwayPro.this, dbBackupDirPath + "MergeMe.db",
						PathAwayDB.getDatabaseName(), gMergeDateStamp);
				iMessageBoxOK( "Merge single Flash drive", "Not Implemented Yet.");
				result = 0;
			} else if ( needToRestoreDatabaseFromUSB ) {
				// Restore the database file from the flash drive.
    			if( pathAwayDB != null ) {
    				pathAwayDB.setDBLockedState(2);
    			}
    			int operatorMode = nativeLib.getOperatorMode();
        		String dbName = Globals.getDBNameForOperatorMode(operatorMode);
        		String targetDatabaseName = PathAwayDB.getDatabaseFullName();
        		result = Globals.gUSBSupport.copyFromUSBFile(targetDatabaseName, dbName, true);
        		// The flash drive copy is deleted only after a successful restore, and only when
        		// no separate master backup name is used, no switch-over was recorded and operator
        		// mode is 3.
        		if( result == 0 && !Globals.gDifferentBackupNameForMaster && !Globals.gSwitchedOverMasterBackup && operatorMode == 3) {
        			Globals.gUSBSupport.deleteUSBFile(dbName);
        		}
    	    } else if( needToMigrateDatabase ) {
    	        String oldFileName = PathAwayDB.getOldProtectedDatabaseName();
    	        String oldDatabaseFullPath = dbContext().getDatabasePath(oldFileName).getAbsolutePath();
    	        new File(oldDatabaseFullPath);
    	        // Copy the old database file to the current database location
    	        String newDatabaseFullPath = PathAwayDB.getDatabaseFullName();
    	        result = iCopyDatabase(oldDatabaseFullPath, newDatabaseFullPath);
    		} else {
    			// This is an upgrade from one schema version to the next
        		Globals.Log("PathAway", "Upgrading Database");
    			if( pathAwayDB == null ) {
    				// A database object is created on demand, because the upgrade path can run
    				// before one exists.
    				pathAwayDB = new PathAwayDB(dbContext());
    			}
				pathAwayDB.setDBLockedState(0);
    			// Tables are upgraded only if initDBTables succeeds. A negative return makes the
    			// result -1, and the UI then closes the app.
    			if( pathAwayDB.initDBTables(ctx) < 0 ) {
    				result = -1;
    				Globals.Log("PathAway", "Upgrading Database Failed");
    			} else {
    				pathAwayDB.upgradeDBTables(ctx);
    				Globals.Log("PathAway", "Upgrading Database Succeeded");
    				result = 0;
    			}
    		}
    		// Unlocks after every branch, including those that never locked.
    		if ( pathAwayDB != null ) {
				pathAwayDB.setDBLockedState(0); // We're done upgrading or whatever, set our DB Lock Var back to unlocked
			}

	    	Thread uiTask = new Thread() {
			      public void run() {
	            	// Dismissal and both locks are cleared before the outcome is handled, so
	            	// dialogs or navigation below see the operation as finished.
	            	PathAwayApp.finishProgress();
	            	nativeLib.setDatabaseLock(0);
	        		Globals.gDatabaseOperationInProgress = false;
	            	inSubActivity = false;
	            	// Outcomes are matched by the same pending flags, in order. Merge, migration
	            	// and upgrade all end in the final two branches.
	            	if( needToBackupBeforeExit ) {
	            		String stateToSaved = null;
	            		if( result == 0 ) {
	            			// Backup was successful.
	            	    	needToBackupBeforeExit = false;
            				stateToSaved = "Backup Completed Successfully";
	            		}
	            		else {
	            			// Backup failed. Ask the user if they want to shutdown without a double backup
	            			// or would you like to stay in the app (and wait for a backup)
	            			if( result == -1 ) {
	            				if( Globals.mLoginState != 0 ) {
	            					stateToSaved = "Backup to Flash Drive Succeeded but backup to SDCard Failed";
    							} else {
    								stateToSaved = "Backup to SDCard Failed";
    							}
	            			} else if ( result == -2 ) {
	            				// With login state 0 no message is set for -2, so the check below
	            				// exits as if the backup had succeeded.
	            				if( Globals.mLoginState != 0 ) {
									stateToSaved = "Backup to Flash Drive Failed. Please try again. Perhaps the Flash drive is not inserted correctly";
								}
	            			} else {
	            				if( Globals.mLoginState != 0 ) {
	            					stateToSaved = "Backup Failed on Flash Drive and SDCard";
    							} else {
    								stateToSaved = "Backup to SDCard Failed";
    							}
	            			}

	            			if( stateToSaved != null ) {
	        					stateToSaved = stateToSaved+".\n"+lastErrorMessage;
	        				}
    					}
	            		// On failure the user chooses between exiting and staying.
	            		// needToBackupBeforeExit stays set, so Back retries the backup.
	            		if( result != 0 && stateToSaved != null ) {
	            			// Ask the user if they want to exit anyway... if they do not then we must stay in this Activity and
		            		// wait for the user to click the Back Button to try the Double Backup again.
		            		showExitAnywayConfirm(stateToSaved, 2);
	            		} else {
	    	            	needToBackupBeforeExit = false;
	            			doBackPressed();
	            		}
    		            Globals.Log("PathAway", stateToSaved == null ? "" : stateToSaved);
	            	} else if( needToRestoreDatabase ) {
	            		if( result == 0 ) {
	            			int operatorMode = nativeLib.getOperatorMode();
	                    	needToRestoreDatabase = false;
	    	            	saveBackupDateStamp(result, operatorMode);
        		            Toast.makeText(getBaseContext(), "Restore Completed Successfully", Toast.LENGTH_LONG).show();
        		            Globals.Log("PathAway", "Restore Completed Successfully");
        		            gAllDataLoading = false;
	    	            } else {
	    	            	String msg = "Restore Failed. Error: " + result;
        		            Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
        		            Globals.Log("PathAway", msg);
        		        }
	            	} else if ( needToRestoreDatabaseFromUSB ) {
	            		// Only success clears the transfer flag and records the switch-over and
	            		// flash drive date stamp. Failure marks it cancelled and completed.
	            		if ( result == 0 ) {
	            			int operatorMode = nativeLib.getOperatorMode();
	            			needToRestoreDatabaseFromUSB = false;
	            			needToRestoreDatabaseFromUSBCompleted = true;
	            			saveSwitchedOverMasterBackup();
	            			saveBackupUSBDateStamp( result, operatorMode );
	            			Globals.Log("PathAway", "Restore from USB MergeDateStamp: " + Config.gFlashDriveMergeDateStamp);
	            			Toast.makeText(getBaseContext(), "Transfer from Flash Drive Completed Successfully", Toast.LENGTH_LONG).show();
	            			Globals.Log("PathAway", "Transfer from Flash Drive Completed Successfully");
	            			gAllDataLoading = false;
	            		} else {
	            			String msg = "Transfer from Flash Drive Failed. Error: " + result;
	            			needToRestoreDatabaseFromUSBCancelled = true;
	            			needToRestoreDatabaseFromUSBCompleted = true;
	            			Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
	            			Globals.Log("PathAway", msg);
	            		}
	            	} else if ( result == 0 ) {
        		        //Migration is complete
    	            	String msg = loadStringRes(R.string.pw59dbmigrationcomplete);
			            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
 		            	Globals.Log("PathAway", msg);
        		        needToMigrateDatabase = false;
        		        needToUpgradeDatabase = 0;
        		        gAllDataLoading = false;
    	            } else {
			            Toast.makeText(ctx, "Database upgrade failed. App cannot run.", Toast.LENGTH_LONG).show();
	            		Globals.Log("PathAway", "Database upgrade failed. App cannot run.");
		                saveLastShutdownState();
		                finish();
        		    }
			      }
	         };
	         mainActivity.runOnUiThread(uiTask);
		}

		/**
		 * Returns 0 on success, -2 if cancelled and -1 on an I/O error. In both failure cases the
		 * partial target file is deleted.
		 */
		private int iCopyDatabase(String pathFrom, String pathTo) {
			int result = 0;

			try {
				File fileFrom = new File(pathFrom);

				long length = fileFrom.length();
				InputStream inputStream = new FileInputStream(pathFrom);
				OutputStream outputStream = new FileOutputStream(pathTo);

				byte[] buffer = new byte[1024];
				int length2;

				// Progress is counted in 1 KB blocks, rounded up. For example, a 2500-byte file
				// gives a max of (2500+1023)/1024 = 3.
				PathAwayApp.progressDialog.setMax((int)((length+1024-1)/1024));
				long runningTotal = 0;
				while ((length2 = inputStream.read(buffer)) > 0) {
					// Cancel is checked after each read, so a block already read is dropped rather
					// than written.
					if( cancelled ) {
						result = -2;
						break;
					}
					outputStream.write(buffer, 0, length2);
					runningTotal += length2;
					PathAwayApp.progressDialog.setProgress((int)((runningTotal)/1024));
				}

				outputStream.flush();
				outputStream.close();
				inputStream.close();
			} catch (IOException e) {
				Globals.LogException("PathAway", "Error iCopyDatabase", e);
				result = -1;
			}
			if( result != 0 ) {
				// Don't want to leave an incompletely copied database around should we fail to copy it.
				new File(pathTo).delete();
			}
			return result;
		}
	}
}
