package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;
import com.commonsware.cwac.thumbnail.ThumbnailAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ViewTracks extends PWListActivity {
	
	ListActivity thisactivity;
	PathAwayDB pathAwayDB;
	NativeLib nativeLib;
	private ThumbnailAdapter thumbs = null;
	private ArrayList<FileEntry> model = null;
	private List<String> gDownloadedFilesList;
	private Vector<String> checkedFiles;
	public int selectedID=0;
	String gDBType="track";
	int gDBTypeID=0;
	int gDBSubTypeID=0;
	private int lastTopVisItem=-1;
	private int gFollowTrack=0;
	private String gFollowTrackName="";
	private String gActiveTrackName="";
	private String gStorePointsName="";
	private final Handler mHandler = new Handler();
	public boolean mDeleteTrapPointsToo=false; //If false, trap points will be left in DB
	public boolean mDeleteTrapTracksToo=false; //If false, trap tracks will be left in DB
	private boolean mLoadFilesDirect=true;// when true, databases are addressed by dbID rather than by list index
	
	// track log management
	int gCurrentActiveIndex=-1;
	
	// Multi file import management
	int progressErr=0;
	int gImportCurrentIndex=0;
	int gImportSuccessCount=0;// number of files imported succesfully (with no errors)
	boolean gImportingAFile=false;
	boolean inSubActivity=false;
	
	private void activateTrackLog(int index, long dbID) {
		// The old index is captured before the native call so the entry that was active before can
		// be redrawn afterwards.
		int oldIndex = gCurrentActiveIndex;
		int dbRecordIndex = getDBRecordID(index);
		int result = nativeLib.activateTrackLog(gDBType, dbRecordIndex, dbID);
		// For -2 the alert string is split on '|' and its third part is shown, so that resource
		// must have at least three parts.
		if (result == -2){
			String errMsg = getResources().getString(R.string.cantrecordtofollowtrackalert);
			String[] messages = errMsg.split("\\|");
			Globals.messageBoxOK(this, getResources().getString(R.string.errorstring), messages[2]);
		}
		else if (result != 0)
			Globals.messageBoxOK(this, getResources().getString(R.string.errorstring), "Failed activating track log");
		
		// Refresh the cached track states from native
		gActiveTrackName = nativeLib.getActiveTrackName();
		gFollowTrack = nativeLib.getFollowTrackState();
		gFollowTrackName = nativeLib.getFollowRouteName();
		// The old and new entries are refreshed in separate try blocks, so a bad old index does
		// not stop the new entry from being redrawn.
		try{
			gCurrentActiveIndex = -1; //Clear the active index and refresh the previously active entry
			if (oldIndex >= 0) {
				FileEntry entry = model.get(oldIndex);
				if (entry != null) {
					generateTitle(entry, oldIndex);
					refreshNameField(oldIndex, null);
				}
			}
		}
		catch(Exception e){
			Log.e("TracksDialog","activateTracklog: oldIndex: "+oldIndex+" "+e.getMessage());
			e.printStackTrace();
		}
		try{
			//Refresh the newly activated entry
			FileEntry entry = model.get(index);
			if (entry != null) {
				generateTitle(entry, index);
				refreshNameField(index, null);
			}
		}
		catch(Exception e){
			Log.e("TracksDialog","activateTracklog: Index: "+index+" "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	private void editDBInfo(
			int selectedIndexPosition,
			long dbID,
			String dataName,
			String displayName,
			String iconStr,
			String commentStr,
			Boolean newDB,
			Boolean showOnMap){
		Bundle bundle = new Bundle();
		bundle.putBoolean("isNew", newDB);
		bundle.putInt("ID", selectedIndexPosition);
		bundle.putLong("dbID", dbID);
		bundle.putString("name", dataName);
		if(displayName != null)
			bundle.putString("displayName", displayName);
		bundle.putString("notes", commentStr);
		bundle.putString("iconStr",iconStr);
		bundle.putString("dbType",gDBType);
		bundle.putBoolean("showAddPoints", true);
		bundle.putBoolean("showOnMap", showOnMap);
		if(gDBType.equals("pointdb"))
			bundle.putBoolean("storeNewPoints", dataName.equals(gStorePointsName));
		Intent intent = new Intent(getBaseContext(), EditDBInfo.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, 9);
	}
	
	private void viewPointsDialog(String pDBName, long pDBID){
		Bundle bundle = new Bundle();
		bundle.putString("accountName", "");
		bundle.putString("id", "");
		bundle.putLong("dbID", pDBID);
		bundle.putString("activateTab", "");		
		bundle.putString("dbType",gDBType);
		bundle.putString("dbName", pDBName);
		// In the traps edition, routes and "My Points" hold traps
		
		String pointType = "point";
		if (Globals.edition == 17) {
			if (gDBType.equals("route") || (gDBType.equals("pointdb") && pDBName.equals("My Points")))
				pointType = "trap";
			else
				pointType = "point";
		}
		bundle.putString("pointType", pointType);
		Intent intent = new Intent(getBaseContext(), ViewPoints.class);		        	 
		intent.putExtras(bundle);
		startActivityForResult(intent, 10);
	}
	
	private void exportSingleFile(String pDBName, long pDBID, int typeDest){
		Intent exportIntent = new Intent(getBaseContext(), ExportFormatDialog.class);
		exportIntent.putExtra("folder",Globals.gExportFolder);
		exportIntent.putExtra("count",1);
		exportIntent.putExtra("typeDest",typeDest);
		exportIntent.putExtra("dbType",gDBType);
		exportIntent.putExtra("dbID", pDBID);
		exportIntent.putExtra("name",pDBName);
		exportIntent.putExtra("format",Globals.gExportFmt);
		exportIntent.putExtra("dest",Globals.gExportDest);
		exportIntent.putExtra("zipAllFiles",Globals.gExportZipAllFiles);
		startActivityForResult(exportIntent,33);
	}
	
	@Override
	 public boolean onContextItemSelected(MenuItem item) {
		FileEntry entry = null;
		int index = -1;
		long dbID = 0;
		String date = "";

		// The scroll position is saved before any action that reloads the list.
		lastTopVisItem = getListView().getFirstVisiblePosition();
				
		// A missing entry or a negative index consumes the menu event without acting on it.
		try{
			entry = model.get(selectedID);
			if (entry == null)
				return true;
			index = entry.index;
			dbID = entry.dbID;
			date = entry.dateModified;
				if(index < 0) {
					return true;
			}
		}catch(Exception e){return true;}
		
		switch(item.getItemId()) {
		
		case 21: //Disable
			toggleSelectedDisabled(selectedID);
			return true;

		case 1: //View Details
			showDetails(entry.fullName, dbID, selectedID, date);
			return true;

		case 2: //Follow next
			followDatabase(selectedID, 1);
			return true;

		case 3: //Follow prev
			followDatabase(selectedID, -1);
			return true;

		case 4: //Follow clear
			followDatabase(selectedID, 0);
			return true;

		case 5: //Activate Track
			activateTrackLog(selectedID, dbID);
			return true;

		case 6: //Delete
			confirmDelete(selectedID, dbID);
			return true;
		
		case 7: //Export
			exportSingleFile(entry.name, dbID, 0);
			return true;

		case 8: //Import
			stopBGSummaryThread();		//Stop this thread before importing new files

			Intent i = new Intent(getBaseContext(), FileDialog.class);
			i.putExtra("START_PATH", Globals.getDocumentsFolder());
			i.putExtra("SELECTION_MODE", 1);
			startActivityForResult(i, 34);// returns to onActivityResult
			return true;

		case 9: // Edit map name & info
			String map = entry.fullName;
			String displayName = entry.displayName;
			String icon = entry.activity;
			boolean showOnMap = entry.showOnMap;
			editDBInfo(selectedID, dbID, map, displayName, icon, "", false, showOnMap);
			return true;

		case 10: // Manage points of interest
			String fileName=entry.fullName;
			viewPointsDialog(fileName, dbID);
			// This case breaks instead of returning, so the method returns false after starting
			// the activity.
			break;

		case 11://Show map
			String fn = entry.fullName;
			nativeLib.showMap(fn, gDBType, index, dbID, true);
			setResult(1);
			Util.closeKeyboard(this);			
			finish();
			return true;
		
		case 12://Reload Header Cache
			String nm = entry.fullName;
	 		if (pathAwayDB.getDBInfo(this, gDBTypeID, gDBSubTypeID, nm, 0, true) == null) {
	 			Toast.makeText(this, getResources().getString(R.string.pw51erroroccurredstring), Toast.LENGTH_LONG).show();	            			
	 		}
	 		else
	 		{
	 			// In direct mode the header is reloaded by dbID, with -1 in place of a list index.
	 			if(mLoadFilesDirect) {
 					nativeLib.reloadDBHeader(gDBType, -1, dbID);
 				}
	 			else {
	 				nativeLib.reloadDBHeader(gDBType, index, dbID);
	 			}
	 			bgGetSummary(selectedID);
	 			Toast.makeText(this, getResources().getString(R.string.completedstring), Toast.LENGTH_LONG).show();	
	 		}
			return true;
			
		case 13://Set Store Points DB
			setStorePointsDatabase(selectedID);
			return true;
			
		case 19: //Export and zip
			exportSingleFile(entry.name, dbID, 1);
			return true;
			
		case 15://Duplicate Map
			duplicateDB();
			return true;
			
		case 16://Repair database
			String path16 = entry.fullName;
		 	pathAwayDB.repairDB(this, path16, true, 0, 10000, 100);
	 		int result=0;
			if( mLoadFilesDirect) {
				result = nativeLib.reloadDBHeader(gDBType, -1, dbID);
			}
 			else {
 				result = nativeLib.reloadDBHeader(gDBType, index, dbID);
 			}
			bgGetSummary(selectedID);
			Toast.makeText(this, result==0 ? getResources().getString(R.string.completedstring) : getResources().getString(R.string.pw51erroroccurredstring), Toast.LENGTH_LONG).show();
			return true;
			
		case 17://Calibrate Map		
			Bundle bundle = new Bundle();
			bundle.putString("returnStatus", "CalibrateMap");
			bundle.putInt("dbIndex", index);
			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			// Hands the record index back to the caller, which acts on returnStatus
			// "CalibrateMap".
			setResult(Activity.RESULT_OK, mIntent);
			Util.closeKeyboard(this);			
			finish();
			return true;
			
		}
		return false;
   }

	////////////////////////////////////////////////////////////////////////////////
	// delete BG thread support
	////////////////////////////////////////////////////////////////////////////////

	private int deleteFileByName(String pFileName){
		// Any summary work has to stop before the native delete so it does not touch the database
		// being removed.
		stopBGSummaryThread();		//Stop this thread before deleting the file
		selectedID = -1;

		int result = nativeLib.newDBInfoCancelled(gDBType, pFileName);
		// The list reload is posted to the UI thread. The error box below may appear before that
		// reload happens.
		runOnUiThread(new Thread() { public void run() {
			loadFiles(/*needRefreshThumbs=*/false, true);
		}});
		if (result != 0) {
			Globals.messageBoxOK(this, getResources().getString(R.string.errorstring), getResources().getString(R.string.pw59deletefailed));
		}
		return result;
	}

	private void showDetails(String fullName, long dbID, int selectID, String dateModified){
		try{
			Intent intent = new Intent(this, ViewHtml.class);
			intent.putExtra("index", (long) selectID);
			intent.putExtra("dbID", dbID);
			intent.putExtra("DBType", gDBType);
			intent.putExtra("canEdit", true);
			// An empty or null date becomes 0. A date that is not numeric throws, and the catch
			// below means the details screen is not opened.
			long date = (dateModified != null && dateModified.length() > 0) ? Long.parseLong(dateModified) : 0L;
			if (!Globals.isCrawfisher())
				Globals.saveMapScreen(fullName, gDBType, dbID, date, null, 0L);
			startActivityForResult(intent, 1);
		}
		catch(Exception e){}
	}

    //Deletes one database in a background thread while showing a progress dialog
	private int deleteFile(int selectID, long dbID){
			
		stopBGSummaryThread();		//Stop this thread before deleting the file
		selectedID = -1;
		
		final int dbRecordIndex = getDBRecordID(selectID);
		final long dbRecordID = dbID;
		// This returns before any dialog is shown or the summary work is restarted.
		if(dbRecordIndex < 0)
			return -1;
		
		PathAwayApp.progressDialog = new ProgressDialog(this);
		PathAwayApp.progressDialog.setMessage("Deleting");
		PathAwayApp.progressDialog.setIndeterminate(false);
		PathAwayApp.progressDialog.setCancelable(false);
		PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		nativeLib.setProgressState(0);
		PathAwayApp.progressDialog.setMax(100);
		PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				nativeLib.setProgressState(1);					//Let the native code know the user cancelled
			}
		});
		PathAwayApp.progressDialog.show();	

		
		// The background thread is prepared here, then started, then stopped inside the thread.
		// After that, attachMainThread runs on the UI thread before any further native calls.
		nativeLib.prepareForJNIBackgroundThread();
		Thread t = new Thread() {
			public void run() {
				Globals.gInJNIBackgroundThread=true;
				nativeLib.startJNIBackgroundThread();
				int result;
				if(mLoadFilesDirect) {
 					result = nativeLib.deleteDatabaseByDBID(gDBType, dbID, mDeleteTrapPointsToo, mDeleteTrapTracksToo, false/* not planned map*/);
 				}
				else {
					result = nativeLib.deleteDatabaseByIndex(gDBType, dbRecordIndex, mDeleteTrapPointsToo, mDeleteTrapTracksToo);
 				}
				PathAwayApp.progressDialog.setProgress(100);// set to 100% when done
				nativeLib.stopJNIBackgroundThread();
				
					runOnUiThread(new Runnable() {
						public void run() {
							nativeLib.attachMainThread();
							Globals.gInJNIBackgroundThread=false;
							inSubActivity = false;
							// deleteCompleted runs before loadFiles so the reloaded list reflects
							// the removal.
							nativeLib.deleteCompleted(gDBType, dbRecordIndex, dbRecordID);
							loadFiles(/*needRefreshThumbs=*/false, true);
							PathAwayApp.progressDialog.dismiss();
							PathAwayApp.progressDialog=null;
							if (result != 0) {
									Globals.messageBoxOK(ViewTracks.this, getResources().getString(R.string.errorstring), getResources().getString(R.string.pw59deletefailed));
							}
						}	
					});
				
				
				return;
            }    
        };
	    t.start();
    	// Returns 0 as soon as the thread starts. The real delete result is reported later from
    	// the UI thread, so callers only learn of early failures here, such as -1 for a bad index.
    	return 0;
    }
	
	void confirmDeleteOptionsDialog(
			final int id,
			final long dbID
			) {
		// A negative id means the checked files are to be deleted. With none checked, only a toast
		// is shown.
		if (id < 0 && checkedFiles.size() <= 0){
			Toast toast = Toast.makeText(ViewTracks.this, "No items selected", Toast.LENGTH_LONG);
			toast.show();
			return;			
		}

		final Bundle bundle = new Bundle();
		bundle.putString("dbType", gDBType);
		final ConfirmDeleteOptionsDialog dialog = new ConfirmDeleteOptionsDialog(this, getApplicationContext(), bundle);
		Globals.formatDialogWindow(dialog.getWindow());
		dialog.setCancelable(false);
		dialog.show();
		dialog.setDialogResult(new OnDialogResult() {
			public void finish(Bundle result) {
				dialog.dismiss();
				// A result of 0 confirms the delete. The two trap flags are stored before deleting
				// because the delete thread reads them.
				if(result.getInt("result")==0){
					mDeleteTrapPointsToo = result.getBoolean("deletetraps");
					mDeleteTrapTracksToo = result.getBoolean("deletetraptracks");
					if (id < 0){
						deleteFiles();
					}
					else {
						deleteFile(id, dbID);
					}
				}
			}
		});
	}
	
    private void confirmDelete(
    		final int id,
    		final long dbID
    		){
		if (Globals.isCrawfisher()){
			confirmDeleteOptionsDialog(id, dbID);
		}
		else {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			String msg = getResources().getString(R.string.deleteconfirmalert);
			// The alert string is split on '|' into title and message, so it needs at least three
			// parts.
			String messages[] = msg.split("\\|");
			alertbox.setTitle(messages[1]);
			alertbox.setMessage(messages[2]);

			alertbox.setPositiveButton(R.string.pw4remindermessageyesbutton, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface arg0, int arg1) 
				{
					// As in the options dialog, a negative id deletes all checked files rather
					// than a single entry.
					if (id < 0){
						deleteFiles();
					}
					else {
						deleteFile(id, dbID);
					}
				}
			});
			alertbox.setNegativeButton(R.string.pw4remindermessagenobutton, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1) 
				{
					// do nothing
				}
			});
			alertbox.setCancelable(true);
			alertbox.create().show();
		}
    }

		
	
	/**
	 * The message box must be shown on the UI thread, so the Thread object is only used as a
	 * Runnable and is never started.
	 */
	void reportImportDataFile(final String dirPath, String fileName, int err){

		Thread t = new Thread() { public void run() {
			PathAwayApp.finishProgress();

			if (err == 0) {
				Globals.messageBoxOK(ViewTracks.this, getResources().getText(R.string.pw55importstring).toString(), getResources().getText(R.string.pw58importedsuccessfullystring).toString());
			} else if (err == 2) {// map already exists
				Globals.messageBoxOK(ViewTracks.this, getResources().getText(R.string.pw55importstring).toString(), getResources().getText(R.string.pw59mapexistsstring).toString());				
			}
			else {
				Globals.messageBoxOK(ViewTracks.this, getResources().getText(R.string.pw55importstring).toString(), getResources().getText(R.string.pw58errorimportingstring).toString());
			}
		}};

		runOnUiThread(t);
	}
	
    /**
     * The shared progress dialog is used without a null check, so it must already exist before
     * this is called.
     */
    private void importDownloadedRemoteFiles() {
		
    	if (gDownloadedFilesList==null) return;
		if(gDownloadedFilesList.size() == 0){
			return;
		}

		gImportSuccessCount=0;
		gImportCurrentIndex=0;
		gImportingAFile=true;
		
		// background import with progress dialog
		PathAwayApp.progressDialog.setMessage("Importing");
		PathAwayApp.progressDialog.setIndeterminate(false);
		PathAwayApp.progressDialog.setCancelable(false);
		PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		nativeLib.setProgressState(0);
		PathAwayApp.progressDialog.setMax(100);
		PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				nativeLib.setProgressState(1);					//Let the native code know the user cancelled
			}
		});
		inSubActivity=true;
		PathAwayApp.progressDialog.show();			
		
		// Progress polling starts one second after the dialog appears.
		mHandler.postDelayed(mUpdateTimeTask, 1000);
		nativeLib.prepareImportDataFiles();
		nativeLib.prepareForJNIBackgroundThread();
		Globals.gInJNIBackgroundThread=true;
		
		new Thread() {
			public void run() {
				Globals.gInJNIBackgroundThread=true;
				nativeLib.startJNIBackgroundThread();
				
				// The loop stops at the first failing file, so gImportCurrentIndex is left
				// pointing at that file for the error report below, and gImportSuccessCount holds
				// only the files imported before it. For example, with 5 files and a failure on
				// the third, the count is 2 and the third path is reported.
				for(gImportCurrentIndex=0; gImportCurrentIndex < gDownloadedFilesList.size(); gImportCurrentIndex++){
					// Update the progress message on the UI thread
					Thread t1 = new Thread(){
       					public void run(){
       						
       						// This runs later on the UI thread while the import loop may have
       						// moved on or the list may have been cleared, so it checks the list
       						// and the index again before reading them.
       						if (gDownloadedFilesList==null) return;
       						
       						int fSize = gDownloadedFilesList.size();
       						if(gImportCurrentIndex < fSize){
       							
       							String strText = gDownloadedFilesList.get(gImportCurrentIndex);
       							
       						// The progress state is reset to 0 for each file, clearing a cancel
       						// flag before the next file is imported.
       						nativeLib.setProgressState(0);

  							File file = new File(strText);
  							String fName = file.getName();								
  							if(PathAwayApp.progressDialog != null){
  								PathAwayApp.progressDialog.setMessage("Importing: "+ Integer.toString(gImportCurrentIndex + 1)+" of "+Integer.toString(fSize)+" \n"+fName);
       						}
       					}
       					}        					
       				};
       				thisactivity.runOnUiThread(t1);    
       				
       				String strText = gDownloadedFilesList.get(gImportCurrentIndex);
   					
					ViewTracks.this.progressErr = nativeLib.importDataFile("", strText, /*showmessages=*/0, /*muteSound=*/0, /*copyOverExisting=*/false);
                	
                	if(progressErr != 0){
						break;// abandon the import and report what error occurred
					}
                	ViewTracks.this.gImportSuccessCount++;
				}
				nativeLib.stopJNIBackgroundThread();
				
				Thread t2 = new Thread(){
           			public void run(){
           				nativeLib.attachMainThread();
           				Globals.gInJNIBackgroundThread=false;
           				loadFiles(false, true);
           				thumbs.notifyDataSetChanged();
           				if (progressErr == 0) {
							// On success, a single file is reported by its path and several files
							// are reported as "Multiple Files". The map is centred on the imported
							// bounds only when there were no errors.
							if (gDownloadedFilesList.size() == 1) {// i.e. we just imported one file
								reportImportDataFile("", gDownloadedFilesList.get(0), progressErr);									
							}
							else{
								reportImportDataFile("", "Multiple Files", progressErr);									
							}
							nativeLib.centerOnImportBounds();
						}
						else {
							// Only reached after a failure, where gImportCurrentIndex still names
							// the file that failed.
							reportImportDataFile("", gDownloadedFilesList.get(gImportCurrentIndex), progressErr);
						}
		        		PathAwayApp.finishProgress();
		        		gImportingAFile = false;
		        		// Clearing the list makes another call return at once until a new set of
		        		// files is downloaded.
		        		gDownloadedFilesList = null;
           			}
           		};
           		thisactivity.runOnUiThread(t2); 
			}
		}.start();
	}
    
}
