package com.galnevel.PathAwayPro;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.commonsware.cwac.cache.SimpleWebImageCache;
import com.commonsware.cwac.thumbnail.ThumbnailAdapter;
import com.commonsware.cwac.thumbnail.ThumbnailBus;
import java.util.ArrayList;
import java.util.Vector;

public class ViewTracks extends PWListActivity
{	
	private static final int[] IMAGE_IDS = {R.id.avatar};
	private static int MODE_SELECT = 1;
	private Vector<String> checkedFiles;
	private FileAdapter fileAdapter;
	private String gSelectedMapName;
	NativeLib nativeLib;
	PathAwayDB pathAwayDB;
	private ViewSwitcher switcher;
	private ThumbnailAdapter thumbs = null;
	private ArrayList<FileEntry> model = null;
	private ArrayList<FileEntry> gDBRecords = null;
	private String id = "";
	public int selectedID = 0;
	public int rowID = 0;
	private int numRecords = 0;
	String gDBType = "track";
	private int lastTopVisItem = -1;
	private int lastVisItemCount = 0;
	private String searchText = null;
	private int searchState = 0;
	private int gFollowTrack = 0;
	private String gFollowTrackName = "";
	private String gActiveTrackName = "";
	private String gStorePointsName = "";
	private int gShowDisabledDatabases = 1;
	private int gMode = ViewTracks.MODE_MANAGE;
	private boolean mLoadFilesDirect = true;
	String activityFilterIconStr = "";
	int gSortBy = 0;
	int gCurrentFollowIndex = -1;
	int gCurrentActiveIndex = -1;

	// ----------------------------------------------------------------
	// Init function
	// ----------------------------------------------------------------
	private void initListView()
	{
		final ListView lv = (ListView) findViewById(android.R.id.list);
		lv.removeFooterView(switcher);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{ 
				// The top visible row is kept so a reload can scroll back to it.
				lastTopVisItem = firstVisibleItem;
				lastVisItemCount = visibleItemCount;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {}
		});

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Positions past the end of model, such as a footer row, are ignored.
				if (position >= model.size())
					return;

