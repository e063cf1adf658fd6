package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;
import java.io.File;
import java.util.List;

public class PathAwayPro extends Activity implements View.OnTouchListener,ExpandableListView.OnGroupClickListener,ExpandableListView.OnChildClickListener, SharedPreferences.OnSharedPreferenceChangeListener, PWListener {
	public static PathAwayPro mainActivity = null;

	public NativeLib nativeLib;

	private PathAwayDB pathAwayDB = null;
	
	public boolean inSubActivity = false;
	
	
	int gForceQuit = 0;   
	boolean mCopyAfterMerge = false;

	String lastErrorMessage = "";


    public void mergeCompleted(int err) {
    	//archive stale Nav Tracks after a successful merge, when enabled
		if(err == 0 && (nativeLib.getArchiveDuringMergeSetting() & 1) != 0) {
			try {
		    	boolean copyHistoricalToUSB = false;

				String masterDir = Globals.getMassDir();
				err = pathAwayDB.archiveTracks(this,
						null,
						null,
						masterDir,
						PathAwayDB.getDatabaseNameNoExt() + "Archive.db",
						null, //no password
						true,
						true,
						copyHistoricalToUSB,
						3);
	        } catch(Exception e) {
	        	Globals.LogException("PathAway","Failed Archive Data",e);
	        	// Any exception from the archive step is reported as -6. mergeAndArchiveCompleted
	        	// is always called, even when archiving was skipped.
	        	err = -6;
	        }
		}
		
		mergeAndArchiveCompleted(err);
	}
	

