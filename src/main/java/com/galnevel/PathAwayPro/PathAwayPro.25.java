package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ExpandableListView;
import java.io.File;
import java.io.IOException;

public class PathAwayPro extends Activity implements
                                   View.OnTouchListener,
                                   ExpandableListView.OnGroupClickListener,
                                   ExpandableListView.OnChildClickListener, 
                                   SharedPreferences.OnSharedPreferenceChangeListener,
                                   PWListener
{
   public NativeLib nativeLib;

	/**
	 * Static handle to the running activity. The import and export helpers read default
	 * preferences through it, so it must be set before any of them run.
	 */
	static public PathAwayPro mainActivity = null;

   public boolean		    inSubActivity = false;
   /**
    * Set after an edit dialog is shown. It is cleared both on dismiss and in the result callback,
    * so either way of closing the dialog releases it.
    */
   public boolean 			inSubDialog = false;
   boolean mShowAppSetupDialog = false;
   boolean mShowingAppSetupDialog = false;

   boolean gImportingAFile = false;
   
   /**
    * Opens the import picker with request code 4 on both paths, so the result handling is shared.
    * In the Crawfisher PRO build, a stored companyID that differs from Config.gCompanyID,
    * including a missing one, starts in the documents folder instead of the saved import folder.
    */
   private void showImportFileDialog(int fileType)
   {

      String folder = null;
      final SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(mainActivity);

      if (Globals.isCrawfisherPRO()) {
         String companyID = share.getString("companyID", null);
         if (!Config.gCompanyID.equals(companyID)) {
            folder = iGetDocumentsFolder();
         }
      }

      if (folder == null)
         folder = share.getString("importFolder", iGetDocumentsFolder());

      // without all files access on API 29 and up, go through the system picker.
		if (!Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// use the system file picker.
			Globals.openFileSelectorURI(this, 4, null, true);
			
         // The system picker path ignores both the start folder and fileType.
         return;
      }
      
		// open our internal file dialog
      final Intent intent = new Intent(getBaseContext(), Globals.getClass("FileDialog"));
      intent.putExtra("START_PATH", folder);
      intent.putExtra("SELECTION_MODE", 1);
      intent.putExtra("MULTI_SELECT", true);
      // 0xFFFF for the general import, 1 for map import.
      intent.putExtra("FILE_TYPE", fileType);
      inSubActivity = true;
      startActivityForResult(intent, 4);

   }
   
	private void iShowImportFileDialog()
	{

      // Edition 17 skips file selection and opens the format dialog directly with no URI.
      if (Globals.edition == 17) {
         iShowImportDialog(null);
      }
      else {
         showImportFileDialog(0xFFFF);
      }

   }
   
	private void iShowImportMapDialog()
	{

      showImportFileDialog(1);

   }

 	/**
 	 * The import format dialog (request 58). Edition 17 also sends the trap and area options, each
 	 * defaulting to true. If it fails to launch, gImportingAFile is cleared so the flag does not
 	 * stay set.
 	 */
 	private void iShowImportDialog(Uri uri) 
 	{
		try {
	      final Intent intent = new Intent(getBaseContext(), Globals.getClass("ImportFormatDialog"));
	      final SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(mainActivity);

         // edition 17 also passes the import options.
         if (Globals.edition == 17) {
            boolean importAsTraps = share.getBoolean("importAsTraps", true);
            boolean generateAreas = share.getBoolean("generateAreas", true);
	         intent.putExtra("importAsTraps", importAsTraps);
	         intent.putExtra("generateAreas", generateAreas);
         }
         
			String importFolder = share.getString("importFolder", iGetDocumentsFolder());
			String importFormat = share.getString("importFormat", "gpx");
			String importDest = share.getString("importDest", "file");
			
				
			intent.putExtra("folder", importFolder);
			intent.putExtra("count", 1);
			intent.putExtra("name", "");
			intent.putExtra("dest", importDest);
			intent.putExtra("format", importFormat);
			intent.putExtra("fullName", "");
			if (uri != null) {
				// The URI is only added when one was given.
				intent.putExtra("uri", uri);
			}
			
	      inSubActivity = true;
	      startActivityForResult(intent, 58);
	  } catch (Exception e) {
         Globals.LogException("PathAway", "Failed Import Format Dialog", e);
         gImportingAFile = false;
     }
 	}
 	
 	public void iExportDatabaseDialog()
	{         
	   Globals.doSelectFolder(this, 63, "Choose folder to Export Database to", null, false);
	}
	
	/**
	 * App setup (request 68). The pending-show flag is cleared first. The database operation flag
	 * and native lock are raised before launch: lock 2 when reloading, 1 otherwise. If launch
	 * fails, both are dropped and mShowingAppSetupDialog is cleared so setup can be tried again.
	 */
	void showAppSetupDialog(boolean reload)
	{

      mShowAppSetupDialog = false;

		// Storing in the main shared folder is offered only below API 29.
		boolean canStoreInMainFolder = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
		String massDirNBS = Globals.getMassDirNBS();
		String privateAppFolder = getFilesDir().getAbsolutePath();
      Uri uri = Globals.documentsUri;
         
      try {
         Intent intent = new Intent(this, Globals.getClass("AppSetupDialog"));

			intent.putExtra("privatefolder", privateAppFolder);
         intent.putExtra("uri", uri);
         intent.putExtra("folder", massDirNBS);
         intent.putExtra("canStoreInMainFolder", canStoreInMainFolder);
         intent.putExtra("reload", reload);
         inSubActivity = true;
			
			Globals.gDatabaseOperationInProgress = true;
			nativeLib.setDatabaseLock(reload ? 2 : 1);
         startActivityForResult(intent, 68);
      } catch (Exception e) {
			mShowingAppSetupDialog = false;
         Globals.LogException("PathAway", "Failed App Setup Dialog", e);
			Globals.gDatabaseOperationInProgress = false;
         nativeLib.setDatabaseLock(0);

		}
	}	
	
	/**
	 * Same flow and lock handling as showAppSetupDialog, but for choosing the data folder (request
	 * 71) and with no documents URI.
	 */
	void selectDataFolderDialog(boolean reload)
	{

      mShowAppSetupDialog = false;

		boolean canStoreInMainFolder = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
		String massDirNBS = Globals.getMassDirNBS();
		String privateAppFolder = getFilesDir().getAbsolutePath();
         
      try {
         Intent intent = new Intent(this, Globals.getClass("SelectDataFolderDialog"));

			intent.putExtra("privatefolder", privateAppFolder);
         // The cast picks the Parcelable overload of putExtra, since a bare null would be
         // ambiguous.
         intent.putExtra("uri", (Parcelable) null);
         intent.putExtra("folder", massDirNBS);
         intent.putExtra("canStoreInMainFolder", canStoreInMainFolder);
         intent.putExtra("reload", reload);
         inSubActivity = true;
			
			Globals.gDatabaseOperationInProgress = true;
			nativeLib.setDatabaseLock(reload ? 2 : 1);
         startActivityForResult(intent, 71);
      } catch (Exception e) {
			mShowingAppSetupDialog = false;
         Globals.LogException("PathAway", "Failed App Setup Dialog", e);
			Globals.gDatabaseOperationInProgress = false;
         nativeLib.setDatabaseLock(0);

		}
	}	
	
 	/**
 	 * Database import uses request 64 whether it goes through the system picker or the internal
 	 * selector.
 	 */
 	public void iImportDatabaseDialog()
	{
		// only use the new api for API level 29 and up if we don't have the all files access permission.
		if (!Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Globals.openFileSelectorURI(this, 64, null, true);
		}
		else {
			final SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(mainActivity);
			String importFolder = share.getString("importFolder", iGetDocumentsFolder());
	 		Globals.openFileSelector(this, 64, importFolder, null, false);
   	}
	}
	
	/**
	 * Export format dialog (request 32). Export mode 1 forces the "share" destination and sends
	 * saveDestType false, so the saved destination is left as is. Other modes use the saved
	 * destination and send saveDestType true.
	 */
	private void iShowExportDialog(String fullName, String dbType, long dbID, String pointName, int recordID, int exportMode) // in this case we pass the dbID for the database we want to export.
	{         
	
		final SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(mainActivity);

		// Only the last path part is sent as the name, e.g. "/data/tracks.db" gives "tracks.db".
		File file = new File(fullName);
		String name = file.getName();

		String dest;
		String format;
		String folder;

		boolean saveDestType = false;
		
		boolean zipAllFiles = share.getBoolean("zipAllFiles", false);
		
		boolean share2 = (exportMode == 1); // export mode 1 shares the file and leaves the saved export destination alone.
		if (!share2) {
			dest = share.getString("exportDest", "file");
			format = share.getString("exportFormat", null);
			folder = share.getString("exportFolder", iGetDocumentsFolder());
			saveDestType = true;
		}
		else {
			dest = "share";
			format = share.getString("exportFormat", null);
			folder = share.getString("exportFolder", iGetDocumentsFolder());
		}
		
		final Intent intent = new Intent(getBaseContext(), Globals.getClass("ExportFormatDialog")); 

		intent.putExtra("folder", folder);
		intent.putExtra("name", name);
		intent.putExtra("dest", dest);
		intent.putExtra("dbID", dbID);
		intent.putExtra("zipAllFiles", zipAllFiles);
		intent.putExtra("saveDestType", saveDestType);
		
		// A recordID other than -1 or 0 exports that single point by name. Count is 1 either way.
		if (recordID != -1 && recordID != 0) {
			intent.putExtra("count", 1);
			intent.putExtra("recordID", recordID);
			intent.putExtra("exportPoints", true);
			intent.putExtra("pointName", pointName);
		} else {
			intent.putExtra("count", 1);
		}
		
		// The format is left out when none has been saved.
		if (format != null) {
			intent.putExtra("format", format);
		}
		intent.putExtra("fullName", fullName);
		intent.putExtra("dbType", dbType);
		
		inSubActivity = true;
		startActivityForResult(intent, 32);
		
	}

   /**
    * Launches the camera (request 20) to write a JPEG into the public picture folder. If external
    * storage is not mounted, it shows an alert and returns without launching.
    */
   private void doTakePicturePoint(Bundle icicle) {
       if (!Environment.getExternalStorageState().equals(
               Environment.MEDIA_MOUNTED)) {
      	AlertDialog.Builder builder;
         builder = new AlertDialog.Builder(this);
         builder.setTitle(getResources().getText(R.string.jsdcard_title));
         builder.setMessage(R.string.pw59insertsdcardstring);
         builder.setPositiveButton(R.string.okstring,
               	new DialogInterface.OnClickListener() {
               		public void onClick(DialogInterface dialog, int which) {
                  	dialog.dismiss();
               		}
             	});
         builder.setCancelable(true);
         builder.create().show();
           return;
       }

			String folder = Globals.publicRootFolder + File.separator + Globals.getPictureFolder();

         // A millisecond timestamp keeps names distinct, e.g. "pw-123456789.jpg".
         String filename = "pw-" + System.currentTimeMillis() + ".jpg";
         String path = folder + File.separator + filename;
         Intent imageCaptureIntent = new Intent(
                 MediaStore.ACTION_IMAGE_CAPTURE);
         Uri tempuri = Uri.fromFile(new File(path));
         imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempuri);
         File f = new File(path);
         File pf = f.getParentFile();
         if (!pf.exists()) {
             // A failed mkdirs is only logged. The capture intent is still started.
             if (!pf.mkdirs()) {
                 try {
                     throw new IOException("Path to file could not be created.");
                 } catch (IOException e) {
          			Globals.LogException("PathAway", "Error take picture Point", e);
                 }
               }
         }
         inSubActivity = true;
         startActivityForResult(imageCaptureIntent,
                 20);
   }

	/**
	 * The trap condition dialog. Result code 2 switches to the catch count dialog and carries the
	 * entered condition and quality forward. Any other code saves, and that code is passed to
	 * native only when the catch count was also changed.
	 */
	void iEditPointTrapConditionDialog(final String name, final String trapCondition, final int trapQuality, final boolean qualityChanged, 
												final int startCatchCount, final int newCatchCount, final boolean catchCountChanged)
	{
		if (inSubDialog())
			return;

		// shows the trap condition dialog; result code 2 switches to the catch count dialog.
		Bundle bundle = new Bundle();
		bundle.putInt("trapQuality", trapQuality);
		bundle.putString("trapCondition", trapCondition);
		bundle.putString("name", name);
		if (nativeLib.getHasTrapQualityRating())
			bundle.putBoolean("hasQuality", true);
		bundle.putInt("startCatchCount", startCatchCount);
		bundle.putBoolean("catchCountChanged", catchCountChanged);
		bundle.putInt("newCatchCount", newCatchCount);
      final SelectTrapCondition dialog = new SelectTrapCondition(PathAwayPro.this, bundle);
		Globals.setRightJustifiedDialogWidth(dialog);
      dialog.show();
      inSubDialog = true;
   	dialog.setOnDismissListener(
      	new DialogInterface.OnDismissListener()
      	{
         	public void onDismiss(DialogInterface dialog)
         	{
         		inSubDialog = false;
         	}
      	});
      dialog.setDialogResult(
      	new OnDialogResult() {
				public void finish(Bundle bundle3)
				{ 
					// Cleared before dismissing and before a follow-on dialog may open from here,
					// so the next dialog starts with the flag down.
					inSubDialog = false;
					dialog.dismiss();
					
					int resultCode = bundle3.getInt("resultCode");
					String outTrapCond = bundle3.getString("trapCondition");
					int outTrapQuality = bundle3.getInt("trapQuality");

					if (resultCode == 2) {
						// Passes true as trapConditionChanged so the catch count dialog knows to
						// save the condition along with the count.
						iEditPointCatchCountDialog(name, startCatchCount, newCatchCount, catchCountChanged, outTrapCond, outTrapQuality, true);
					}
					else {
						if (catchCountChanged) {
							nativeLib.editPointSaveCatchCountAndCondition(resultCode, startCatchCount, outTrapCond, outTrapQuality);
						}
						else {
							nativeLib.editPointSaveTrapCondition(outTrapCond, outTrapQuality);
						}
					}
						
				}	
			}
      );		
		
	}

	/**
	 * The catch count dialog, reusing EditIntegerDialog. Result code 2 returns to the condition
	 * dialog with the entered number as its starting count. The two dialogs can alternate until
	 * another code ends the loop.
	 */
	void iEditPointCatchCountDialog(final String name, final int catchCount, final int newCatchCount, boolean catchCountChanged, 
												final String trapCondition, final int trapQuality, final boolean trapConditionChanged)
	{
		if (inSubDialog())
			return;

		// edit the catch count for this point with the generic EditIntegerDialog,
		// passing in the title and prompt.
		Bundle bundle = new Bundle();
		bundle.putInt("number", catchCount);
		bundle.putString("title", "Enter the Number Caught this trip");
		bundle.putString("prompt", "# Caught");
		bundle.putString("name", name);
		bundle.putBoolean("catchCountChanged", catchCountChanged);
		bundle.putInt("newCatchCount", newCatchCount);
		
		// A condition is only added when non-null, and its changed flag travels with it.
		if (trapCondition != null) {
			bundle.putString("trapCondition", trapCondition);
			bundle.putBoolean("trapConditionChanged", trapConditionChanged);
		}
		bundle.putInt("trapQuality", trapQuality);
		
		Globals.getClass("EditIntegerDialog");
		final EditIntegerDialog dialog = new EditIntegerDialog(this, bundle);
		
		Globals.setRightJustifiedDialogWidth(dialog);
      dialog.show();
      inSubDialog = true;
      	dialog.setOnDismissListener(
         	new DialogInterface.OnDismissListener()
         	{
            	public void onDismiss(DialogInterface dialog)
            	{
            		inSubDialog = false;
            	}
         	});
         dialog.setDialogResult(
         	new OnDialogResult() {
					public void finish(Bundle bundle2)
					{ 
						inSubDialog = false;
						dialog.dismiss();
						int outNumber = bundle2.getInt("number");
						int resultCode = bundle2.getInt("resultCode");

						// The entered number becomes startCatchCount, and catchCountChanged is
						// forced true so the condition dialog saves both values.
						if (resultCode == 2) {
							iEditPointTrapConditionDialog(name, trapCondition, trapQuality, trapConditionChanged, outNumber, newCatchCount, true);
						}
						else if (trapConditionChanged) {
							nativeLib.editPointSaveCatchCountAndCondition(resultCode, outNumber, trapCondition, trapQuality);
						}
						else {
							nativeLib.editPointSaveCatchCount(resultCode, outNumber);
						}
					}	
				}
         );	
		
	}

	/**
	 * Edits the number of traps for the point being edited. Any result saves the returned number,
	 * because resultCode is not read here.
	 */
	void iEditPointNumberOfTrapsDialog(final String name, final int numberOfTraps)
	{
		if (inSubDialog())
			return;

		Bundle bundle = new Bundle();
		bundle.putInt("number", numberOfTraps);
		bundle.putString("title", "Enter the Number Traps for this point");
		bundle.putString("prompt", "# Traps");
		bundle.putString("pointDisplayName", nativeLib.editPointGetDisplayName());
		bundle.putString("name", name);
		
		final EditIntegerDialog dialog = new EditIntegerDialog(this, bundle);
		
		Globals.setRightJustifiedDialogWidth(dialog);
      dialog.show();
      inSubDialog = true;
      	dialog.setOnDismissListener(
         	new DialogInterface.OnDismissListener()
         	{
            	public void onDismiss(DialogInterface dialog)
            	{
            		inSubDialog = false;
            	}
         	});
         dialog.setDialogResult(
         	new OnDialogResult() {
					public void finish(Bundle bundle2)
					{ 
						inSubDialog = false;
						dialog.dismiss();
						int outNumber = bundle2.getInt("number");

						nativeLib.editPointSaveNumberOfTraps(outNumber);
					}	
				}
         );	
		
	}

	/**
	 * The move dialog. It snapshots the native edit point's current name, DB ID, coordinates, icon
	 * and modified date so the dialog can show old against new. The grid string stays "" unless
	 * coordinate format 0 is a grid format.
	 */
	private void iMovePointDialog(long recordID, String coordName, String datumStr, String gridStr, String northingStr, 
			String eastingStr, int pointType)
	{
		if (inSubDialog())
			return;
		
		String pointName;
		
		String oldGridStr;
		String oldNorthingStr;
		String oldEastingStr;
		String iconStr;
		long oldModifiedDate;
		long oldPointDBID;
		String pointDisplayName;
		
		boolean isGrid;

		pointName = nativeLib.editPointGetName();
		oldPointDBID = nativeLib.editPointGetDBID();
		pointDisplayName = nativeLib.editPointGetDisplayName();
		oldEastingStr = nativeLib.editPointGetEastingStr();
		oldNorthingStr = nativeLib.editPointGetNorthingStr();
		iconStr = nativeLib.editPointGetIconStr();
		oldModifiedDate = nativeLib.editPointGetModifiedDate();

		
		oldGridStr = "";
		isGrid = false;
		if (nativeLib.isGridFormat(0)) {
			isGrid = true;
			oldGridStr = nativeLib.editPointGetGridStr();
		}
		
		try {

			Bundle modifyPointBundle = new Bundle();
			modifyPointBundle.putLong("recordID", recordID);
			modifyPointBundle.putString("accountName", "");
			modifyPointBundle.putString("action", "move");
			modifyPointBundle.putInt("pointType", pointType);
			modifyPointBundle.putLong("dbID", oldPointDBID);
			modifyPointBundle.putString("datumName", datumStr);
			modifyPointBundle.putString("oldGridStr", oldGridStr);
			modifyPointBundle.putString("oldNorthingStr", oldNorthingStr);
			modifyPointBundle.putString("oldEastingStr", oldEastingStr);
			modifyPointBundle.putLong("oldModifiedDate", oldModifiedDate);
			modifyPointBundle.putString("oldGridStr", gridStr);
			modifyPointBundle.putString("northingStr", northingStr);
			modifyPointBundle.putString("eastingStr", eastingStr);
			modifyPointBundle.putString("CoordName", coordName);
			modifyPointBundle.putBoolean("isGrid", isGrid);
			modifyPointBundle.putString("PointName", pointName);
			modifyPointBundle.putString("iconStr", iconStr);
			modifyPointBundle.putString("PointDisplayName", pointDisplayName);

			// Boxed Boolean: the if below unboxes it. The revert coordinates are only sent when
			// native reports some, and the revert grid only for grid formats.
			Boolean hasRevert = nativeLib.hasRevertCoords();
			if (hasRevert) {
				String revertEastingStr = nativeLib.editPointGetRevertEastingStr();
				modifyPointBundle.putString("revertNorthingStr", nativeLib.editPointGetRevertNorthingStr());
				modifyPointBundle.putString("revertEastingStr", revertEastingStr);
				if (isGrid) {
					modifyPointBundle.putString("revertGridStr", nativeLib.editPointGetRevertGridStr());
				}
			}

			modifyPointBundle.putBoolean("hasRevert", hasRevert);

			Context context = getApplicationContext();

			final MoveCoordsDialog dialog = new MoveCoordsDialog(PathAwayPro.this, context, modifyPointBundle);

			Globals.setRightJustifiedDialogWidth(dialog);
	      dialog.show();
			inSubDialog = true;
	      	dialog.setOnDismissListener(
	         	new DialogInterface.OnDismissListener()
	         	{
	            	public void onDismiss(DialogInterface dialog)
	            	{
	            		inSubDialog = false;
	            	}
	         	});
	         dialog.setDialogResult(
	         	new OnDialogResult() {
					public void finish(Bundle bundle)
					{ 
						inSubDialog = false;
						dialog.dismiss();
						int resultCode = bundle.getInt("resultCode");
						String outGridStr = bundle.getString("gridStr");
						String outNorthingStr = bundle.getString("northingStr");
						String outEastingStr = bundle.getString("eastingStr");

						// Codes 1 and 4 apply the typed coordinates. Native parses them first,
						// then history is saved, then the strings and storage location are set,
						// and only then is the point moved. History is skipped only when the
						// dialog explicitly reports coordsChanged false. Code 4 passes true to
						// savePointHistory.
						if (resultCode == 1 || resultCode == 4) {
							nativeLib.getPointInfoFromFormattedCoords(0, outNorthingStr, outEastingStr, outGridStr);
							boolean coordsChanged = bundle.getBoolean("coordsChanged", true);
							if (coordsChanged)
								nativeLib.savePointHistory(resultCode == 4);
							nativeLib.editPointSetNorthingStr(outNorthingStr);
							nativeLib.editPointSetEastingStr(outEastingStr);
							nativeLib.editPointSetGridStr(outGridStr);
							nativeLib.editPointSetStorageLocation(0);
							nativeLib.movePointToNewCoords();
						}
						else if (resultCode == 2) { // edit the point's current coordinates.
							outEastingStr = nativeLib.editPointGetEastingStr();
							outNorthingStr = nativeLib.editPointGetNorthingStr();
							outGridStr = nativeLib.editPointGetGridStr();
							// The edit form is seeded from native's current coordinates, not from
							// what the move dialog returned.
							iMoveEditPointDialog(recordID, coordName, datumStr, outGridStr, outNorthingStr, outEastingStr, pointType);
						}
						else if (resultCode == 3) {
							nativeLib.editPointStartMovePointMode();
						}
					}
				}
			);

		}
		catch (Exception e) {
			Globals.LogException("PathAway", "Error Move Point", e);
		}

	}

	/**
	 * editScope 0 opens nothing. Scope 1 is also forwarded as EditScope. The EditPoint activity is
	 * started with request 2.
	 */
	void iEditPointNotesDialog(String pointName, long dbID, String notes, String iconStr, int editScope)
	{
		Bundle bundle = new Bundle();
		
		String pointDisplayName = nativeLib.editPointGetDisplayName();
		
		
		if (editScope == 1) {
			bundle.putInt("EditScope", editScope);
		}
		if (editScope != 0) {
			Intent intent = new Intent();
			bundle.putBoolean("isNew", false);
			bundle.putInt("pointType", 0);
			bundle.putString("PointName",pointName);
			bundle.putLong("dbID", dbID);
			bundle.putString("notes", notes);
			bundle.putString("iconStr", iconStr);
			bundle.putString("pointDisplayName", pointDisplayName);
			intent.setClass(this, Globals.getClass("EditPoint"));
			intent.putExtras(bundle);
			inSubActivity = true;
			startActivityForResult(intent, 2);
		}
	}

	/**
	 * Opens the full coordinate editor for a move (request 46). Unlike the move dialog it sends
	 * "gridStr", and inSubActivity is reset if the launch fails.
	 */
	private void iMoveEditPointDialog(long recordID, String coordName, String datumName, String gridStr, 
			String northingStr, String eastingStr, int pointType)
	{
		String oldGridStr;
		String oldNorthingStr;
		String oldEastingStr;
		String iconStr;
		String pointName;
		String pointDisplayName;
		long oldModifiedDate;
		
		boolean isGrid;
		
		pointName = nativeLib.editPointGetName();
		pointDisplayName = nativeLib.editPointGetDisplayName();
		nativeLib.editPointGetDBID();
		oldEastingStr = nativeLib.editPointGetEastingStr();
		oldNorthingStr = nativeLib.editPointGetNorthingStr();
		iconStr = nativeLib.editPointGetIconStr();
		oldModifiedDate = nativeLib.editPointGetModifiedDate();
		
		oldGridStr = "";
		isGrid = false;
		if (nativeLib.isGridFormat(0)) {
			isGrid = true;
			oldGridStr = nativeLib.editPointGetGridStr();
		}

		try {

			Bundle modifyPointBundle = new Bundle();
			modifyPointBundle.putString("accountName", "");
			modifyPointBundle.putString("action", "move");
			modifyPointBundle.putLong("recordID", recordID);
			modifyPointBundle.putInt("pointType", pointType);
			modifyPointBundle.putString("datumName", datumName);
			modifyPointBundle.putString("oldGridStr", oldGridStr);
			modifyPointBundle.putString("oldNorthingStr", oldNorthingStr);
			modifyPointBundle.putString("oldEastingStr", oldEastingStr);
			modifyPointBundle.putLong("oldModifiedDate", oldModifiedDate);
			modifyPointBundle.putString("gridStr", gridStr);
			modifyPointBundle.putString("northingStr", northingStr);
			modifyPointBundle.putString("eastingStr", eastingStr);
			modifyPointBundle.putString("CoordName", coordName);
			modifyPointBundle.putBoolean("isGrid", isGrid);
			modifyPointBundle.putString("PointName", pointName);
			modifyPointBundle.putString("iconStr", iconStr);
			modifyPointBundle.putString("PointDisplayName", pointDisplayName);

			Class<?> clss = Globals.getClass("EditCoords");
			Intent intent = new Intent(this, clss);
			intent.putExtras(modifyPointBundle);
			inSubActivity = true;
			startActivityForResult(intent, 46 );
			
		}
		
		catch (Exception e) { 
			inSubActivity = false;
			Globals.LogException("PathAway", "Error Move Edit Point", e);
		}
		
	}
	
	/**
	 * Opens the coordinate editor in divert mode (request 49) with no point name and isGrid always
	 * false.
	 */
	private void iGetDivertRouteDialog(String coordName, String datumName, String gridStr,
								String northingStr, String eastingStr, int pointType)
	{
		if (nativeLib.isGridFormat(0)) {
			nativeLib.editPointGetGridStr();
		}

		try {

			Bundle modifyPointBundle = new Bundle();
			modifyPointBundle.putString("accountName", "");
			modifyPointBundle.putString("action", "divert");
			modifyPointBundle.putInt("pointType", pointType);
			modifyPointBundle.putString("datumName", datumName);
			modifyPointBundle.putString("northingStr", northingStr);
			modifyPointBundle.putString("eastingStr", eastingStr);
			modifyPointBundle.putString("CoordName", coordName);
			modifyPointBundle.putBoolean("isGrid", false);
			modifyPointBundle.putString("PointName", "");


			Class<?> clss = Globals.getClass("EditCoords");
			Intent intent = new Intent(this, clss);
			intent.putExtras(modifyPointBundle);
			inSubActivity = true;
			startActivityForResult(intent, 49 );
			
		} catch (Exception e) {
			inSubActivity = false;
			Globals.LogException("PathAway", "Error Get Divert Dialog", e);
		}
	}
	
}