				if( gMode == MODE_SELECT)
				{
					followDatabase(position, 1);
				}
				else
				{
		    		// getChildAt counts only visible children, so the list position is shifted by
		    		// the first visible position. For example, position 12 with position 10 at the
		    		// top gives child 2. A row that is off screen gives null and no menu.
		    		final View v = lv.getChildAt(position - lv.getFirstVisiblePosition());
		    		if (v != null)
		    			lv.showContextMenuForChild(v);
				}
			}
		});

        // The context menu is only registered for modes below MODE_SELECT; in select mode a tap
        // follows the database instead.
        if( gMode < MODE_SELECT)
        {
            lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
            {
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
                {
                    AdapterView.AdapterContextMenuInfo info;
                    try
                    {
                        // A menuInfo that is not adapter information means there is no row, so no
                        // menu is built.
                        info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                    }
                    catch (ClassCastException e)
                    {
                        return;
                    }

                    try
                    {
                        MenuItem showDetails = null;
                        // The row view's id is used as an index into model, so it has to equal
                        // that row's model position; the adapter position is kept separately in
                        // rowID.
                        selectedID = info.targetView.getId();
                        // A negative index means there is no database record for this row, and the
                        // menu stays empty.
                        int selectedDBindex = getDBRecordID(selectedID);
                        if (selectedDBindex < 0)
                            return;
                        String name = model.get(selectedID).fullName;
                        int disabled = model.get(selectedID).isDisabled;
                        rowID = info.position;

                        menu.setHeaderTitle(getResources().getText(R.string.optionsstring));
                        if (gDBType.equals("map"))
                        {
                            menu.add(Menu.NONE, 11, Menu.NONE, getResources().getText(R.string.maplistokbutton));
                            menu.add(Menu.NONE, 1, Menu.NONE, getResources().getText(R.string.pointinfoshowdetails));
                            menu.add(Menu.NONE, 9, Menu.NONE, getResources().getText(R.string.trackdlgeditdetails));
                            if (nativeLib.canCalibrateMap(selectedDBindex))
    							menu.add(Menu.NONE, 17, Menu.NONE, getResources().getText(R.string.calibratemapstring));
                            menu.add(Menu.NONE, 6, Menu.NONE, getResources().getText(R.string.pw42deletestring));
                        }
                        else
                        {
                        	boolean followingForward = false;
                        	boolean followingReverse = false;
                            // Tracks get these items except in edition 17; routes always get them.
                            if ((gDBType.equals("track") && Globals.edition != 17) || (gDBType.equals("route")))
                            {
    				            gFollowTrack = nativeLib.getFollowTrackState();
    						    // The follow state only applies to the database whose name is the
    						    // current follow route: 1 means forward, -1 means reverse.
    						    if (name.equals(gFollowTrackName))
    						    {
    						    	followingForward = (gFollowTrack == 1);
    						    	followingReverse = (gFollowTrack == -1);
    						    }
    							
                                // Edition 17 offers a single checkable item with id 2 in place of
                                // the forward and reverse follow items; it is checked when
                                // following in either direction.
                                if (Globals.edition == 17)
                                {
                                    MenuItem follow = menu.add(1, 2, Menu.NONE, getResources().getText(R.string.activateroutestring));
                                    follow.setCheckable(true);
    								follow.setChecked(followingForward || followingReverse);
                                }
                                menu.add(Menu.NONE, 11, Menu.NONE, getResources().getText(R.string.pw42showonmapstring));
                            }
                            menu.add(Menu.NONE, 1, Menu.NONE, getResources().getText(R.string.pointinfoshowdetails));

                            if (Globals.edition == 17)
                            {
	                            // Edition 17 puts rename before viewing points, reusing ids 9 and
	                            // 10, so the selection handling sees the same ids in both layouts.
	                            menu.add(Menu.NONE, 9, Menu.NONE, getResources().getText(R.string.renamestring)+"...");
	                            menu.add(Menu.NONE, 10, Menu.NONE, getResources().getText(R.string.pw54viewpointsstring)+"...");
                            }
                            else
                            {
                                menu.add(Menu.NONE, 10, Menu.NONE, getResources().getText(R.string.pw54viewpointsstring)+"...");
                                menu.add(Menu.NONE, 9, Menu.NONE, getResources().getText(R.string.trackdlgeditdetails));
                            }

                            if (gDBType.equals("track") || (gDBType.equals("route")))
                            {
                                if (Globals.edition != 17)
                                {
        							// Forward selection
	                                MenuItem followForward = menu.add(1, 2, Menu.NONE, getResources().getText(R.string.pw50followstring)+" "+getResources().getText(R.string.trackdlgfollowforward));
		                            followForward.setCheckable(true);
	                                followForward.setChecked(followingForward);
									
									// Reverse selection
    		                        MenuItem followReverse = menu.add(1, 3, Menu.NONE, getResources().getText(R.string.pw50followstring)+" "+getResources().getText(R.string.trackdlgfollowreverse));
		                            followReverse.setCheckable(true);
									followReverse.setChecked(followingReverse);
									
									// If either forward or reverse are checked we can include the turn off option
    								if (followingForward || followingReverse)
										menu.add(1, 4, Menu.NONE, getResources().getText(R.string.pw50followstring)+" "+getResources().getText(R.string.trackdlgfollowoff));
                                }
                                if (gDBType.equals("track"))
                                {
		                            showDetails = menu.add(Menu.NONE, 5, Menu.NONE, getResources().getText(R.string.trackdlgactivetracklog));
		                            showDetails.setCheckable(true);
		                            if (name.equals(gActiveTrackName))
		                            	showDetails.setChecked(true);
		                            else
		                            	showDetails.setChecked(false);
                                }
                            }
                            else
                            {
                                if (Globals.edition != 17)
                                {
		                            // Types other than track and route get the capture checkbox
		                            // (id 13) instead.
		                            showDetails = menu.add(Menu.NONE, 13, Menu.NONE, getResources().getText(R.string.pointdbinfocapturecheckbox));
		                            showDetails.setCheckable(true);
	                                showDetails.setChecked(name.equals(gStorePointsName));
                                }
                            }

                            if ((Globals.isCrawfisherPRO()))
                            {
		                        MenuItem hidden = menu.add(Menu.NONE, 21, Menu.NONE, getResources().getText(R.string.hiddenstring));
                                hidden.setCheckable(true);
                                hidden.setChecked((disabled != 0));
                            }

                            menu.add(Menu.NONE, 6, Menu.NONE, getResources().getText(R.string.pw42deletestring) +"...");
                            menu.add(Menu.NONE, 7, Menu.NONE, getResources().getText(R.string.pw55exportstring) +"...");

                            if (Globals.featurePWCloud)
                            	menu.add(Menu.NONE, 19, Menu.NONE, getResources().getText(R.string.uploadcloudstring) +"...");

                            if (!Globals.isCrawfisher())
	                               	menu.add(Menu.NONE, 15, Menu.NONE, getResources().getText(R.string.trackdlgduplicate));

							if( gDBType.equals("track") || 		// These Statistic menu's are for tracks, routes, and point databases
								gDBType.equals("route")    || 
								gDBType.equals("pointdb"))
							{
                                menu.add(Menu.NONE, 12, Menu.NONE, getResources().getText(R.string.pw59recalcstatsstring) +"...");
								menu.add(Menu.NONE, 16, Menu.NONE, getResources().getText(R.string.repairstring)+"...");
							}
                        }
                    }
                    catch (Exception ex)
                    {
                    	// An exception here leaves the menu holding only the items added before it
                    	// was thrown.
                    	Log.e("TracksDialog", "onCreateContextMenu: "+ex.getMessage());
                    	ex.printStackTrace();
                    }
                } //public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            });
        }
	}  

	// ----------------------------------------------------------------
	// GetSearchString -- get real string if needing to manipulate
	// ----------------------------------------------------------------
	private String getSearchStrByType(int typeSearch, String searchText)
	{
		if (searchText == null)
			return null;
		// Types 1 and 2 drop the first two characters, so the search text must be at least two
		// characters long. For example, "abHike" becomes "hike".
		if ((typeSearch == 1) || (typeSearch == 2)) // strip the two-character search prefix
			return searchText.substring(2).toLowerCase();
		else
			return searchText.toLowerCase();
	}

	// ----------------------------------------------------------------
	// CompareDBRecord - compare one database file record. Return true if
	// we should keep it, otherwise return false.
	// ----------------------------------------------------------------
	private boolean compareDBRecord(int typeSearch, String compStr, FileEntry fileEntry)
	{
		boolean keepRecord = false;
		int compLen = 0;
		if (compStr != null)
		{
			compLen = compStr.length();
	        if (typeSearch == 1)
			{
				String comp = fileEntry.activity.toLowerCase();
				// Matches when the activity begins with the search text; for example, "hik" keeps
				// "Hiking".
				if ((comp.length() > 0) && (compStr.startsWith(comp.substring(0, compLen))))
				{
					keepRecord = true;
				}
			}
	        else if (typeSearch == 2) // location search: "<radius> <units>"
			{
		    	String[] location = compStr.split(" ");
		        // The first word must parse as a number, or parseDouble throws. The radius and
		        // units are only used when not loading directly; a direct load tests the record's
		        // corner bounds against the screen.
		        double dRadius = Double.parseDouble(location[0]);
		        String units = location.length > 1 ? location[1] : "";
		        if (mLoadFilesDirect)
		        	keepRecord = nativeLib.locInScreenBounds(fileEntry.iTLLatitude, fileEntry.iTLLongitude, fileEntry.iBRLatitude, fileEntry.iBRLongitude);
		        else
		        	keepRecord = nativeLib.isDBInBounds(gDBType, fileEntry.name, fileEntry.dbID, dRadius, units);
			}
		}
        // A record matched by the search is kept without the checks below, so a search hit ignores
        // the activity filter; only unmatched records go through the filter and name checks.
        if (!keepRecord) // Not matched by the search, apply the filters
        {
			if ((activityFilterIconStr.length() > 0))
			{
				String activity = fileEntry.activity;
				// With an activity filter set, a record is kept only when its activity is
				// non-empty and equals the filter exactly.
				keepRecord = !((activity.length() == 0) || (!activityFilterIconStr.equals(activity)));
			}
			else
				keepRecord = true;
	        // Name filtering needs at least two characters of search text; a one-character search
	        // keeps every record that passed the activity filter.
	        if (keepRecord && (compStr != null) && (compLen >= 2)) // Need to filter further?
	        {
	        	String fileName = fileEntry.name.toLowerCase();
	        	// Type 3 matches the text at the start of the name or right after its first
	        	// hyphen; for example, "tr" keeps "a-trail". A hyphen at position 0 does not
	        	// count.
	        	if (typeSearch == 3)
	        	{
		        	if (!fileName.startsWith(compStr)) // Is not found at beginning?
		        	{
		        		int startIndex = fileName.indexOf("-");
		        		if (startIndex > 0)
		        		{
		        			if (!fileName.substring(startIndex+1).startsWith(compStr))
		        				keepRecord = false;
		        		}
		        		else
		        			keepRecord = false;
		        	}
	        	}
	        	else
	        	{
		        	if ((fileName.length() < compLen) || (!fileName.contains(compStr)))
		        		keepRecord = false;
	        	}
	        }
        } // if (filter)

        return keepRecord;
	}

	// ----------------------------------------------------------------
	// LoadFilesDirect -- load files into list directly from database --
	// Pass in refreshListView = true to clear the existing lists instead of creating new ones
	// ----------------------------------------------------------------
	private boolean loadFilesDirect(boolean refresh, boolean refreshListView)
	{		
		// The background summary thread is stopped before the lists are cleared or replaced; it is
		// restarted with the new count near the end.
		stopBGSummaryThread();
		
		gFollowTrack = nativeLib.getFollowTrackState();
        gFollowTrackName = nativeLib.getFollowRouteName();
        gActiveTrackName = nativeLib.getActiveTrackName();
        gStorePointsName = nativeLib.getStorePointsName();
        gSelectedMapName = nativeLib.getSelectedMapName();

        numRecords = 0;
    	// A refresh clears the existing lists in place, keeping the same objects; otherwise fresh
    	// lists are made.
    	if (refreshListView)
    	{
    		if (model != null)
    			model.clear();
    		if (gDBRecords != null)
    			gDBRecords.clear();
    	}
    	else
    	{
	        model = new ArrayList<FileEntry>();
	        gDBRecords = new ArrayList<FileEntry>();
    	}
        
		Cursor c;
		int count = 0;

		try
		{
			int      release = Integer.valueOf(Build.VERSION.SDK);
		}
		catch (Exception e) {}

        int gTypeID = Globals.getTypeIDFromStr(gDBType);
        // The sub-type is only looked up for type ID 13360; all other types pass 0.
        int gSubTypeID = (gTypeID == 13360) ? Globals.getSubTypeIDFromStr(gDBType) : 0;
		//Get the database list in the form of a cursor
	    c = pathAwayDB.getAllDatabases(getApplicationContext(), gTypeID, gSubTypeID);
	    if (c != null)
	    {
	    	try
	    	{
		        count = c.getCount();
	    	}
	    	catch (Exception ex)
	    	{
	    		Globals.LogException("TracksDialog", "Error getting Database count: ",ex);
	    	}
	    }
     
	    // checkedFiles is rebuilt on each load with one "false" per cursor row, indexed by cursor
	    // position rather than by model position.
	    checkedFiles = new Vector<String>();
	    Globals.LogD("TracksDialog", "Database count: "+count);
	    
	    // Confirm that a valid number of records were returned.
	    if (count <= 0)
		    getResources().getString(R.string.pw41emptystring);
	    else
	    {
	    	// Setup and get all the dynamic strings we need
		    int typeSearch = getTypeSearch(searchText);		    
	        String compStr = getSearchStrByType(typeSearch, searchText);
	        
			// Move to the first record to start incrementing the data.			
		    c.moveToFirst();
		    
			boolean keepRecord;
			for (int i=0; i < count; ++i)
			{
				checkedFiles.add(i, "false");
				// Retrieve a record by its record number.
				String name = c.getString(c.getColumnIndex("name"));
				long   id   = c.getLong  (c.getColumnIndex("id"));
	
				// Get all important Data Strings and numbers
				String desc = null;
				String activity = "";
				// These builds skip the desc and activity columns, leaving desc null and activity
				// empty, so the display name comes from the file name.
				if (!Globals.isCrawfisher())
				{
					desc = c.getString(c.getColumnIndex("desc"));
					activity = c.getString(c.getColumnIndex("activity"));
				}
				int     lineColor = nativeLib.getDBLineColor(name);
				int sortID        = c.getInt(c.getColumnIndex("sortID"));
				int TL_Latitude   = c.getInt(c.getColumnIndex("latitudeTL"));
				int TL_Longitude  = c.getInt(c.getColumnIndex("longitudeTL"));
				int BR_Latitude   = c.getInt(c.getColumnIndex("latitudeBR"));
				int BR_Longitude  = c.getInt(c.getColumnIndex("longitudeBR"));
				String creationDate  = c.getString(c.getColumnIndex("creationDate"));
				String modifiedDate  = c.getString(c.getColumnIndex("modifiedDate"));

                // Type 13360 marks a point database by bit 0x2 of sortID; other types mark it by
                // bit 0x1 being clear. For example, sortID 3 gives true under type 13360 and false
                // under any other type.
                boolean isPointDB = (gTypeID == 13360) ? (((sortID & 0x2) != 0) ? true : false) : (((sortID & 0x1) == 0) ? true : false);
				int disabled = 0;
                boolean  visible = true;
    			// The disabled flag is only read in edition 17; such databases are hidden unless
    			// disabled databases are shown.
    			if (Globals.edition == 17)
    			{
		        	disabled = c.getInt(c.getColumnIndex("disabled"));
		        	if ((disabled != 0) && (gShowDisabledDatabases == 0))
		        		visible = false;
    			}

				String displayName;
	            if ((desc != null) && (desc.length() > 0))
	               	displayName = desc;
	            else
	               	displayName = Globals.stripPathFromName(name);

	           	// gDBRecords can still be null here when a refresh runs before any list was
	           	// created.
	           	if (gDBRecords == null)
	           		gDBRecords = new ArrayList<FileEntry>();

	           	// Create a new entry
				FileEntry entry = new FileEntry(i, id, displayName, name, (((desc == null) || (desc.length() == 0)) ? null : desc), "", "", creationDate, modifiedDate, activity, lineColor, isPointDB, disabled, sortID, TL_Latitude, TL_Longitude, BR_Latitude, BR_Longitude);

				// For distance sorting, the proximity is the nearer of the start and end points.
				// For example, a start 5 away and an end 2 away gives 2. Without a start point it
				// is 0.
				if (gSortBy == 3) // SortDistance
				{
					PointInfoType geoRef = getProximityInfo(name, id, 0);
	                if (geoRef != null)
					{
	                	entry.proximityNM = nativeLib.calcDistOnlyFromCurrentLocation(geoRef.latitude, geoRef.longitude, 0.0);
	                	entry.dfStartLatitude = geoRef.latitude;
	                	entry.dfStartLongitude = geoRef.longitude;
	                	geoRef = getProximityInfo(entry.fullName, entry.dbID, 1);
		                if (geoRef != null)
		                {
		                	double tmpDist = nativeLib.calcDistOnlyFromCurrentLocation(geoRef.latitude, geoRef.longitude, 0.0);
		                	entry.dfEndLatitude = geoRef.latitude;
		                	entry.dfEndLongitude = geoRef.longitude;
		                	if (tmpDist < entry.proximityNM)
					    		entry.proximityNM = tmpDist;
		                }
					}
	                else
						entry.proximityNM = 0;
				}
				// gDBRecords holds every cursor row, including hidden and filtered ones; model
				// holds only visible rows that pass the search.
				gDBRecords.add(entry);
			    if (visible)
			    {
			    	// With searchState 0 every visible record is kept without searching.
			    	keepRecord = ((searchState == 0) ? true : compareDBRecord(typeSearch, compStr, entry));
			    	if (keepRecord)
						model.add(entry);
			    }
			    c.moveToNext();
			}

			c.close();
			pathAwayDB.closeSQLDatabase();
			
			// Sort the Model list		    
			sortList();
	    } // else count > 0
		    
		try
		{
	    	ThumbnailBus bus = new ThumbnailBus();
	    	fileAdapter = new FileAdapter();
	    	// Wrap the FileList adapter with a thumbnail adapter
	    	thumbs = new ThumbnailAdapter(this, fileAdapter,
	                                     new SimpleWebImageCache<Integer, String>(null, null, 101, bus),
	                                     IMAGE_IDS);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
    	// Finally set up the array
        setListAdapter(thumbs); 
        
		// Figure out what item (index) to select
		getCurrentActiveIndexes(); // Make sure we identify which database is active (if at all)
		
		int index;
		// Tracks and routes use the follow index only while following (state 1 or -1). The track
		// check below then replaces it with the active index, so for tracks the follow index never
		// decides.
		if ((gDBType.equals("track") || gDBType.equals("route")))
		    index = ((gFollowTrack == 1) || (gFollowTrack == -1)) ? gCurrentFollowIndex : -1;
		else
		    index = gCurrentActiveIndex;
	    	
		if ((gDBType.equals("track")))
			index = gCurrentActiveIndex;
		
		if (index >= 0)
			lastTopVisItem = index;
		
		showOrHideBulkCheckBoxes();

		// Clamps to the cursor count; with no records this gives -1, so nothing is selected.
		if (lastTopVisItem >= count)
			lastTopVisItem = count-1;
		
		bgGetAllSummaries(count);

		final ListView listView = (ListView) findViewById(android.R.id.list);
		if (lastTopVisItem >= 0)
		{
			// Set the last selected item or the selected item
			listView.setSelection(lastTopVisItem);
		}

	    return true;
	}
	
}