    public void iArchiveTracks(final int numDaysToKeep) {	
 		PathAwayApp.createProgressDialog(this,"Archiving Historical Data","Archiving Historical Data");
 		
 		PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    // Cancel clears the flag and lock and closes the progress dialog but does not
                    // stop the worker thread. Its completion runnable still runs afterwards and
                    // unlocks and reloads again.
                    public void onClick(DialogInterface dialog, int which) {
                    	PathAwayApp gPathAwayApp = (PathAwayApp)getApplicationContext();
	 				    Toast.makeText(getBaseContext(), "Archive Cancelled.", Toast.LENGTH_LONG).show();
						Globals.gDatabaseOperationInProgress = false;
						nativeLib.setDatabaseLock(0);
						
						//reload so the views drop Nav Tracks that were already archived
				    	nativeLib.reloadAllData(true,true);
 				        PathAwayApp.finishProgress();
                    }
                });
 		
 		PathAwayApp.progressDialog.show();	

		Globals.gDatabaseOperationInProgress = false;
	    // The lock stays held until the UI runnable below or the Cancel button calls
	    // setDatabaseLock(0).
	    nativeLib.setDatabaseLock(1);		//this leaves it locked...
			
		Thread t = new Thread() {
		    public void run() {
			    try {
					String masterDir = Globals.getMassDir();
					// The return code is ignored here. Success and failure both end in the same
					// "Archive completed." message with lastErrorMessage appended.
					pathAwayDB.archiveTracks(PathAwayPro.this,
												   null,
												   null,
												   masterDir,
												   PathAwayDB.getDatabaseNameNoExt() + "Archive.db",
												   null, //no password
												   true,
												   true,
												   true,
												   numDaysToKeep);
		        } catch(Exception e) {
		        	Globals.LogException("PathAway","Failed Archive Data",e);
		        }

			    PathAwayPro.this.runOnUiThread(new Runnable() { 
			    	public void run() {
			    	 	PathAwayApp gPathAwayApp = (PathAwayApp)getApplicationContext();

			            closeProgressBar();
 				        PathAwayApp.finishProgress();
 						Globals.gDatabaseOperationInProgress = false;
 						nativeLib.setDatabaseLock(0);

						//reload so the views drop Nav Tracks that were already archived
				    	nativeLib.reloadAllData(true,true);

 				        iMessageBoxOK("PathAway","Archive completed." + PathAwayPro.this.lastErrorMessage);
			    	}
			    });
		    	// Set on the worker thread, so it can change before the posted UI runnable has
		    	// run.
		    	inSubActivity = false;
		    }
		};

		t.start();
    }


	public void finishMerge(boolean copyAfterMerge) {
    	// Reload before copying so the views match the merged database.
    	nativeLib.reloadAllData(true,true);
    	
    	if(copyAfterMerge) {
    		createFlashDrives();
    	}
	}
	
    
    public int mergeData(String mergeName,String password, String packedLicense, long lastDate,boolean overwriteExisting,boolean doArchive) {	
 		int errCode = 0;
 		File f = new File(mergeName);
 		// The trailing slash lets srcDir + srcFileName form the full path used in the log lines.
 		String srcDir = f.getParent() + "/";
 		String srcFileName = f.getName();
 		String dstOperName = nativeLib.getOperatorName();


 		if(srcDir != null) {    				
			int archiveDuringMergeSetting = nativeLib.getArchiveDuringMergeSetting();
			if(doArchive) {
				if((archiveDuringMergeSetting & 1) != 0) {
					try {
						boolean copyHistoricalToUSB = false;

						String masterDir = Globals.getMassDir();
						// The last argument takes the same place as numDaysToKeep in
						// iArchiveTracks. An archive failure is only logged and the merge below
						// still runs.
						if(pathAwayDB.archiveTracks(this,
								srcDir,
								srcFileName,
								masterDir,
								PathAwayDB.getDatabaseNameNoExt() + "Archive.db",
								password,
								true,
								true,
								copyHistoricalToUSB,
								3) == 0) {
							Globals.Log("PathAway","Archive completed for " + srcDir + srcFileName);
						}
					} catch(Exception e) {
						Globals.LogException("PathAway","Failed Archive Data",e);
					}
				} else {
			    	// Without the archive bit the source Nav Tracks are deleted, not archived.
			    	pathAwayDB.deleteNavTracks(this,srcDir,srcFileName);
				}
			}


			try {
				boolean doInsertNew = true;

				errCode = pathAwayDB.mergeDatabase(this,srcDir,srcFileName,dstOperName,password,packedLicense,lastDate,overwriteExisting,true,doInsertNew,doArchive);
				if(errCode == 0) Globals.Log("PathAway","Merge completed for " + srcDir + srcFileName );			
        	} catch(Exception e) {
        		Globals.LogException("PathAway","Failed Merge Data",e);
        		errCode = -4;
        	}
		} else {
			Globals.LogD("PathAway","Merge File Not Found");
			errCode = -1;
		}
		// 0 on success, -4 if the merge threw, -1 for the not-found branch. Otherwise the code
		// from mergeDatabase.
		return errCode;
    }

    
	boolean gImportingAFile = false;

    void iCreateFlashDrive() {

    	Thread t = new Thread() {
    	    public void run() {
	    	   createFlashDrive();
    	    }
    	};
    	// runOnUiThread only calls run() on the UI thread. The Thread object is never started, so
    	// no background thread is created, and dialogs may be built inside it.
    	mainActivity.runOnUiThread(t);
    }
    
    String getUSBDeviceMergedStr() {
    	List<USBDeviceInfo>	_gUSBDeviceList = Globals.gUSBSupport.gUSBDeviceList;
    	String mergeStr = "";
    	int size = _gUSBDeviceList.size();
    	for (int i = 0, l = size; i < l; i++) {
    		USBDeviceInfo  usbDevice = _gUSBDeviceList.get(i);
    		// CFVolumeName is used when present, otherwise volumeName.
    		String deviceName = usbDevice.CFVolumeName != null ? usbDevice.CFVolumeName : usbDevice.volumeName;
    		
    		if(usbDevice.permitted && deviceName != null) {
    			// substring(0,10) needs a non-null serial of at least 10 chars. Numbering uses the
    			// list index, so with the second of three drives not permitted the lines read "1."
    			// and "3.".
    			mergeStr = mergeStr + (i+1) + ". " + deviceName + " (" + usbDevice.serialNumber.substring(0,10) +") " + (usbDevice.mergeDBState != 0 ? "Success" : "FAILED") + "\n";
    		}
    	}
    	return mergeStr;
    }
    
    
    String getUSBDeviceCopiedToStr() {
    	List<USBDeviceInfo>	_gUSBDeviceList = Globals.gUSBSupport.gUSBDeviceList;
    	String copyStr = "";
    	int size = _gUSBDeviceList.size();
    	for (int i = 0, l = size; i < l; i++) {
    		USBDeviceInfo  usbDevice = _gUSBDeviceList.get(i);
    		// Null list entries are skipped but still use up a number.
    		if(usbDevice != null) {
    			String deviceName = usbDevice.CFVolumeName != null ? usbDevice.CFVolumeName : usbDevice.volumeName;
    		
    			if(usbDevice.permitted && deviceName != null) {
    				copyStr = copyStr + (i+1) + ". " + deviceName;
    				if(usbDevice.serialNumber != null) {
    					// The serial must still be at least 10 chars. A null serial just leaves
    					// out the bracketed part.
    					copyStr = copyStr + " (" + usbDevice.serialNumber.substring(0,10) + ") ";
    				}
    				copyStr = copyStr + (usbDevice.copyState != 0 ? "Success" : "FAILED")  + "\n";
    			}
    		}
    	}
    	return copyStr;
    }
    
    String getUSBDeviceListStr() {
    	List<USBDeviceInfo>	_gUSBDeviceList = Globals.gUSBSupport.gUSBDeviceList;
    	String listStr = "";
    	int size = _gUSBDeviceList.size();
    	for (int i = 0, l = size; i < l; i++) {
    		USBDeviceInfo  usbDevice = _gUSBDeviceList.get(i);
    		String deviceName = usbDevice.CFVolumeName != null ? usbDevice.CFVolumeName : usbDevice.volumeName;
    		
    		if(usbDevice.permitted && deviceName != null) {
    			try {
    				int maxChars = 10;
    				int strLen = usbDevice.serialNumber.length();
    				// A serial of 10 chars or fewer is cut to length-1, so "ABCDEFGHIJ" shows as
    				// "ABCDEFGHI". An empty or null serial throws, and the catch below writes the
    				// line without a serial.
    				if(strLen <= maxChars) maxChars = usbDevice.serialNumber.length()-1;

	    			// The trailing comma depends on the list index, not on the drives printed, so
	    			// the last printed line can still end in a comma when later drives are
	    			// skipped.
	    			listStr = listStr + (i+1) + ". " + deviceName + " (" + usbDevice.serialNumber.substring(0,maxChars) +")" + (i < size-1 ? "," : "") + " \n";
    			} catch (Exception e) {
	    			listStr = listStr + (i+1) + ". " + deviceName + (i < size-1 ? "," : "") + " \n";
    			}
    		}
    	}
    	return listStr;
    }
    

    void confirmCopyAllFlashDrives() {
    	String deviceListStr = getUSBDeviceListStr();
    	String s;
    	int numFlashDrives = Globals.gUSBSupport.getValidDrivesCount(dbContext());
 		if(numFlashDrives <= 0) {
 			iMessageBoxOK("Create Flash Drive","There are no flash drives detected. Ensure the drives are inserted before creating the Flash Drives.\n");
 			return;
 		}
 		
		long lastMergeDate = pathAwayDB.getLastMergeDate(dbContext());
	 	long nowInSec = (long)(iGetCurrentTime()/1000);
 		long fourHours = 4 * 60 * 60;
	 	
	 	// A lastMergeDate of 0, or one within the last 4 hours, gets the plain dialog without the
	 	// warning.
	 	if(lastMergeDate > 0 && lastMergeDate < nowInSec - fourHours) {
 			 // nowInSec is the current time in seconds (ms/1000). Past the 4 hour (14400 s) line,
 			 // the buckets end at 18800 s (about 5.2 h), 37600 s (about 10.4 h), 43200 s (12 h)
 			 // and 86400 s (24 h). Anything older shows the date.
 			 if(lastMergeDate > nowInSec - 18800) {
 		    	s = (String)"over 4 hours ago";
 		    } else if(lastMergeDate > nowInSec - 37600) {
 		    	s = (String)"over 8 hours ago";
 		    } else if(lastMergeDate > nowInSec - 43200) {
 		    	s = (String)"over 12 hours ago";
 		    } else if(lastMergeDate > nowInSec - 86400) {
 		    	s = (String)"over 24 hours ago";
 		    } else {
 		    	s = "on " + Globals.getPrettyDateTime(lastMergeDate,false);
 		    }

 			new AlertDialog.Builder(this)
 			.setTitle("Create Flash Drives")
 			.setMessage("*** WARNING ***\nThe last Merge was done " + s +
 					".\nPlease ensure you have completed the Merge so you don't overwrite new data from the Flash Drives.\nThis operation will copy the database and license info to all of the flash drives. " +
 					"\n" + numFlashDrives + " Flash drives found: \n"+ deviceListStr)
 			.setPositiveButton("Create Flash Drives",
 					new DialogInterface.OnClickListener() {
 						public void onClick(DialogInterface dialog, int i) {
 							dialog.dismiss();
 							mCopyAfterMerge = false;
 							createFlashDrives();
 						}
 					}
 			)
 			.setNegativeButton("Cancel",
 					null
 			)
 			.create()
 			.show();	
 		} else {
 				new AlertDialog.Builder(this)
 				.setTitle("Create Flash Drives")
 				.setMessage("This operation will copy the database and license info to all of the flash drives. " +
 						"\nEnsure you have completed the Merge before copying to the flash drives." +
 						"\n" + numFlashDrives + " Flash drives found: \n"+ deviceListStr)
 				.setPositiveButton("Create Flash Drives",
 						new DialogInterface.OnClickListener() {
 							public void onClick(DialogInterface dialog, int i) {
 								dialog.dismiss();
 								mCopyAfterMerge = false;
 								createFlashDrives();
 							}
 						}
 				)
 				.setNegativeButton("Cancel",
 						null
 				)
 				.create()
 				.show();     
 		}
    }
    

    void iCreateFlashDrives() {
    	//only operator modes 3 and up may create flash drives
    	if(nativeLib.getOperatorMode() < 3) return;
    	mCopyAfterMerge = false;
    	
    	//check for Master Drive
    	String operatorName = nativeLib.getOperatorName();
    	int superMode = nativeLib.getSuperMode();
    	// The warning does not abort. The flow below still continues after it is shown.
    	if(Globals.isMasterOperatorName(operatorName) == false && superMode == 0) {
			iMessageBoxOK("*** WARNING ***","Master Flash drive not found. You cannot create any Flash drives without it inserted.\n" +
					"Please insert it or create a new Master drive under \"Create Master Flash Drive\"");
		}

    	Thread t = new Thread() {
    	    public void run() {
    	    	long session = pathAwayDB.getMergeSession(dbContext());
    	    	// A session of 0 means no merge is recorded, so the user must confirm once more
    	    	// before the normal confirmation dialog.
    	    	if(session == 0) {		
    	    		new AlertDialog.Builder(PathAwayPro.this)
    	    		.setTitle("*** WARNING ***")
    	    		.setMessage("You have not performed a Merge operation. Do you still want to copy the master database to all of ther Flash drives. This could result in loss of data if you haven't merged the data.")
    	    		.setPositiveButton("Create Flash Drives",
    	    				new DialogInterface.OnClickListener() {
    	    					public void onClick(DialogInterface dialog, int i) {
    	    						dialog.dismiss();
    	    	    	    	   confirmCopyAllFlashDrives();
    	    					}
    	    				}
    	    		)
    	    		.setNegativeButton("Cancel",
    	    				null
    	    		)
    	    		.create()
    	    		.show();  
    	    	} else {
    	    		confirmCopyAllFlashDrives();
    	    	}
    	    }
    	};

    	mainActivity.runOnUiThread(t);
    }
    
    
    void iViewBackups() {
		Intent i = new Intent(getBaseContext(), Globals.getClass("ViewBackups"));
   		Bundle mBundle = new Bundle();
  		mBundle.putString("what", "nothing");
 		i.putExtras(mBundle);
 		// Distinct request codes (55 here, 54 for flash drives) tell the two results apart.
 		startActivityForResult(i,55);
    }
    
    void iViewFlashDrives() {
		Intent i = new Intent(getBaseContext(), Globals.getClass("ViewUSBFlashDrives"));
   		Bundle mBundle = new Bundle();
  		mBundle.putString("what", "nothing");
 		i.putExtras(mBundle);
 		startActivityForResult(i,54);
    }
    
    void iCreateMasterFlashDrive() {
    	Thread t = new Thread() {
    	    public void run() {
    	    	
    	    	int numFlashDrives = Globals.gUSBSupport.getValidDrivesCount(dbContext());
            	String deviceListStr = getUSBDeviceListStr();
            	
    			// A master drive is created only when exactly one valid drive is present.
    			if(numFlashDrives > 1) {
    				String msg = "There are currently " + numFlashDrives + " Flash drives. Ensure there is only one drive inserted " +
    						"before creating the Master Flash Drive.\n" + deviceListStr;
    				iMessageBoxOK("Create Master Flash Drive",msg);
    				return;
    			} else if(numFlashDrives <= 0) {
    				String msg = "There is no flash drive detected. Ensure there is one drive inserted " +
    						"before creating the Master Flash Drive.\n" + deviceListStr;
    				iMessageBoxOK("Create Master Flash Drive",msg);
    				return;
    			}

	    	    new AlertDialog.Builder(PathAwayPro.this)
	    		.setTitle("Create Master Flash Drive")
	    		.setMessage("This operation will copy the database and license info to the master flash drive. " +
	    				"\nThis drive must be present in order to do all Master operations.\nThe new drive will be named: \"M_" + Config.gCompanyName + "." + "\n")
	    		.setPositiveButton("Create Master Drive",
	    				new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int i) {
	    						dialog.dismiss();
	    	    	    	    createMasterFlashDrive();
	    					}
	    				}
	    		)
	    		.setNegativeButton("Cancel",
	    				null
	    		)
	    		.create()
	    		.show();     
    	    }
    	};

    	mainActivity.runOnUiThread(t);
    }
    
    void purgeDeletedData() {
       PathAwayApp.createProgressDialog(this,"Purging Deleted Data","Purging Deleted Data");
 		
 		PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    // Cancel does not stop the worker thread. Its completion runnable later
                    // unlocks again and shows "Purge completed.".
                    public void onClick(DialogInterface dialog, int which) {
	     		 		PathAwayApp gPathAwayApp = (PathAwayApp)getApplicationContext();
	 				    Toast.makeText(getBaseContext(), "Purge Cancelled.", Toast.LENGTH_LONG).show();
						Globals.gDatabaseOperationInProgress = false;
						nativeLib.setDatabaseLock(0);
 				        PathAwayApp.finishProgress();
                    }
                });
 		
 		PathAwayApp.progressDialog.show();	


		Globals.gDatabaseOperationInProgress = true;
	    nativeLib.setDatabaseLock(1);		//this leaves it locked...
		
		Thread t = new Thread() {
		    public void run() {
			    try {
			    	String masterDir = Globals.getMassDir();
					pathAwayDB.purgeDeleted(PathAwayPro.this,masterDir,PathAwayDB.getDatabaseName());
		        } catch(Exception e) {
		        	Globals.LogException("PathAway","Failed Purge Data",e);
		        }

			    PathAwayPro.this.runOnUiThread(new Runnable() { 
			    	public void run() {
			    	 	PathAwayApp gPathAwayApp = (PathAwayApp)getApplicationContext();

			            closeProgressBar();
 				        PathAwayApp.finishProgress();
 						Globals.gDatabaseOperationInProgress = false;
 						nativeLib.setDatabaseLock(0);
 				        
 				        iMessageBoxOK("PathAway","Purge completed." + PathAwayPro.this.lastErrorMessage);
			    	}
			    });
		    	inSubActivity = false;
		    }
		};

		t.start();
    }
    
	void iPurgeDeleted() {
		confirmPurgeDeletedData();
    }

   	void startDBMigrator() {
   		new DatabaseMigrator(this).migrateOldDatabase();
   	}

   	private void checkMasterDataBeforeExit() {
   		// The prompt appears only when the database has changes, the USB license is granted and a
   		// user is logged in. Otherwise the backup runs with forceQuit 2.
   		if(pathAwayDB.databaseHasChanges(dbContext()) == true && Config.gUsbLicenseGranted != 0 && Globals.mLoginState != 0) {
	   		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	   		dialog.setTitle("*** WARNING ***");
	   		dialog.setMessage("The database on the " + Globals.whachamacallit + " has changes.\nDo you need to copy these changes to all the Flash Drives?");
	   		
	   		dialog.setPositiveButton("Copy to Flash Drives", new DialogInterface.OnClickListener() {
	   			public void onClick(DialogInterface dialog, int which) {
	   				inSubActivity = false;
	   				dialog.dismiss();
	   				mCopyAfterMerge = false;
	   				iCreateFlashDrives();
	   			}
	   		});
	   		
	   		dialog.setNeutralButton("Ignore and Exit", new DialogInterface.OnClickListener() {
	   			public void onClick(DialogInterface dialog, int which) {
	   				inSubActivity = false;
	   				dialog.dismiss();
	   				iDoubleBackupAllData(gForceQuit);
	   			}
	   		});
	   		
	   		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	   			public void onClick(DialogInterface dialog, int which) {
	   				inSubActivity = false;
	   				dialog.dismiss();
	   			}
	   		});
	   		// The dialog cannot be cancelled, so one of the three buttons must be chosen. Each one
	   		// resets inSubActivity.
	   		dialog.setCancelable(false);

	   		inSubActivity = true;
	   		dialog.create().show();	
	   	} else {
	   		iDoubleBackupAllData(2);
	   	}
   	}
    
    
    private boolean needToBackupBeforeExit = false;
    private int iDoubleBackupAllData(int forceQuit) {
    
    	// Returns -1 without exiting while a file is being imported.
    	if(gImportingAFile) return -1; //no backup while a file is being imported
    	
    	int err = -1;
    	
    	int settings = nativeLib.getBackupSettings();
		// Backup on exit needs both bit 0 and bit 1. Otherwise the app exits at once.
		if((settings & 1) != 0 && (settings & 2) != 0) {
			needToBackupBeforeExit = true;
		} else {
			doBackPressed();
			return 0; 
		}
		
		Globals.Log("PathAway","iDoubleBackupAllData");
    	
		// With a corrupted database the shutdown is marked but the app neither backs up nor exits
		// here.
		if(pathAwayDB != null && pathAwayDB.dbCorrupted) {
			Globals.lastShutdown = true;
			return -1;
		}
			    	
		if(forceQuit >= 2) {
			int operatorMode = nativeLib.getOperatorMode();
			if(Globals.isCrawfisherPRO() && operatorMode < 3) {
				//prompt the user to reconnect the flash drive if it isn't visible
				if(Globals.gUSBSupport.gUSBDeviceList.size() <= 0) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	   		 		dialog.setTitle("*** WARNING ***");
	   		 		dialog.setMessage("The flash drive is not connected.\nYou must not remove the flash drive until the App has completely terminated.\nPerhaps the flash drive needs to be 'pushed in' again.\nIt is strongly recommended that you re-connect the flash drive.\nPress 'Continue' after connecting the flash drive");
	   		 		dialog.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
	   		 			public void onClick(DialogInterface dialog, int which) {
	   		 				dialog.dismiss();
	   		 				//try again unless it's disconnected again
	   		 				if(Globals.gUSBSupport.gUSBDeviceList.size() > 0) nextDBBackupStage();
	   		 				else gForceQuit = 0;
	   		 			}
	   		 		});
	   		 		dialog.setNegativeButton("Exit Anyway", new DialogInterface.OnClickListener() {
	   		 			public void onClick(DialogInterface dialog, int which) {
	   		 				dialog.dismiss();
	   		 				doBackPressed();
	   		 			}
	   		 		});
	   		 		dialog.create().show();	
					return 0; 
				}
			}
			nextDBBackupStage();
		} else {
			DBFile dbFile = new DBFile();
			Globals.gDatabaseOperationInProgress = true;
			if(pathAwayDB != null) pathAwayDB.setDBLockedState(1);
			nativeLib.setDatabaseLock(1);
			// This activity receives DBFile's progress callbacks as a PWListener.
			dbFile.addListener(this);
			String databaseFullName = PathAwayDB.getDatabaseFullName();
			int operatorMode = nativeLib.getOperatorMode();
			String usbDBName = Globals.getDBNameForOperatorMode(operatorMode);
			
			//copy the database to the flash drive
			try {
				if(Globals.gUSBSupport == null) {
					Toast.makeText(getBaseContext(), "No Flash Drives found.", Toast.LENGTH_LONG).show();
				} else {
					int usbErr = Globals.gUSBSupport.copyToUSBFile(databaseFullName, usbDBName, true);
					// lastShutdown is set only when the USB copy succeeded.
					if(usbErr == 0) Globals.lastShutdown = true;
					saveBackupUSBDateStamp(usbErr, operatorMode);
				}
			} catch(Exception e) {
				Globals.LogException("PathAway","Failed Double Backup to USB File",e);
			}
			
			//then to the backup folder
			try {
				String backupFolder = Globals.getBackupFolder();
				if(backupFolder != null) {
					// With no backup folder, err stays -1 and is reported as a failure.
					err = dbFile.doubleBackupDatabase(backupFolder);
				}
			} catch(Exception e) {
				Globals.LogException("PathAway","Failed Double Backup Data",e);
				err = -4;
			}
			
			// The lock and flag are released only on failure. After a successful backup they stay
			// set here.
			if(err != 0) {
				String msg = "Double Backup Failed. Error: " + err;
				Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
				Globals.Log("PathAway", msg);
				Globals.gDatabaseOperationInProgress = false;
				if(pathAwayDB != null) pathAwayDB.setDBLockedState(0);
				nativeLib.setDatabaseLock(0);
			}
		}
			
		// Always 0 once past the early exits, even when the backup failed. The error is only shown
		// in the toast.
		return 0;
    }

}
