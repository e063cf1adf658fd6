package com.galnevel.PathAwayPro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.commonsware.cwac.cache.SimpleWebImageCache;
import com.commonsware.cwac.thumbnail.ThumbnailAdapter;
import com.commonsware.cwac.thumbnail.ThumbnailBus;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class ViewTracks extends PWListActivity {
	NativeLib nativeLib; 
	private ThumbnailAdapter thumbs=null;
	private FileAdapter fileAdapter;
	private ArrayList<FileEntry> model=null;

	private ArrayList<FileEntry> gDBRecords = null;
	public int   selectedID = 0;
	private int numRecords = 0;
	String gDBType = "track";

	private int lastTopVisItem=-1;
	private String searchText = null;
	private int searchState=0;
	private int gFollowTrack = 0;
	private String gFollowTrackName = "";
	private String gActiveTrackName = "";
	private String gStorePointsName = "";
	private String gSelectedMapName;
	private int gShowDisabledDatabases = 1;
	private final Handler mHandler = new Handler();
	private static int MODE_SELECT  = 1;
	private Vector <String> checkedFiles;
	private int gMode = MODE_MANAGE;
	private boolean mLoadFilesDirect = true;
	boolean newDatabaseVisible = false;
	
	private static final int[] IMAGE_IDS={ R.id.avatar };
	int gSortBy=0;
	int gCurrentFollowIndex = -1;
	int gCurrentActiveIndex = -1;

	/**
	 * Two loaders exist. When mLoadFilesDirect is set the direct loader does the work, and the
	 * rest of this method reads records by native index.
	 */
	private boolean loadFiles(boolean showSought, boolean sortOK) {
		if (mLoadFilesDirect) {
			return loadFilesDirect(showSought, sortOK);
		} else {
			// The summary thread reads these lists, so it is stopped before they are rebuilt. It
			// is started again by bgGetAllSummaries near the end.
			stopBGSummaryThread();
			gFollowTrack = nativeLib.getFollowTrackState();
			gFollowTrackName = nativeLib.getFollowRouteName();
			gActiveTrackName = nativeLib.getActiveTrackName();
			gStorePointsName = nativeLib.getStorePointsName();
			gSelectedMapName = nativeLib.getSelectedMapName();
			numRecords = 0;
			// With sortOK the existing lists are cleared in place. Otherwise fresh lists replace
			// them.
			if (sortOK) {
				if (model != null)
					model.clear();
				if (gDBRecords != null)
					gDBRecords.clear();
			} else {
				model = new ArrayList<FileEntry>();
				gDBRecords = new ArrayList<FileEntry>();
			}
			try { 
				Integer.valueOf(Build.VERSION.SDK).intValue();
			} catch(Exception e) {}
			int dataInfoCount = 0;
			try { dataInfoCount = nativeLib.getDataInfoCount(gDBType); } 
			catch(Exception e) {Globals.LogException( "TracksDialog", "Error getting Database count: ", e); }
			checkedFiles = new Vector<String>();
			Globals.LogD("TracksDialog","Database count: " + dataInfoCount);
			if (dataInfoCount <= 0)
				getResources().getString(R.string.pw41emptystring);
			else {
				int typeSearch  = getTypeSearch(searchText);
				String text  = getSearchStrByType(typeSearch, searchText);
				// gDBRecords gets one entry per native index, so its position always equals idx.
				// model gets only the entries that pass the disabled and search filters, so its
				// positions can differ.
				for(int idx = 0; idx < dataInfoCount; idx++) {
					checkedFiles.add(idx, "false");
					FileEntry entry;
					String fullName = nativeLib.getDataInfoString(gDBType, null, idx, 0, "name", 0);
					String displayName = nativeLib.getDataInfoString(gDBType, null, idx, 0, "displayName", 0);
					String activity;
					if (Globals.isCrawfisher())
						activity = "";
					else
						activity = nativeLib.getDataInfoString(gDBType, null, idx, 0, "activity", 0);
					String sdbShow = nativeLib.getDataInfoString(gDBType, null, idx, 0, "showOnMap", 0);
					boolean dbShowOnMap = false;
					if (sdbShow != null && sdbShow.equals("1"))
						dbShowOnMap = true;
					sdbShow = nativeLib.getDataInfoString(gDBType, null, idx, 0, "dbID", 0);
					long dbID = 0;
					if (sdbShow != null)
						try { dbID = Long.parseLong(sdbShow); } 
					catch(Exception e) {}
					sdbShow = nativeLib.getDataInfoString(gDBType, null, idx, 0, "DBattributes", 0);
					int attributes = 0;
					if (sdbShow != null)
						try { attributes = Integer.parseInt(sdbShow); } 
					catch(Exception e) {}
					int disabled = 0;
					boolean displayListEntry = true;
					if (Globals.edition == 17) {
						sdbShow = nativeLib.getDataInfoString(gDBType, null, idx, 0, "disabled", 0);
						// A disabled database is still recorded in gDBRecords. It is left out of
						// model only when gShowDisabledDatabases is 0.
						if (sdbShow.equals("1")) {
							displayListEntry = (gShowDisabledDatabases == 0) ? false : true;
							disabled = 1;
						}
					}
					String shortName;
					// A non-empty displayName wins. Otherwise the name is the full path with the
					// path removed.
					if (displayName != null && displayName.length() > 0)
						shortName = displayName;
					else
						shortName = Globals.stripPathFromName(fullName);
					int lnColor = 0;
					if (gDBType.equals("route") || gDBType.equals("track")) 
						lnColor = nativeLib.getDBLineColor(shortName);
					if (gDBRecords == null)
						gDBRecords = new ArrayList<FileEntry>();
					entry = new FileEntry(idx, dbID, shortName, fullName,
							(displayName != null && displayName.length() != 0) ? displayName : null,
							"", "", "", "", activity, lnColor, dbShowOnMap, disabled, attributes,
							251658240, 251658240, 251658240, 251658240);
					gDBRecords.add(entry);
					if (displayListEntry) {
						// A searchState of 0 means no filter, so every displayable entry is kept.
						if (searchState == 0 || compareDBRecord(typeSearch, text, entry)) {
							model.add(entry);
						}
					}
				}
				sortList();
			}
			try {
				ThumbnailBus bus=new ThumbnailBus();
				fileAdapter = new FileAdapter();
				thumbs = new ThumbnailAdapter(this, fileAdapter, new SimpleWebImageCache<>(null, null, 101, bus), IMAGE_IDS);
			} catch (Exception e) { e.printStackTrace(); }
			setListAdapter(thumbs);

			getCurrentActiveIndexes();
			int shIndex;
			if (gDBType.equals("track") || gDBType.equals("route")) {
				// For tracks this follow index is overwritten by the active track index on the
				// next line, so only routes scroll to the followed entry.
				shIndex = (gFollowTrack == 1 || gFollowTrack == -1) ? gCurrentFollowIndex : -1;
				if (gDBType.equals("track"))
					shIndex = gCurrentActiveIndex;
			} else if (gDBType.equals("map")) {
				shIndex = gCurrentActiveIndex;
			} else {		//typeIsRecord 
				shIndex = gCurrentActiveIndex;
			}
			if (shIndex >= 0)
				lastTopVisItem = shIndex;
			showOrHideBulkCheckBoxes();
			// This keeps the scroll target below the record count. -1 means there is no target.
			if(lastTopVisItem>=dataInfoCount)
				lastTopVisItem=dataInfoCount-1;
			bgGetAllSummaries(dataInfoCount);
			ListView view=(ListView)findViewById(android.R.id.list);
			if(lastTopVisItem>=0)
				view.setSelection(lastTopVisItem);
			return true;
		}
	}

	void getCurrentActiveIndexes() {
		gCurrentActiveIndex = -1;
		gCurrentFollowIndex = -1;
		FileEntry entry;
		// If several entries match, the last one wins. Both indexes stay -1 when nothing matches.
		for (int i = 0; i < model.size(); i++) {
			entry = model.get(i);
			if (gDBType.equals("track") || gDBType.equals("route")) {
				if (gFollowTrack == 1 || gFollowTrack == -1) {
					if (entry.fullName.equals(gFollowTrackName)) {
						gCurrentFollowIndex = i;
					}
				}
				if (gDBType.equals("track")) {
					if (entry.fullName.equals(gActiveTrackName)) {
						gCurrentActiveIndex = i;
					}
				}
			} else if (gDBType.equals("map")) {
				if (entry.fullName.equals(gSelectedMapName)) {
					gCurrentActiveIndex = i;
				}
			} else {		//typeIsRecord 
				if (entry.fullName.equals(gStorePointsName)) {
					gCurrentActiveIndex = i;
				}
			}
		}
	}

	String generateTitle(FileEntry entry, int index) {
		String sName;
		sName = " ";
		char asterikChar = ' ';

		// The suffix is built in order: follow marker, then "(*)" for the active track, then "
		// (hidden)". For maps and point stores the marker replaces the suffix instead of adding to
		// it.
		if (gDBType.equals("track") || gDBType.equals("route")) {
			if (gFollowTrack == 1 || gFollowTrack == -1) {
				if (entry.fullName.equals(gFollowTrackName)) {
					if (Globals.edition == 17) {
						sName = "  (active)";
					} else {
						if (gFollowTrack == 1)
							sName = " (" + getResources().getString(R.string.forwardsymbolstring) + ")"; 
						else if (gFollowTrack == -1) 
							sName = " (" + getResources().getString(R.string.reversesymbolstring) + ")"; 

					}
				}
			}
			if (gDBType.equals("track")) {
				if (entry.fullName.equals(gActiveTrackName)) {
					asterikChar = '*';
					sName += "(" + asterikChar + ")";
				}
			}
		} else if (gDBType.equals("map")) {
			if (entry.fullName.equals(gSelectedMapName)) {
				asterikChar = '*';
				sName = " (" + asterikChar + ")";
			}
		} else {		//typeIsRecord 
			if (entry.fullName.equals(gStorePointsName)) {
				asterikChar = '*';
				sName = " (" + asterikChar + ")";
			}
		}
		if (entry.isDisabled != 0) {
			sName += " (hidden)";			
		}
		// Example: name "A12-Lake" becomes "Lake - A12" plus the suffix. A name with no dash, or
		// with a dash as its first character, is left as it is.
		if (Globals.edition == 17 && gSortBy == 1) {
			// Move the part before the dash to the end of the title
			int dashAt = entry.name.indexOf("-");
			String displayName = entry.name;
			if (dashAt > 0) {
				displayName = entry.name.substring(dashAt + 1) + " - " + entry.name.substring(0, dashAt);
			}
			return displayName + sName;
		} else {
			return entry.name + sName;
		}

	}

	@Override
	public void onDestroy() {
		stopBGSummaryThread();
		super.onDestroy();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Handing back model lets the list survive a configuration change without rebuilding it.
		return(model);
	}

	private void goBlooey(Throwable t) {
		Log.e("PW", "Exception!", t);
		new AlertDialog.Builder(this)
		.setTitle(R.string.errorstring)
		.setMessage(t.toString())
		.setPositiveButton(R.string.okstring, null)
		.show();
	}

	/**
	 * The first character is skipped, and the digits up to the first dash are parsed. "A12-Lake"
	 * gives 12 and "B7" gives 7. A null or non-numeric name gives 0.
	 */
	int areaNumberFromName(String areaName) {
		try {
			int dashAt = areaName.indexOf("-");
			int areaNumber;
			if (dashAt > 0) {
				areaNumber = Integer.parseInt(areaName.substring(1, dashAt));
			} else {
				areaNumber = Integer.parseInt(areaName.substring(1));
			}
			return areaNumber;
		} catch (Exception e) {
			return 0;
		}

	}

	Comparator<FileEntry> LOCATION_ORDER1= new Comparator<FileEntry>() {
		public int compare(FileEntry lhs, FileEntry rhs) {
			// Ascending by proximityNM, so nearer entries come first.
			return lhs.proximityNM > rhs.proximityNM ? 1 : (lhs.proximityNM < rhs.proximityNM ) ? -1 : 0; 
		}
	};

	Comparator<FileEntry> NO_ORDER1= new Comparator<FileEntry>() {
		public int compare(FileEntry lhs, FileEntry rhs) {
			// Restores the native record order.
			return lhs.index > rhs.index ? 1 : (lhs.index < rhs.index ) ? -1 : 0; 
		}
	};

	/**
	 * gSortBy 1 sorts alphabetically, 3 by location and 0 by native index. Any other value leaves
	 * the order unchanged. The value is returned whatever happens.
	 */
	int sortList() {
		try {
			if (gSortBy == 1) {
				Collections.sort(model, ALPHABETICAL_ORDER1);
			} else if (gSortBy == 3) {
				Collections.sort(model, LOCATION_ORDER1);
			} else if (gSortBy == 0) {
				Collections.sort(model, NO_ORDER1);
			}
		} catch (Exception e) {
			Globals.LogException( "TracksDialog", "ViewTracks sortList sortBy: " + gSortBy, e);
		}
		return gSortBy;
	}

	/**
	 * Maps a native record index to its position in model. The result is -1 when the record is
	 * filtered out.
	 */
	int findIndexFromDBRecordID(int dbRecordID) {
		int i;
		for (i = 0; i < model.size(); i++) {
			if (model.get(i).index == dbRecordID) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Here record is a native index into gDBRecords, not a model position. In direct mode the
	 * native side is addressed by dbID, otherwise by index.
	 */
	private void dbShowOnMap(int record, long dbID, boolean newshowOnMap) {
		int index;
		try {
			if (mLoadFilesDirect) {
				nativeLib.setShowOnMapDBID(gDBType, dbID, newshowOnMap);
			} else {
				nativeLib.setShowOnMapDBIndex(gDBType, record, newshowOnMap);
			}
			FileEntry entry = gDBRecords.get(record);
			entry.showOnMap = newshowOnMap;
			index = findIndexFromDBRecordID(record);
			if (index >= 0)
				model.get(index).showOnMap = newshowOnMap;  //Can be -1 if filtered out of model

		} catch(Exception e) {
			Log.e("TracksDialog","showOnMap: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Here record is a model position. It is translated to the native index for gDBRecords and for
	 * the index-based native call.
	 */
	private void showOnMap(int record, long dbID, boolean newshowOnMap) {
		try {
			FileEntry entry;
			int dbRecordID = getDBRecordID(record);
			if (mLoadFilesDirect) {
				nativeLib.setShowOnMapDBID(gDBType, dbID, newshowOnMap);
			} else {
				nativeLib.setShowOnMapDBIndex(gDBType, dbRecordID, newshowOnMap);
			}
			entry = gDBRecords.get(dbRecordID);
			entry.showOnMap = newshowOnMap;
			model.get(record).showOnMap = newshowOnMap;
		} catch(Exception e) {
			Log.e("TracksDialog","showOnMap: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * The newDatabase button and the moderation bar are never shown together. Hiding the bar
	 * restores the button to its remembered visibility.
	 */
	public void hideModerationBar() {
		LinearLayout moderationL = (LinearLayout)findViewById(R.id.moderationBar);
		if (moderationL.getVisibility() != View.VISIBLE)
			return;
		moderationL.setVisibility(View.GONE);
		ImageButton importButton = ((ImageButton)findViewById(R.id.newDatabase)); 
		importButton.setVisibility(newDatabaseVisible ? View.VISIBLE : View.GONE);
	}

	public void showModerationBar() {
		LinearLayout moderationL = (LinearLayout)findViewById(R.id.moderationBar);
		if (moderationL.getVisibility() == View.VISIBLE)
			return;
		((ImageButton)findViewById(R.id.newDatabase)).setVisibility(View.GONE);
		moderationL.setVisibility(View.VISIBLE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void setStorePointsDatabase(int index) {
		try {
			int oldIndex = gCurrentActiveIndex;
			getDBRecordID(index);
			FileEntry entry = model.get(index);
			nativeLib.saveDBInfo(gDBType, entry.fullName, entry.dbID, null, null, null, true, entry.showOnMap, false);
			// The name is read back from the native side, so the marker follows what it actually
			// stored.
			gStorePointsName = nativeLib.getStorePointsName();
			gCurrentActiveIndex = -1;
			// Both the previously marked row and the new one are redrawn so that only one shows
			// the marker.
			if (oldIndex >= 0) {
				generateTitle(model.get(oldIndex), oldIndex);
				refreshNameField(oldIndex, null);
			}
			generateTitle(model.get(index), index);
			refreshNameField(index, null);
		} catch(Exception e) {
			Log.e("TracksDialog","setStorePointsDatabase: " + e.getMessage());
			e.printStackTrace();
		}
	}

	private void duplicateDBThread() {
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				final Handler uiHandler = new Handler();
				// The native side is prepared on the UI thread before the worker thread starts.
				nativeLib.prepareForJNIBackgroundThread();
				mHandler.postDelayed(mUpdateTimeTask, 1000L);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The flag stays true from here until the UI post clears it after
						// attachMainThread.
						Globals.gInJNIBackgroundThread = true;
						nativeLib.startJNIBackgroundThread();
						int dbRecordID = getDBRecordID(selectedID);
						long dbID = model.get(selectedID).dbID;
						final int err = nativeLib.duplicateDatabase(gDBType, dbRecordID, dbID);
						nativeLib.stopJNIBackgroundThread();
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								PathAwayApp.progressDialog.dismiss();
								PathAwayApp.progressDialog = null;
								// The main thread is reattached before any further native calls
								// from the UI.
								nativeLib.attachMainThread();
								Globals.gInJNIBackgroundThread = false;
								// The list is reloaded only after a successful duplicate.
								if (err == 0) {
									loadFiles(false, true);
								}
								// A pending native message is shown in place of the generic error
								// or completion box.
								if (nativeLib.isMessageWaiting()) {
									Globals.messageBoxOK(ViewTracks.this, nativeLib.getMessageTitle(),
											nativeLib.getMessageText());
									nativeLib.clearMessage();
								} else if (err != 0) {
									Globals.messageBoxOK(ViewTracks.this,
											getResources().getString(R.string.trackdlgduplicate),
											getResources().getString(R.string.errorstring));
								} else {
									Globals.messageBoxOK(ViewTracks.this,
											getResources().getString(R.string.trackdlgduplicate),
											getResources().getString(R.string.completedstring));
								}
							}
						});
					}
				}).start();
			}
		});
	}

	private void duplicateDB() {
		// The summary thread is stopped so that it does not touch the native side during
		// duplication.
		stopBGSummaryThread();
		PathAwayApp.progressDialog = new ProgressDialog(this);
		PathAwayApp.progressDialog.setMessage(getResources().getString(R.string.trackdlgduplicate));
		PathAwayApp.progressDialog.setIndeterminate(false);
		PathAwayApp.progressDialog.setCancelable(false);
		PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		nativeLib.setProgressState(0);
		PathAwayApp.progressDialog.setMax(100);
		PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PathAwayApp app = (PathAwayApp)getApplicationContext();
				Toast.makeText(ViewTracks.this, "Cancelled", Toast.LENGTH_LONG).show();
				// Cancelling closes the whole screen.
				finish();
			}
		});
		PathAwayApp.progressDialog.show();
		new Thread() {
			@Override
			public void run() {
				duplicateDBThread();
			}
		}.start();
	}

	private void followDatabase(int index, int direction) {
		int oldIndex = gCurrentFollowIndex;
		int dbRecordID = getDBRecordID(index);
		long dbID = model.get(index).dbID;
		if (mLoadFilesDirect) {
			nativeLib.followDBID(gDBType, dbID, direction);
		} else {
			nativeLib.followDBIndex(gDBType, dbRecordID, direction);
		}
		gCurrentFollowIndex = index;
		gFollowTrack = nativeLib.getFollowTrackState();
		gFollowTrackName = nativeLib.getFollowRouteName();
		// When picking in select mode, a non-zero direction opens the map with result 1 and closes
		// the screen. The row refresh below is then skipped.
		if (direction != 0 && gMode == MODE_SELECT) {
			nativeLib.showMap(gFollowTrackName, gDBType, dbRecordID, dbID, true);
			setResult(1);
			Util.closeKeyboard(this);
			finish();
			return;
		}
		gActiveTrackName = nativeLib.getActiveTrackName();
		try {
			gCurrentFollowIndex = -1;
			if (oldIndex >= 0) {
				try {
					generateTitle(model.get(oldIndex), oldIndex);
					refreshNameField(oldIndex, null);
				} catch(Exception e) {
					Log.e("TracksDialog","followDatabase oldIndex: " + oldIndex + " " + e.getMessage());
					e.printStackTrace();
				}
			}
			generateTitle(model.get(index), index);
			refreshNameField(index, null);
		} catch(Exception e) {
			Log.e("TracksDialog","followDatabase: Index: " + index + " " + e.getMessage());
			e.printStackTrace();
		}
	}
}
