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

public class PathAwayPro extends Activity implements View.OnTouchListener, ExpandableListView.OnGroupClickListener,
    ExpandableListView.OnChildClickListener, SharedPreferences.OnSharedPreferenceChangeListener, PWListener {

    /**
     * Used to reach the UI thread from merge callbacks.
     */
    public static PathAwayPro mainActivity = null;

    private PathAwayView mView;   // PathAway view to be displayed
    
    public NativeLib nativeLib;           // native system lib
 
	private PathAwayDB pathAwayDB = null; // PathAway data stored in SQLite
	public boolean gAllDataLoading = false; // All Data Loading from SQLite indicated by this
	
   	public boolean inSubActivity=false;
   	
   	boolean gImportingAFile = false;
   	long gMergeDateStamp = 0;
   	boolean mCopyAfterMerge = false; // Copy data after merge is complete
   	String mMergeReport = "";
   	
   	/**
   	 * Only 0 and 1 are used here. The value is non-zero only during iCopyDatabase's copy.
   	 */
   	int gBackupPhase = 0; // 0=not doing, 1=DBcopy
    boolean gIsManualBackup = false;

    String lastErrorMessage = "";
	
    public int iMoveDBRecordsByTime(int op, int rType, long startDateStamp,
			long endDateStamp, long targetDateStamp, long duration) {
	    int result;
	    
	    // A corrupted database is never touched. -1 is returned and dbChanged is not called.
	    if (pathAwayDB.dbCorrupted)
	    	return -1;
	
	    result = pathAwayDB.moveDBRecordsByTime(dbContext(),
	    		op, rType, startDateStamp, endDateStamp, targetDateStamp, duration);
	    
	    // dbChanged runs whatever moveDBRecordsByTime returned.
	    dbChanged();
	    return result;
	}

	private int iDeletePoint(DBInfoType DBInfo, long lParam , long pointDBIDStart, long pointDBIDEnd, boolean deep) {
		if (pathAwayDB.dbCorrupted)
			return -1;
		
	    int result = pathAwayDB.deletePoint(dbContext(), DBInfo, lParam,pointDBIDStart,pointDBIDEnd,deep);
	    
	    dbChanged();
	    return result;
	}
		
	private long iWritePointInfoType(DBInfoType DBInfo, long lParam , PointInfoType ptInfo, boolean setCurrentFlag) {
		if (pathAwayDB.dbCorrupted)
			return -1;

	    // The writePoint outcome is not checked. 0 is returned after any write on a database that
	    // is not corrupted.
	    pathAwayDB.writePoint(dbContext(), DBInfo, lParam , ptInfo, setCurrentFlag);
	    
	    dbChanged();
	    return 0;
	}

	private long iDBSeekRecordNumber(DBInfoType DBInfo, int recordNumber) {
		int result;

    	// Seek to the requested record and return the IndexID of that point
	    result = pathAwayDB.seekPointRecordNumber(dbContext(), DBInfo, recordNumber);
	    
	    // 0 from the database means the seek succeeded. -1 is the not-found value, so a real
	    // record ID can never be -1.
	    if (result == 0) 
	    	return DBInfo.onRecordID;
	    else
	    	return -1; 
	}
	
	// Rebuild the time stamps in the database
	private int iDBRebuildTimeStamps(String where, long gpsTimeZoneOffset, 
				long minDateStamp, long step, long currentDateStamp) {
		
		dbChanged();
		
		return pathAwayDB.rebuildTimeStamps(dbContext(), where,
				gpsTimeZoneOffset, 
				minDateStamp, step, currentDateStamp);
    }

	private int iDBRecalcStats(long lParam) {
		
		// A non-null DBInfo from getDBInfo is treated as success.
		if (pathAwayDB.getDBInfo(dbContext(), 0, 0, 
				null, lParam, true ) != null)
			return 0; // Success!
		else
			return -1;
	}
	
	private int iDBSeekRecordID(DBInfoType DBInfo, long recordID) {
		int result;

    	// Seek to the requested record and return the record number of that point
	    result = pathAwayDB.seekPointRecordID(dbContext(), DBInfo, recordID);
	    
	    if (result == 0) 
	    	return DBInfo.onRecordNumber;
	    else
	    	return -1; 
	}

	private int iDBGetRecordNumber(DBInfoType DBInfo, long lParam) {
	    
	    return DBInfo.onRecordNumber; 
	}

	private long iDBGetCurrentRecordID(DBInfoType DBInfo) {
	    
	    return DBInfo.onRecordID;
	}

	// Seek to the first record and get the record information
	private long iDBSeekFirstRecord(DBInfoType DBInfo) {
		int result;

    	// Seek to the requested record and return the IndexID of that point
	    result = pathAwayDB.seekPointFirst(dbContext(), DBInfo); 
	    
	    if (result == 0) 
	    	return DBInfo.onRecordID;
	    else
	    	return -1; 
	}

	private double iDBSeekRange(DBInfoType DBInfo, double minLat, double minLong, double maxLat, double maxLong) {
		double result;
	    result = pathAwayDB.seekFirstLongitude(dbContext(), DBInfo, minLong);		    
			    
	    return result; 
	}
	
	private long iDBSeekNextRecord(DBInfoType DBInfo, int op) {
		int result;

    	// Seek to the requested record and return the IndexID of that point
	    result = pathAwayDB.seekPointNext(dbContext(), DBInfo,op); 
	    
	    if (result == 0) 
	    	return DBInfo.onRecordID;
	    else
	    	return -1; 
	}
	
	private long iDBSeekPrevRecord(DBInfoType DBInfo) {
		int result;

    	// Seek to the requested record and return the IndexID of that point
	    result = pathAwayDB.seekPointPrev(dbContext(), DBInfo); 
	    
	    if (result == 0) 
	    	return DBInfo.onRecordID;
	    else
	    	return -1; 
	}
	
	private long iDBSeekLastRecord(DBInfoType DBInfo) {
		int result;

    	// Seek to the requested record and return the IndexID of that point
	    result = pathAwayDB.seekPointLast(dbContext(), DBInfo); 
	    
	    if (result == 0) 
	    	return DBInfo.onRecordID;
	    else
	    	return -1; 
	}
	
	// Returns the number of point records with a specific pointName
	private int iDBGetNumPointRecordsWithPointName(long pointName) {
		return pathAwayDB.getNumPointRecordsWithPointName(dbContext(), pointName );
		
	} 

	// Returns the number of pointName records with a particular pointType
	private int iDBGetNumPointRecords(int rType, int pointType, long pointName) {
		return pathAwayDB.getNumPointRecords(dbContext(), rType, pointType, pointName, false);
	} 
	
	// Returns the number of records with a specific pointName
	private int iDBGetNumRecordsWithPointName(DBInfoType DBInfo) {
		return pathAwayDB.getNumRecordsWithPointName(dbContext(), DBInfo );
		
	} 

	private int iDBGetNumRecords(DBInfoType DBInfo) {
		return pathAwayDB.getNumRecords(dbContext(), DBInfo);
	}

	private int iDBNumRecords(DBInfoType DBInfo) {
		return iDBGetNumRecords(DBInfo);
	}

	private int iDBGetTimeZoneOffset(DBInfoType DBInfo) {
	    // The long offset is narrowed to int.
	    return (int)DBInfo.timeZoneOffset;
	    
	}

	private int iDBGetDBVersion(DBInfoType DBInfo) {
	    return DBInfo.version;
	    
	}
	
	void iRestoreBackup() {
                
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Restore Database");
		builder.setMessage("Please confirm Restore from backup. " +
				"This will replace the database on the "+ Globals.whachamacallit + " with the most recent backup on the SD-Card.");
		builder.setNegativeButton(R.string.cancelstring, 
				new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	Toast.makeText(getBaseContext(), 
	            		"Restore Database Cancelled. " + Globals.whachamacallit + " Database will continue to be used.",
	            		Toast.LENGTH_LONG).show();
		    	
		   		inSubActivity = false;
		   		
		   		if (mView != null)
		   			mView.pwInvalidate();

		   		dialog.cancel();
		   		
		   		// Cancelling the restore also ends the all-data-loading state.
		   		gAllDataLoading = false;
		    }
		});
		builder.setPositiveButton("Restore", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				inSubActivity = false;
				
				dialog.dismiss();
				
				// Actually Restore the data
				iRestoreAllData();
				
			}//onClick
		});//Positive Button
	
		// Not cancelable, so only the two buttons can close the dialog. Each of them resets
		// inSubActivity, which is set just before the dialog is shown.
		builder.setCancelable(false);
		inSubActivity = true;
		builder.create().show();
		
	} // iRestoreBackup

	// Actually clear the change flags. It is done in a background thread
	void clearAllChangeFlags() {
		
		// The flag clearing runs off the UI thread. Progress and message boxes are closed through
		// runOnUiThread because dialogs must be touched on the main thread.
		Thread t = new Thread() {
	    	public void run() {
	    		
	    		pathAwayDB.setDBLockedState(0);
	    		// The native lock is held for the whole flag-clearing pass and released only in
	    		// the UI callback.
	    		nativeLib.setDatabaseLock(1);

    			Globals.gDatabaseOperationInProgress = true;

			    // Run the code to flip all change flags
			    pathAwayDB.clearAllRecordUpdateFlags(PathAwayPro.this, true, true, false);
			    
			    // Release the dialog boxes from the main thread
		    	runOnUiThread(new Runnable() {
		            public void run() {
		            	PathAwayApp pathAwayApp=(PathAwayApp)getApplicationContext();
    		    		closeProgressBar();
		    		    PathAwayApp.finishProgress();
		    		    
		    			Globals.gDatabaseOperationInProgress = false;
		            	pathAwayDB.setDBLockedState(0);
		            	nativeLib.setDatabaseLock(0);

		    			// lastErrorMessage is appended to the completion message, even when it is
		    			// empty.
		    			iMessageBoxOK("PathAway", "Clear All Change Flags completed." + lastErrorMessage);
		            } 
		    	});
	    	}
	    };
	
	    t.start();

	} // clearAllChangeFlags

	// View the reports for the current database details
	void iDataReports( long lParam ) {

		Intent i = new Intent(getBaseContext(), Globals.getClass("ReportsDialog"));
		Bundle bundle = new Bundle();
		bundle.putString("what", "nothing");
		bundle.putLong("dbID", lParam);
		i.putExtras(bundle);

		// 72 is the request code that identifies the reports activity result.
		startActivityForResult(i, 72);		// Reports
	 
	}

	void iClearAllChanges() {
	    // Prompts for confirmation before clearing the change flags
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Clear Database Change Flags");
		builder.setMessage("Please confirm. " +
				"This will clear all of the changes in the database on the "+ 
				Globals.whachamacallit + ". " +
				"Clearing the change flags will retain all of the data but the " +
				"database will not merge with a master database.");
		builder.setNegativeButton(R.string.cancelstring, 
				new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	inSubActivity = false;
		   		dialog.cancel();
		    }
		});
		builder.setPositiveButton("Clear Changes", 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				inSubActivity = false;
				dialog.dismiss();
				
				clearAllChangeFlags();
			}//onClick
		});//Positive Button
	
		// Not cancelable, so only the two buttons close the dialog, and both reset inSubActivity.
		builder.setCancelable(false);
		inSubActivity = true;
		builder.create().show();
		
	} // iClearAllChanges
	
	void iDistributeData() {
		// Back up the database for the current operator mode to the backup folder
		
		int result = -1;
		String dataBackupFolder="";
		
        if (Globals.edition!=17)
    		return;		

	    dataBackupFolder=Globals.getBackupFolder();
		DBFile f = new DBFile();  // copy database
		f.addListener( this);
		// With a null backup folder, result stays -1, so the failure branch reports error -1.
		if (dataBackupFolder != null) 
			try {
				
				Globals.gDatabaseOperationInProgress = true;

				if (pathAwayDB != null)
					pathAwayDB.setDBLockedState(1);
				nativeLib.setDatabaseLock(1);

				// Find the master database to copy
		    	String masterDBName = Globals.getDBNameForOperatorMode(
		    			nativeLib.getOperatorMode());

	            result = f.backupDatabase(PathAwayDB.getDatabaseFullName(), 
	            		dataBackupFolder, masterDBName, null);
                
			} catch (Exception e) {
				Globals.LogException("PathAway", "Failed Distribute Data", e);
                result = -4;
			}
		
		// On failure the lock and the in-progress flag are cleared. On success they remain set.
		if (result!=0) {
			String msg = "Distribute Data Failed. Error: "+ result;
        	Toast.makeText(getBaseContext(), msg,  Toast.LENGTH_LONG).show();
        	Globals.Log("PathAway", msg);
        	
    		Globals.gDatabaseOperationInProgress = false;
        	if (pathAwayDB != null)
        		pathAwayDB.setDBLockedState(0);
			nativeLib.setDatabaseLock(0);

		}
		
	}
	
	// Copy the database to the given folder
	private int iCopyDatabase(String copyToFolder) {
		
		int result = -1;
		
		if (gImportingAFile)
			return 0;
		
		// A copy already in progress, or an import, makes this return at once without touching the
		// lock.
		if (gBackupPhase != 0)
			return 0;
		
		gBackupPhase = 0;
		gIsManualBackup = true;
		
        if (Globals.edition!=17)
    		return 0;		
        
        if (pathAwayDB == null)
        	return 0;
        
        // don't allow copy of a corrupted database
        if (pathAwayDB.dbCorrupted)
        	return 0;

        // don't allow copy on top of an update
        if (Globals.gDatabaseOperationInProgress)
        	return 0;
        
		try {
			DBFile f = new DBFile();  // copy database
			
			f.addListener( this);
			gBackupPhase = 1;
			
			if (pathAwayDB != null)
				pathAwayDB.setDBLockedState(1);
			nativeLib.getOperatorMode();

	    	// Copy the active database to the target folder
	    	String to = copyToFolder + PathAwayDB.getDatabaseName();
	    	String from = PathAwayDB.getDatabaseFullName();
        	// Copying onto the live database file is refused and reported as -6.
        	if (!to.equals(from) ) { // No backup to self !

        		result = f.copyDatabase(from, to);
				
			} else {
            	Toast.makeText(getBaseContext(), 
            			"Failed Copy. Can't copy to same folder", 
            			Toast.LENGTH_LONG).show();
            	Globals.Log("PathAway", "Failed Copy. Can't copy to same folder");
                result = -6;
			}

            
		} catch (Exception e) {
			Globals.LogException("PathAway", "Failed Copy Database", e);
            result = -4;
		}
		
		// gBackupPhase is 1 only while the copy call runs.
		gBackupPhase = 0;

		// The locked state is released here only on failure. On success the lock set above stays
		// in place.
		if (result!=0) {
			
			if (pathAwayDB != null)
				pathAwayDB.setDBLockedState(0);
			nativeLib.setDatabaseLock(0);

	    	String msg = "Local Backup Failed. Error: "+ result;
        	Toast.makeText(getBaseContext(), msg,  Toast.LENGTH_LONG).show();
        	Globals.Log("PathAway", msg);
		}
		
		// Always returns 0. Failures are reported only through the toast and the log.
		return 0;
		
	}

	public void iUpgradeDatabase() {
		// An upgrade merges everything and never copies back to the flash drives afterwards.
		mCopyAfterMerge = false;
		pathAwayDB.gUpgradeDatabaseByMergeAll = true;
		iMergeFile();
	}

	public void iMergeData(int copyAfterMerge) {
	    // Prompts for confirmation before merging

	    if (Globals.edition!=17)
    		return;		

	    // Check for valid USB devices
	    if (Globals.gUSBSupport == null) {
	    	iMessageBoxOK("PathAway", "No Flash Drives found.");
			return;
		}
	    
	    // Check for valid operator mode
	    if (nativeLib.getOperatorMode() < 3)
	    	return;
	    
	    String masterOperName = nativeLib.getOperatorName();
		int saSuperUser = nativeLib.getSuperMode(); // is super user mode
		// This only warns. The merge prompt is still shown afterwards.
		if ( !Globals.isMasterOperatorName(masterOperName) && 
				(saSuperUser == 0)) {
        	iMessageBoxOK("*** WARNING ***", 
        			"Master Flash drive not found. You cannot perform any Merges with out it inserted.\n" +
        			"Please insert it or create a new Master drive under \"Create Master Flash Drive\"");
		}
	
		int mergedDevices = 0;
		if (gMergeDateStamp != 0)
			mergedDevices = pathAwayDB.getMergedCount(dbContext(), gMergeDateStamp);
		// Now check the current number of devices
		int numDevices = Globals.gUSBSupport.getValidDrivesCount( dbContext() );
		
		String deviceList = getUSBDeviceListStr( );
		
		// One more drive than gLicenseCount is allowed. For example, gLicenseCount 4 gives 5
		// drives.
		int numLicensedDevices = Config.gLicenseCount + 1;
		String msg="";
		if (mergedDevices > 0) {
			msg += "You have merged " + mergedDevices + " of " + 
						numLicensedDevices + " flash drives.";
			// For example, with 2 merged, 2 detected and 5 licensed, 2+2 is less than 5, so 5-2-2
			// = 1 license remains.
			if (mergedDevices + numDevices < numLicensedDevices ) {
				msg += "There are " + numDevices + " flash drives detected. " + 
					"After merging you will have " + 
					(numLicensedDevices - numDevices - mergedDevices) + 
					" licenses remaining.";				
			} else if (mergedDevices + numDevices == numLicensedDevices ) {
				msg += "After merging these " + numDevices + ", all " + numLicensedDevices + " licenses will be merged.";				
			} else {
				msg += "There are " + numDevices + " flash drives found and you have already merged " + 
							mergedDevices + 
					". Your license only allows up to " + (Config.gLicenseCount) +
					". \nMerging these flash drives will require increasing your license to " + 
					(numDevices + mergedDevices) + ".";
			}
			
		} else { // Normal usage, no merged database yet
			if ( numDevices < numLicensedDevices) {
				msg = "There are " + numDevices + " of " + numLicensedDevices + " flash drives detected. " +
				"It is recommended that all licensed flash drives are present before merging. ";
				
			} else if ( numDevices == numLicensedDevices) {
				msg = "All " + numDevices + " license flash drives detected.";
					
			} else {
				msg = "There are " + numDevices + " flash drives found. " +
				"Your license only allows up to " + (numLicensedDevices) +
				". \nMerging these flash drives will require increasing your license to " + 
				numDevices + ".";
			}
			
		}
		
		
		// The device list is appended only when at least one drive was detected.
		if (numDevices > 0)
			msg += " Current Flash Drives:\n" + deviceList;
				
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("Merge Data")
    			.setMessage("This operation will merge all of the data on all Flash drives to the "+
    	    			Globals.whachamacallit + " master database.\n" +
    					msg +
    					"\nPress Start to begin the merge." )
		       .setPositiveButton("Start", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           	dialog.dismiss();
					doMergeData(copyAfterMerge);
				}
		    })
		    .setNegativeButton("Cancel", null)
		    .create()
		    .show();
	    
	}
	
	public void doMergeData(int copyAfterMerge) {
	    
	    // Check for valid USB devices
	    if (Globals.gUSBSupport == null) {
	    	Toast.makeText(getBaseContext(), "No Flash Drives found.",  Toast.LENGTH_LONG).show();
			return;
		}
	    
	    // Any non-zero value requests the copy back to the flash drives after the merge.
	    mCopyAfterMerge = (copyAfterMerge!=0); // and after merge copy database to flash drives

	    // Pre-process Data
	    try { // Wrap so we clean up if there is an error
	    	
			PathAwayApp.createProgressDialog(this, "Merge", 
					"Merging All Flash Drives");
			PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getText(R.string.cancel), 
					new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	PathAwayApp pathAwayApp=(PathAwayApp)getApplicationContext();
	            	Toast.makeText(getBaseContext(), 
	            			"Merge Flash Drives cancelled.", 
	            			Toast.LENGTH_LONG).show();
	            	// Cancel releases the native lock and the in-progress flag as soon as it is
	            	// pressed.
	            	nativeLib.setDatabaseLock(0);
	        		Globals.gDatabaseOperationInProgress = false;
	            	dialog.dismiss();
	            }
	        });	
			
			
			inSubActivity = true;
			PathAwayApp.progressDialog.show();

			// Registers this activity as a listener on pathAwayDB before the merge thread starts.
			pathAwayDB.addListener(this);
			
		} catch (Exception e) {
	    	Globals.LogException("PathAway", "Error Merging Data: ", e);
			return;
		}
		
		// After pre-processing is complete set operation in progress
	    nativeLib.setDatabaseLock(1);
	    // Free up temporary memory before merging
	    nativeLib.freeTempMem();
	    Globals.gDatabaseOperationInProgress = true;
	    
	    Thread t = new Thread() {
	    	public void run() {
	    		// Merge all files that came from devices into our local database
	    		String folder = Globals.getMassDir();
	    		// gMergeDateStamp is written on the merge thread. iMergeData later reads it to
	    		// count drives already merged in this session, and skips that count while it is
	    		// still 0.
	    		gMergeDateStamp = pathAwayDB.startMergeSessionDateStamp(PathAwayPro.this);
	    		Globals.gUSBSupport.mergeAllUSBDrives(PathAwayPro.this, 
	    				folder + "MergeMe.db", 
	    				PathAwayDB.getDatabaseName(), gMergeDateStamp); 

	    	}
	    };
	    
		// Set priority high on thread
		try {
			// setPriority can throw a SecurityException. It is caught so the merge still runs at
			// the default priority.
			if (t.getPriority() < Thread.MAX_PRIORITY)
				t.setPriority(Thread.MAX_PRIORITY);
		} catch (Exception e) {
	    	Globals.LogException("PathAway", "Could not set Thread Priority", e);
		}
		
		t.start();
	}
	
	public void mergeAndArchiveCompleted(final int err) {
    	// After the merge is complete this is called
    	Thread t = new Thread(){
	
    		public void run() {
		    	if (PathAwayApp.progressDialog != null)
		    		PathAwayApp.progressDialog.setMessage(
			    			"Reloading all Data");
				
			    // Check that it did not get interrupted
   	            if (PathAwayApp.isProgressCancelled()) {
		              // A cancelled progress dialog turns off the copy back to the flash drives,
		              // but the merge result is still reported below.
		              mCopyAfterMerge = false; // cancel the flash copy
				} // boxCancelled

			    PathAwayApp.finishProgress();
    	    	
			    // Now delete the merge file
				String massDir = Globals.getMassDir();
				String fileOnDevice = massDir + "MergeMe.db";
				String journalFile = massDir + "MergeMe.db-journal";
				// Both deletes are always attempted. File.delete() returns false for a missing
				// file rather than throwing, and any exception here is ignored so that cleanup
				// still reaches the unlock.
				File f = new File(fileOnDevice);
				try {
					f.delete();
					f = new File(journalFile);
					f.delete();
				} catch (Exception e) {}
				
    	    	// The native lock and the in-progress flag are released only after the merge file
    	    	// and its journal are removed, so no other database operation can start while
    	    	// those files still exist.
    	    	Globals.gDatabaseOperationInProgress = false;
	        	nativeLib.setDatabaseLock(0);
    	    	
		        if  (err !=0) { // Error Merging Data
		    		String msg;
		        	// -123 is reported as "no drives merged" rather than as a failure code.
		        	if( err == -123)
		        		msg="No Flash Drives Merged.\n" + Globals.gUSBSupport.lastErrorMessage;
		        	else
		                msg="Merge Failed. Error: "+ err + ".\n" + Globals.gUSBSupport.lastErrorMessage;
		        	
		    		iMessageBoxOK("PathAway", msg);
		        	
		        	Globals.Log("PathAway", msg);
		        } else {
		            
		    		// The merge date is stored in seconds since the epoch, not milliseconds.
		    		Config.gFlashDriveMergeDateStamp = System.currentTimeMillis() / 1000L;
		            
		        	PathAwayPro.this.setCurrentDeviceDatabaseMergeDate(Config.gFlashDriveMergeDateStamp);

	    			String list = getUSBDeviceMergedStr( );

	    			// Get the Report on what took place
	    	        String report = PathAwayPro.this.pathAwayDB.mergeReportString+
		    			"\nTotals:\n" + 
		    			"New "+PathAwayPro.this.pathAwayDB.mergeTotalNewPoints+
						", Updated: "+ PathAwayPro.this.pathAwayDB.mergeTotalUpdatePoints+
						", Tracks: "+ PathAwayPro.this.pathAwayDB.mergeTotalTracks;
	    	        PathAwayPro.this.mMergeReport = "Drives: " + Globals.gUSBSupport.drivesCopied + 
	    	        	"\n" + report + "\n";
	    	        
		            // When doMergeData was asked to copy after merging, the confirmation prompt is
		            // skipped and the copy starts at once.
		            if (mCopyAfterMerge) { // Copy after merge
	        	        finishMerge(true);
	    	        } else {
		    	        
		    	        AlertDialog.Builder builder=new AlertDialog.Builder(PathAwayPro.this);
		    	    	builder.setTitle("Merge Completed")
		    	        	.setMessage("Data has been collected and merged.\n\n" +
		    	        		mMergeReport + 
		    	        			"\nDo you want to finalize the merge and copy the data back to " +
		    	        			"the Flash Drives?\n" +
		    	        			"If you have more flash drives to merge, then you should Cancel and insert them " +
		    	        			"now and run Merge again.\n" + 
		    	 	       			list
		    	 	       	)
		    	        	.setPositiveButton("Copy to Flash Drives", new DialogInterface.OnClickListener() {
		    	            	public void onClick(DialogInterface dialog, int id) {
		    	            		dialog.dismiss();
		    	        	        finishMerge(true);
		    					}// onClick
		    	        	})// Positive Button
		    	        	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    	            	public void onClick(DialogInterface dialog, int id) {
		    	            		dialog.dismiss();
		    	        	        finishMerge(false);
		    					}// onClick
		    	        	});// negative Button
		    	        builder.setCancelable(true);
		     	        AlertDialog aDialog = builder.create();
		     	        aDialog.show();
	    	        }  
		        	
		        }	// Merge Completed
		        
    	} // run
    }; // Thread t


    	// The Thread object is only used as a Runnable here, so run() executes on the UI thread
    	// and never starts a new thread. That is what lets it build and show AlertDialogs
    	// directly. It relies on mainActivity having been set.
    	PathAwayPro.mainActivity.runOnUiThread(t);
	}

	void iProcessEndOfSeason() {
	    
	    // Pre-process Data
	    try { // Wrap so we clean up if there is an error
	    	
			PathAwayApp.createProgressDialog(this, "End of Season", 
					"Processing End of Season Reconcilliation");
			PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getText(R.string.cancel), 
					new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	PathAwayApp pathAwayApp=(PathAwayApp)getApplicationContext();
	            	Toast.makeText(getBaseContext(), 
	            			"End of Season process cancelled.", 
	            			Toast.LENGTH_LONG).show();
	            	nativeLib.setDatabaseLock(0);
	        		Globals.gDatabaseOperationInProgress = false;
	            	dialog.dismiss();
	            }
	        });	
			
			inSubActivity = true;
			PathAwayApp.progressDialog.show();
			
		} catch (Exception e) {
	    	Globals.LogException("PathAway", "Error Processing End of Season Data: ", e);
			return;
		}
		
		// After pre-processing is complete set operation in progress
	    nativeLib.setDatabaseLock(1);
	    Globals.gDatabaseOperationInProgress = true;
		
	    Thread t = new Thread() {
	    	public void run() {

	    		pathAwayDB.processEndOfSeason( PathAwayPro.this, true);
			    
			    // Release the dialog boxes from the main thread
		    	runOnUiThread(new Runnable() {
		            public void run() {
		            	PathAwayApp pathAwayApp=(PathAwayApp)getApplicationContext();
      		    		// The lock and the in-progress flag are released on the UI thread together
      		    		// with the progress dialog.
      		    		closeProgressBar();
				    	PathAwayApp.finishProgress();
		    		    
		    			Globals.gDatabaseOperationInProgress = false;
		            	nativeLib.setDatabaseLock(0);

		    			iMessageBoxOK("PathAway", "End of Season Processing Completed.");
		            } 
		    	});
		    		
	    	}
	    };
	    
		t.start();
	}

} // PathAwayPro
