package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;
import java.util.ArrayList;

public class PathAwayPro extends Activity
    implements View.OnTouchListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, SharedPreferences.OnSharedPreferenceChangeListener, PWListener {

	/**
	 * This static handle lets callbacks created elsewhere, such as the route-point result handler,
	 * post work to the main activity. It is null until assigned.
	 */
	public static PathAwayPro mainActivity = null;
    private PathAwayView mView;
	public NativeLib nativeLib;
	private PathAwayDB pathAwayDB = null;
	/**
	 * True while a launched sub-activity or a modal confirmation owned by this activity is open.
	 * Every launch path sets it just before showing.
	 */
	public boolean inSubActivity = false;
	public boolean inSubDialog = false;
	
	ArrayList<Uri> gInputFileArray = null;
	int gInputFileCurrentIndex = 0;
	boolean gImportingAFile = false;
	
	private void iEditPointDialogParam(long dbID, String pointName, String notes,
			String iconStr, String gridStr, String northingStr,
			String eastingStr, String eleStr, String datumName,
			String images, 
			boolean isGrid, String eleUnits, String coordName,
			int pointType,
			boolean isNew) {

		Bundle bundle = new Bundle();

		bundle.putString("accountName", "");

		bundle.putBoolean("isNew", isNew);
		bundle.putLong("dbID", dbID);
		bundle.putInt("pointType", pointType);

		// Reset the native formatted-location state before reading the display name below, so the
		// name reflects format 0.
		nativeLib.editPointSetFormattedLocation(0);

		bundle.putString("PointName", pointName);
		bundle.putString("notes", notes);
		bundle.putString("iconStr", iconStr);
		bundle.putString("datumName", datumName);
		bundle.putString("gridStr", gridStr);
		bundle.putString("northingStr", northingStr);
		bundle.putString("eastingStr", eastingStr);
		bundle.putString("eleStr", eleStr);
		bundle.putString("images", images);
		bundle.putString("eleUnits", eleUnits);
		bundle.putString("CoordName", coordName);
		bundle.putBoolean("isGrid", isGrid);
		bundle.putInt("EditScope", 0);
		bundle.putString("pointDisplayName", nativeLib.editPointGetDisplayName());

		// PRO editions always open EditCoords. Plain Crawfisher opens it only when creating a new
		// point of type 4. Every other case opens EditPoint. Both paths use request code 2, so the
		// result handler cannot tell them apart by code. Only the EditCoords bundle carries
		// action=edit.
		if(!Globals.isCrawfisherPRO() && !(Globals.isCrawfisher() && isNew && pointType == 4)) {
			// Launch the EditPoint dialog
			Intent i = new Intent(this, Globals.getClass("EditPoint"));
    
			i.putExtras(bundle);		
	
			inSubActivity = true;
			startActivityForResult(i, 2);
		} else {
			bundle.putString("action", "edit");
			// Launch the EditCoords dialog
			Intent i = new Intent(this, Globals.getClass("EditCoords"));

			i.putExtras(bundle);

			inSubActivity = true;
			startActivityForResult(i, 2);
		}    
		
	}
	public boolean inSubDialog() {
		return inSubDialog;
	}
	public int iGotoRoutePointInfo(String routeDBName, long routeDBID,
			String pointDBName, long pointDBID, int currentRoutePointIndex,
			int nextRoutePointIndex, int currentRoutePointNumber,
			int nextRoutePointNumber, int countRoutePoints) {
		// Only one GotoPointHtml dialog at a time. The caller gets -1 when one is already open and
		// 0 once a new one is shown.
		if (inSubDialog()) return -1;
		new Intent(getBaseContext(), Globals.getClass("GotoPointHtml"));

		Bundle bundle = new Bundle();

		bundle.putString("routeDBName", routeDBName);
		bundle.putLong("routeDBID", routeDBID);
		bundle.putString("pointDBName", pointDBName);
		bundle.putLong("pointDBID", pointDBID);
		bundle.putInt("currentRoutePointIndex", currentRoutePointIndex);
		bundle.putInt("nextRoutePointIndex", nextRoutePointIndex);
		bundle.putInt("currentRoutePointNumber", currentRoutePointNumber);
		bundle.putInt("nextRoutePointNumber", nextRoutePointNumber);
		bundle.putInt("countRoutePoints", countRoutePoints);
		bundle.putString("pointDisplayName", nativeLib.editPointGetDisplayName());
		final GotoPointHtml dialog = new GotoPointHtml(this, getApplicationContext(), bundle);
		Globals.setRightJustifiedDialogWidth(dialog);
		dialog.setCancelable(false);
		dialog.show();
		// The flag is cleared in two places, the dismiss listener and the result callback, so it
		// resets however the dialog closes.
		inSubDialog = true;
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				inSubDialog = false;
			}
		});
		dialog.setDialogResult(new OnDialogResult(){
			public void finish(Bundle resultData){

				inSubDialog = false;
				dialog.dismiss();
				// The dialog reports which route point to target next, and native code moves the
				// route target to that index.
				final int nextRoutePointIndex = resultData.getInt("nextRoutePointIndex");
		        Thread runPointEdit = new Thread() {
		    		public void run() {
		    	        nativeLib.gotoRouteTargetIndex(nextRoutePointIndex, 1);
		    		}
		    	};
		    	mainActivity.runOnUiThread(runPointEdit);  	
			}
		});

		return 0;

	}
	private int iShowPointInfo(String dbName, String dbType, long dbID, String pointName,
			int index, int dataType) {
		Intent i = new Intent(getBaseContext(), Globals.getClass("ViewHtml"));

		i.putExtra("index", (long)index);
		if(dbType != null)
			i.putExtra("DBType", dbType);
		if(dbName != null)
			i.putExtra("DBName", dbName);

		i.putExtra("infoType", "point");
		i.putExtra("dbID", dbID);
		i.putExtra("dataType", dataType);
		// Index -1 or 0 gives a read-only view with no edit, discard or sharing extras and no map
		// snapshot. Any other index enables editing.
		if(index != -1 && index != 0) {
			i.putExtra("canEdit", true);
			// In edition 17, discard needs operator mode 3 or higher and point sharing is never
			// offered. Other editions always allow both.
			if(Globals.edition == 17) {					
				if(nativeLib.getOperatorMode() >= 3)
					i.putExtra("canDiscard", true);
			} else {
				i.putExtra("canDiscard", true);
				i.putExtra("sharing", true);				
			}
			if(pointName != null) i.putExtra("pointName", pointName);
			if(!Globals.isCrawfisher())
				Globals.saveMapScreen(dbName, dbType, dbID, 0, pointName, (long)index);			
		}
		inSubActivity = true;
		startActivityForResult(i, 13);
		return 0;
	}
	
	private int iShowDBInfo(String dbName, String dbType, long dbID, long recordID) {
		Intent i = new Intent(getBaseContext(), Globals.getClass("ViewHtml"));	
		// Index -1 tells ViewHtml this is database-level info rather than a single point.
		i.putExtra("index", (long)-1);
		i.putExtra("DBType", dbType);
		i.putExtra("DBName", dbName);
		i.putExtra("dbID", dbID);
		i.putExtra("dataType", 0);
		i.putExtra("infoType", "database");
		i.putExtra("canEdit", true);		
		// dbType must be non-null here. Map snapshots are saved only for non-point database types,
		// and never in Crawfisher builds.
		if(!dbType.startsWith("point") && !Globals.isCrawfisher())
			Globals.saveMapScreen(dbName, dbType, dbID, recordID, null, 0);
		// Database info is always shareable, even in edition 17, where only discard depends on
		// operator mode.
		if(Globals.edition == 17) {					
			if(nativeLib.getOperatorMode() >= 3)
				i.putExtra("canDiscard", true);
			i.putExtra("sharing", true);
		} else {
			i.putExtra("canDiscard", true);
			i.putExtra("sharing", true);				
		}
		inSubActivity = true;
		startActivityForResult(i, 14);
		return 0;
	}
	
	private void iConfirmChangeArea(final long dbID, final long recordID, final String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Change Area");
		builder.setMessage("This trap is in a different Area.\nDo you want to work this Area now?");
		builder.setPositiveButton(R.string.pw4remindermessageyesbutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						inSubActivity = false;
						dialog.dismiss();
	
						nativeLib.followRouteSelectTarget(dbID, recordID, name);
					}
				});
		builder.setNegativeButton(R.string.pw4remindermessagenobutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						inSubActivity = false;
					}
				});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {		
			@Override
			public void onDismiss(DialogInterface dialog) {
				inSubActivity = false;
			}
		});
		// The dialog is cancelable, so the dismiss listener is what clears inSubActivity when it
		// is closed with Back or an outside touch.
		builder.setCancelable(true);
		inSubActivity = true;
		builder.create().show();
	}
	
	void joinDatabases(final String dbType, final long fromdbID, final int fromFlags, final long fromRecordIndex, 
			final long todbID, final int toFlags, final long toRecordIndex, final int deleteSource) {
		PathAwayApp.createProgressDialog(this, "Join Databases", "Joining...");
		inSubActivity = true;
		PathAwayApp.progressDialog.show();
		nativeLib.setProgressState(0);
		// The order matters here. Native code is told a worker thread is coming before the thread
		// starts. The worker brackets its native call with start/stop, and the UI-thread block
		// re-attaches the main thread before any other native call.
		nativeLib.prepareForJNIBackgroundThread();
		// The flag is raised before start() so it already reads true between launching the thread
		// and the thread's first line. The worker sets it again, and only the UI-thread completion
		// clears it.
		Globals.gInJNIBackgroundThread = true;
		new Thread()
		{
			public void run() {

				Globals.gInJNIBackgroundThread = true;
				nativeLib.startJNIBackgroundThread();
				// err comes back from native code and is handed unchanged to
				// joinDatabasesFinished, where it is interpreted.
				final int err = nativeLib.joinDatabases(dbType, fromdbID, fromFlags, fromRecordIndex, todbID, toFlags, toRecordIndex, deleteSource);
				PathAwayApp.progressDialog.setProgress(100);			
				nativeLib.stopJNIBackgroundThread();
				runOnUiThread(new Runnable() {
					public void run() {
						inSubActivity = false;
						// Re-attach before joinDatabasesFinished, because that callback runs
						// native code on the main thread again.
						nativeLib.attachMainThread();
						Globals.gInJNIBackgroundThread = false;
						closeProgressBar();
						nativeLib.joinDatabasesFinished(dbType, fromdbID, todbID, err);
					}
				});
			}
		}.start();

	}
	
	private void splitDatabase(final String name, final long dbID, final int DBType, final int TrackType, final long SplitRecordAt, final int flags) {
		PathAwayApp.createProgressDialog(this, "Split Databases", "Splitting...");
		inSubActivity = true;
		PathAwayApp.progressDialog.show();
		nativeLib.setProgressState(0);
		nativeLib.prepareForJNIBackgroundThread();
		Globals.gInJNIBackgroundThread = true;
		new Thread()
		{
			public void run() {

				Globals.gInJNIBackgroundThread = true;
				// This is the same background-thread protocol as joinDatabases: start, work, set
				// progress to 100, stop, then finish on the UI thread.
				nativeLib.startJNIBackgroundThread();
				final int err = nativeLib.splitDatabase(name, dbID, DBType, TrackType, SplitRecordAt, flags);
				PathAwayApp.progressDialog.setProgress(100);			
				nativeLib.stopJNIBackgroundThread();
				runOnUiThread(new Runnable() {
					public void run() {
						nativeLib.attachMainThread();
						Globals.gInJNIBackgroundThread = false;
						inSubActivity = false;
						closeProgressBar();
						nativeLib.splitDatabaseFinished(name, dbID, DBType, TrackType, err);
					}
				});
			}
		}.start();
	}
	private void iJoinDatabaseDialog(String dbFromName, long dbFromDBID,
			String dbType, long dbFromRecordNumber, int fromFlags, long dbToDBID,
			long dbToRecordNumber, int toFlags) {
		try {

			Intent i = new Intent(this, JoinDatabaseDialog.class);
            i.putExtra("dbFromName", dbFromName);
            i.putExtra("dbType", dbType);
            i.putExtra("dbFromDBID", dbFromDBID);
            i.putExtra("dbToDBID", dbToDBID);
            i.putExtra("dbFromRecordNumber", dbFromRecordNumber);
            i.putExtra("dbToRecordNumber", dbToRecordNumber);
            i.putExtra("fromFlags", fromFlags);
            i.putExtra("toFlags", toFlags);
            
        	// Request code 59 identifies the join dialog's result.
        	startActivityForResult(i, 59);
		} catch(Exception ex) {
			// A failure to launch the join dialog is logged and swallowed, and nothing else
			// happens.
			Log.e("PathAway", "contectMenu: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	private void iConfirmSplitDatabase(final String name, final long dbID, final int DBType, final int TrackType, final long SplitRecordAt, final int flags) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String typeName;
		typeName = getString(R.string.pointdatabasesstring);
		if(Globals.isCrawfisher()) {
			// DBType 13360 is labelled route or track according to TrackType, and every other type
			// keeps the point-database label. Both editions choose the same label.
			if(DBType == 13360) {
				if(TrackType != 0) {
					typeName = getString(R.string.routestring);
				} else {
					typeName = getString(R.string.trackstring);
				}
			}
		}  else  {
			if(DBType == 13360) {
				if(TrackType != 0) {
					typeName = getString(R.string.routestring);
				} else {
					typeName = getString(R.string.trackstring);
				}
			}
		}
		String message;
		// flags 1 means delete to end, -1 means delete to start, and any other value means a plain
		// split. The split message uses typeName twice.
		if(flags == 1) {
			builder.setTitle(R.string.deletetoendstring);
			message = String.format(getString(R.string.deletetoendmessage), typeName);
		} else if(flags == -1) {
			builder.setTitle(R.string.deletetostartstring);
			message = String.format(getString(R.string.deletetostartmessage), typeName);
		} else {
			builder.setTitle(getString(R.string.splitstring) + " " + typeName);
			message = String.format(getString(R.string.splitdatabasemessage), typeName, typeName);
		}
		
		builder.setMessage(message + ".\n" + getString(R.string.pleaseconfirmstring) + "?");
		builder.setPositiveButton(R.string.pw4remindermessageyesbutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The flag is cleared before splitDatabase, which sets it true again while
						// its progress dialog is shown.
						inSubActivity = false;
						dialog.dismiss();
						splitDatabase(name, dbID, DBType, TrackType, SplitRecordAt, flags);
					}
				});
		builder.setNegativeButton(R.string.pw4remindermessagenobutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						inSubActivity = false;
					}
				});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {		
			@Override
			public void onDismiss(DialogInterface dialog) {
				inSubActivity = false;
			}
		});
		builder.setCancelable(true);
		inSubActivity = true;
		builder.create().show();
	}
	private void iConfirmMoveTargetToCurrentRoute(final long dbID, final long recordID, final String name, final int iLat, final int iLong) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Change Area for Trap");
		builder.setMessage("This trap is in a different Area.\nDo you want to move this trap to the current Area?");
		builder.setPositiveButton(R.string.pw4remindermessageyesbutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						inSubActivity = false;
						// iLat and iLong are passed through unchanged to native code, which places
						// the trap in the active route.
						nativeLib.moveTargetToActiveRoute(dbID, recordID, name, iLat, iLong);
					}
				});
		builder.setNegativeButton(R.string.pw4remindermessagenobutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						inSubActivity = false;
					}
				});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {		
			@Override
			public void onDismiss(DialogInterface dialog) {
				inSubActivity = false;
			}
		});
		builder.setCancelable(true);
		inSubActivity = true;
		builder.create().show();
	}
	private void showMaintenanceDialog() {
		Intent i = new Intent(this, Globals.getClass("MaintenanceDialog"));   
		startActivityForResult(i, 65);
	}
	private void showSupportDialog() {
		Intent i = new Intent(this, Globals.getClass("SupportDialog"));   
		startActivityForResult(i, 62);
	}
	private void iShowMaintenanceDialog() {
		showMaintenanceDialog();
	}
	private int iGetDBPreview(String dbName, String dbType, long dbID) {
		if(!dbType.startsWith("point") && !Globals.isCrawfisher())
			Globals.saveMapScreen(dbName, dbType, dbID, 0, null, 0);
		return 0;
	}
	private int iShowLogFile(String fileName) {
		Intent i = new Intent(getBaseContext(), Globals.getClass("ViewHtml"));	
		i.putExtra("DBType", "log");
		i.putExtra("DBName", fileName);
		i.putExtra("infoType", "log");
		inSubActivity = true;
		startActivityForResult(i, 51);

		return 0;
	}
	private int iEditDBInfo(long dbID, String name, String displayName, String dbType, String iconStr,
			String notes, long recordID, boolean storeNewPoints, boolean isNew, boolean showOnMap, boolean showDetails, boolean canDiscard, boolean justStopped) {
		Bundle bundle = new Bundle();

		bundle.putBoolean("isNew", false);
		bundle.putInt("ID", -1);	
		bundle.putLong("dbID", dbID);
		bundle.putString("name", name);
		bundle.putString("notes", notes);
		bundle.putString("iconStr", iconStr);
		bundle.putString("displayName", displayName);
		bundle.putString("dbType", dbType);
		bundle.putBoolean("isNew", isNew);
		// The add-points option is offered exactly when details are not being shown.
		bundle.putBoolean("showAddPoints", !showDetails);
		bundle.putBoolean("storeNewPoints", storeNewPoints);
		bundle.putBoolean("showOnMap", showOnMap);
		bundle.putBoolean("showDetails", showDetails);
		bundle.putBoolean("canDiscard", canDiscard);
		bundle.putBoolean("justStopped", justStopped);
		if(!dbType.startsWith("point") && !Globals.isCrawfisher())
			Globals.saveMapScreen(name, dbType, dbID, recordID, null, 0);
		// Launch the EditDBInfo dialog
		Intent i = new Intent(getBaseContext(), Globals.getClass("EditDBInfo"));

		i.putExtras(bundle);

		inSubActivity = true;
		startActivityForResult(i, 40);
		return 0;
	}
	/**
	 * This replaces any pending import list and restarts at its first entry with no file marked in
	 * progress. A redraw is requested only if the view exists.
	 */
	public void importFileList(ArrayList<Uri> inputFileArray) {
		gImportingAFile = false;
		gInputFileCurrentIndex = 0;
		gInputFileArray = inputFileArray;
		if(mView != null) mView.pwInvalidate();
	}
	void reportImportDataFile(String fileName, String fileLabel, final int progressErr) {

		// This may be called from a worker, so all UI work, including closing the progress bar, is
		// posted to the UI thread.
		runOnUiThread(new Thread() {
    		public void run() {
    			closeProgressBar();
    			String msg;
    			// The result codes are 0 for imported, 2 for map already exists and -238 for a
    			// missing license file. Any other value shows the generic import error.
    			if (progressErr == 0) {
    				msg = getResources().getText(R.string.pw58importedsuccessfullystring).toString();
    			} else if (progressErr == 2) {
    				msg = getResources().getText(R.string.pw59mapexistsstring).toString();
    			} else if (progressErr == -238) {
    				msg = "Missing LicenseInfo.csv file";
    			} else {
    				msg = getResources().getText(R.string.pw58errorimportingstring).toString();
    			}
    			iMessageBoxOK(getResources().getText(R.string.pw55importstring).toString(), msg);
    			if(mView != null) mView.pwInvalidate();
    			return;
    		}
    	});

		return;
	}
	private void confirmPurgeDeletedData() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Purge Deleted and Historical Data");
			builder.setMessage(
					"Are you sure you want to remove all of your Deleted and historical data?");
			builder.setPositiveButton(R.string.pw4remindermessageyesbutton,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							purgeDeletedData();
						}
					});
			builder.setNegativeButton(R.string.pw4remindermessagenobutton,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			// Purging is irreversible, so this confirmation cannot be dismissed without choosing
			// Yes or No. The hidden-area confirmation below can be cancelled.
			builder.setCancelable(false);
			builder.show();
		} catch (Exception ex) {
			Globals.LogException("PathAway", "Purge Failed", ex);
		}
	}
	/**
	 * This returns 0 at once, and the deletion finishes on a worker thread. The database stays
	 * locked (1) until either the Cancel button or the completion block sets the lock back to 0.
	 */
	public int deleteAllDisabledDatabases(int dbType, int timeOut) {
		PathAwayApp.createProgressDialog(this, "Deleting Hidden Areas", "Deleting Hidden Areas");
		PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
       		 getText(R.string.cancel),
       		 new DialogInterface.OnClickListener() {
       			 public void onClick (DialogInterface dialog, int whichButton) {
       				 // Cancel releases the lock and ends the progress display.
       				 PathAwayApp app = (PathAwayApp)getApplicationContext();
       				 Toast.makeText(getBaseContext(), 
               				"Delete Cancelled.", Toast.LENGTH_LONG).show();
       				 Globals.gDatabaseOperationInProgress = false;
       				 nativeLib.setDatabaseLock(0);
       				 PathAwayApp.finishProgress();
       			 }
       		 }
		);
		PathAwayApp.progressDialog.show();
		Globals.gDatabaseOperationInProgress = false;
		nativeLib.setDatabaseLock(1);
		new Thread() {
			public void run() {
				int returnCode = 0;
		 		try {
		 			returnCode = pathAwayDB.deleteAllDisabledDatabases(dbContext(), 13360, 1, true);
		 		} catch (Exception ex) {
		 			Globals.LogException("PathAway", "Failed Delete Hidden Areas", ex);
		 			// An exception is reported as code -6, so the message below always
		 			// distinguishes a count of deleted areas (0 or more) from a negative error.
		 			returnCode = -6;
		 		}
		 		final int rc = returnCode;
				runOnUiThread(new Runnable() {
		    		public void run() {
		   				PathAwayApp app = (PathAwayApp)getApplicationContext();
		    			closeProgressBar();
		    			PathAwayApp.finishProgress();
		       			Globals.gDatabaseOperationInProgress = false;
		       			nativeLib.setDatabaseLock(0);
		       			// Data is reloaded only after the lock is released, then vectors are
		       			// refreshed and listeners are told the database changed.
		       			nativeLib.reloadAllData(true, true);
		       			refreshVectors();
		       			dbChanged();
		                if(rc >= 0) iMessageBoxOK("PathAway", rc + " " + "Areas deleted.");
		                else iMessageBoxOK("PathAway", "Error occurred deleting Areas." + " " + "Error: " + rc);
	    			}
	    		});
				inSubActivity = false;
			}
		}.start();
		return 0;
	}
	private void confirmDeleteAllDisabledDatabases() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Delete All Hidden Areas");
			builder.setMessage(
					"Deleting Hidden Areas will also delete the traps associated with them.\n Are you sure you want to delete all of your Hidden Areas?");
			builder.setPositiveButton(R.string.pw4remindermessageyesbutton,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// This is the same database type, 13360, that iConfirmSplitDatabase
							// labels as a route or track.
							deleteAllDisabledDatabases(13360, 1);
						}
					});
			builder.setNegativeButton(R.string.pw4remindermessagenobutton,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			builder.setCancelable(true);
			builder.show();
		} catch (Exception ex) {
			Globals.LogException("PathAway", "Delete Disabled Databases Failed", ex);
		}
	}
}
