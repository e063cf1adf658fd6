/*
 * Lists the stored maps, routes, tracks or point databases of one chosen type and lets the user
 * act on them one at a time through a per-row context menu, or in bulk through row checkboxes and
 * a popup menu. A load reads every record either from a SQL cursor (loadFilesDirect) or from the
 * native library by position (the other branch of loadFiles). It fills gDBRecords with all records
 * in load order, checkedFiles with one "true"/"false" slot per record, and model with the sorted,
 * filtered rows the list shows; FileEntry.index ties a model row back to its record and slot.
 * FileAdapter, wrapped in a ThumbnailAdapter, draws model, its Filter rebuilds model from
 * gDBRecords, and a SummaryThread fills each row's summary text and distance afterwards. Delete,
 * duplicate, import and export run on worker threads under the shared PathAwayApp.progressDialog,
 * bracketed by the native library's background-thread calls, and sub-activities report back
 * through onActivityResult by request code.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.FileProvider;
import com.commonsware.cwac.cache.SimpleWebImageCache;
import com.commonsware.cwac.thumbnail.ThumbnailAdapter;
import com.commonsware.cwac.thumbnail.ThumbnailBus;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Its state lives in plain fields that the UI thread, the summary thread and the worker threads
 * all read and write. Most list operations need to know which of two positions they hold: a model
 * position (a list row, also stored as the row view's ID) or a record position (an index into
 * gDBRecords and checkedFiles, stored in FileEntry.index).
 */
public class ViewTracks extends PWListActivity {

	/**
	 * Message.arg1 value that the handler below recognises: when it arrives while searchState is
	 * 1, the handler rereads the search field and runs applyFilters; it clears
	 * waitingForSearchEdit either way.
	 */
	private static int 	COMMAND_SEARCHFILTER=0x032A;
	
	/**
	 * Fetched from the application object in onPostCreate, before showDataBaseList starts the
	 * first load. Cursor loads, DB info lookups, summaries, repairs and attribute updates all go
	 * through it.
	 */
	PathAwayDB pathAwayDB;
	
	/**
	 * View IDs inside each row that the ThumbnailAdapter manages images for; the avatar is the
	 * only one.
	 */
	private static final int[] IMAGE_IDS = { R.id.avatar };

	/**
	 * The context menu is built with literal item IDs that equal these values, and
	 * onContextItemSelected switches on the same literals, so a value changed here alone does not
	 * change which action an item runs.
	 */
	private static final int MENU_VIEW_DETAILS=1;
	private static final int MENU_FOLLOW_FORWARD=2;
	private static final int MENU_FOLLOW_REVERSE=3;
	private static final int MENU_FOLLOW_OFF=4;
	private static final int MENU_ACTIVATE=5;
	private static final int MENU_DELETE=6;
	private static final int MENU_EXPORT=7;
	private static final int MENU_IMPORT=8;
	private static final int MENU_EDIT_DETAILS=9;
	private static final int MENU_VIEW_POINTS=10;
	private static final int MENU_SHOW=11;
	private static final int MENU_RECALC=12;
	private static final int MENU_STORE_NEW_POINTS_HERE=13;
	private static final int MENU_FOLLOW=14;
	private static final int MENU_DUPLICATE=15;
	private static final int MENU_REPAIR=16;
	private static final int MENU_CALIBRATEMAP=17;
	private static final int MENU_RESTORE=18;
	private static final int MENU_UPLOAD=19;
	private static final int MENU_FILTER_ACTIVITY=20;
	private static final int MENU_DISABLED=21;
	
	
	/**
	 * Same order as the spinner entries built in setDatabasesSpinner and the positions decoded in
	 * the spinner listener: 0 map, 1 route, 2 track, 3 point database.
	 */
	private static final int DBTYPEINDEX_MAP=0;
	private static final int DBTYPEINDEX_ROUTE=1;
	private static final int DBTYPEINDEX_TRACK=2;
	private static final int DBTYPEINDEX_POINTDB=3;	

	/**
	 * Values of gSortBy as read by sortList and by the popup menu when it checks the current sort
	 * item; gSortBy is saved in the default preferences under "dblistsortby".
	 */
	private static final int SORTBY_NONE=0;
	private static final int SORTBY_NAME=1;
	private static final int SORTBY_AREA=2;
	private static final int SORTBY_LOCATION=3;
	
	private static final boolean gFEATURE_SHOWALLENABLED=true;
	private static final String TAG = "TracksDialog";
	/**
	 * Request codes that match the literals 34 and 33 passed to startActivityForResult and handled
	 * in onActivityResult.
	 */
	private final static int IMPORT_REQUEST_LOAD = 34;
	private final static int EXPORT_REQUEST_SAVE = 33;

	public int[] 	changedStatuses;
	
	/**
	 * Read from the "mode" extra. In select mode the bottom bar stays hidden, tapping a row
	 * follows that database and closes the screen, and no context menu is registered because
	 * initListView only adds it while gMode is below MODE_SELECT.
	 */
	private static int MODE_MANAGE=0;
	private static int MODE_SELECT=1;
	
    /**
     * Set from Globals in onPostCreate; follow state, track-log state, deletes, exports, imports
     * and the index-based load all go through it.
     */
    NativeLib nativeLib;

	/**
	 * Cache-folder path of the file being downloaded now. fileDownloaded records this path rather
	 * than the name in the download result, so downloads must run one after another.
	 */
	String currentDownloadFile;
	/**
	 * Recreated on each load; its Filter is what rebuilds model when the search or hidden setting
	 * changes.
	 */
	private FileAdapter fileAdapter;
	/**
	 * Written by applyFilters as model positions of the rows its last pass kept; set to null when
	 * that pass kept none.
	 */
	private Vector<Integer> filteredList;
	/**
	 * Local paths of files fetched from the cloud during one import; importDownloadedRemoteFiles
	 * imports them in order and then sets the list to null.
	 */
	private List<String> gDownloadedFilesList;
	/**
	 * Remote paths chosen in the remote file picker, walked in order by gImportCurrentIndex while
	 * downloading.
	 */
	String[] gImportRemoteFilesList;
	private String gLocDistUnits;
	private String gSelectedMapName;
	private String gSpeedUnits;
	/**
	 * Footer that switches between a load-more button and a progress view; initListView removes it
	 * from the list.
	 */
	private ViewSwitcher switcher;
	/**
	 * The activity itself, kept so worker threads can post work with runOnUiThread.
	 */
	ListActivity thisactivity;

	private ThumbnailAdapter thumbs = null;
	/**
	 * Rows the list shows, sorted and filtered. FileAdapter is built over this very list object,
	 * so clearing or refilling it changes what the adapter holds; a row's position here is also
	 * the ID set on its row view.
	 */
	private ArrayList<ViewTracks.FileEntry> model=null;
	/**
	 * Every record of the current type in load order, hidden and filtered ones included. The same
	 * FileEntry objects are added to model, so a change made through one list is seen through the
	 * other.
	 */
	private ArrayList<ViewTracks.FileEntry> gDBRecords=null;
	private String id="";
	private String accountName="";
	private String sUsername="";
	private String sPassword="";
	private String moderateErrorMsg="";
	public HashMap<String, HashMap<?,?>> allFiles = new HashMap<String, HashMap<?,?>>();
	public Object[] origFiles;
	public boolean initializing=true;
	public int selectedID = 0;
	public int rowID=0;
	/**
	 * Reset to 0 at the start of each load.
	 */
	private int numRecords = 0;
	boolean loadMore = false;
	int totalFiles = 0;
	/**
	 * One of "map", "route", "track" or "pointdb"; almost every branch that differs by database
	 * type tests this string.
	 */
	String gDBType = "track";
	/**
	 * PathAwayDB type used for pathAwayDB calls: UserTrackDBType for routes and tracks,
	 * POIListDBType for the rest.
	 */
	int gDBTypeID = 0;
	/**
	 * Subtype under UserTrackDBType: 1 for routes and 0 for tracks in onCreate; the spinner
	 * listener takes it from Globals.getSubTypeIDFromStr.
	 */
	int gDBSubTypeID = 0;
	int alertsToLoad = 30;
	/**
	 * Cached count of "true" slots in checkedFiles. showOrHideModerateButtons compares the cached
	 * value with a fresh count to decide whether to show or hide the moderation bar, so code that
	 * wants a change to be noticed sets this first.
	 */
	private int checkedFileTotal= 0;
	/**
	 * One "true" or "false" string per record, indexed by FileEntry.index and refilled with
	 * "false" on each load, so it is as long as gDBRecords; tests compare the strings with equals.
	 */
	private Vector<String> checkedFiles; // check status of records
	/**
	 * inModeration and inShowOnMap are turned on one at a time by the button handlers; either one
	 * shows the row checkboxes, and in show-on-map mode a checkbox reflects the record's showOnMap
	 * flag instead of its checkedFiles slot.
	 */
	private boolean inModeration=false;
	private boolean inShowOnMap=false;
	private int TOPBAR_DATABASES=1;
	private int TOPBAR_SEARCH=2;
	/**
	 * Holds TOPBAR_SEARCH while the search bar is open and 0 while it is closed; toggleSearchMode
	 * reads it to decide which way to switch.
	 */
	int visBar = 0;
	/**
	 * First visible row, kept by the scroll listener and before deletes and context actions; a
	 * load scrolls back to it, clamped to the record count, and SummaryThread starts 30 rows above
	 * it.
	 */
	private int lastTopVisItem= -1;
	private int lastVisItemCount= 0;
	/**
	 * searchText is the raw text of the search field, prefix included; searchState is 1 while a
	 * search or activity filter is applied and 0 otherwise.
	 */
	private String searchText = null;
	private int searchState = 0; //0 = initial or cancel
								 //1 = search
	private int gFollowTrack = 0;
	/**
	 * Names read from the native library on each load and compared with FileEntry.fullName to mark
	 * the followed route, the active track log and the point database that receives new points.
	 */
	private String gFollowTrackName = "";
	private String gActiveTrackName = "";
	private String gStorePointsName = "";
	/**
	 * Factor that turns the miles kept in database info into the user's distance unit, used by
	 * formatDist and for speed in getSummaryStr.
	 */
	private double gDistUnitsMultiplier = 1.0;
	/**
	 * Nonzero shows databases marked disabled; 0 leaves them out of model.
	 */
	private int gShowDisabledDatabases = 1;
	/**
	 * Created with the activity, so its posts run on the UI thread; used for progress polling and
	 * the delayed points dialog.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * True from bgGetAllSummaries until the summary thread's run ends; sortByLocation refuses to
	 * sort while it is set because distances are still being filled in.
	 */
	private boolean mProcessingSummaryThread = false;
	private boolean fromNotification = false;
	/**
	 * Used to build the starting folder of the cloud file picker as "/deviceName/type".
	 */
	private String deviceName = null;
	private boolean waitingForSearchEdit = false;
	/**
	 * applyFilters resets this to false when a pass starts and stops its loop once it becomes
	 * true.
	 */
	private boolean interruptSearch = false;
	private int gMode = MODE_MANAGE;
	// Passed to the native delete: also delete the attached points / tracks
	public boolean mDeleteTrapPointsToo=false; //If false, trap points will be left in DB
	public boolean mDeleteTrapTracksToo=false; //If false, trap tracks will be left in DB
	// If true, records are deleted by DB id, otherwise by list index
	private boolean mLoadFilesDirect=true;// when true, databases are addressed by dbID rather than by list index
 	private boolean	mIsRegistered = false;
	String[] gRecentList = null;
	/**
	 * Default 3; refreshed from the native library only when Globals.edition is 17. Above 1 it
	 * hides "sort by none" and can show the hidden-database items in the popup menu.
	 */
	private int gOperatorMode = 3;
	/**
	 * Empty means no activity filter; otherwise an entry's activity string must equal this icon
	 * name for compareDBRecord's filter stage to keep it.
	 */
	String activityFilterIconStr = "";

	//*************************************************************************/
	// P R O G R E S S   D I A L O G   U P D A T E   T I M E R                */
	//*************************************************************************/    
	private Runnable mUpdateTimeTask = new Runnable() {
	    // Polls native progress into the shared dialog every 500 ms. It stops rescheduling itself
	    // once PathAwayApp.progressDialog is null, so setting the dialog to null ends the polling;
	    // each postDelayed of this task starts another chain.
	    public void run() {
	    	long next = 0;
	    	if (PathAwayApp.progressDialog!=null) {
	    		int pct = nativeLib.getProgressPct();
		    	PathAwayApp.progressDialog.setProgress(pct);
		    	next = 500;
	    	}
	    	
	    
	    	if (next!=0) {
	    		mHandler.postDelayed(this, next); //next==0 when we are done showing.
	    	}
	    		
	    }
	};

	/**
	 * Whether the new-database button belongs on screen for the current type, so hideModerationBar
	 * can restore it after the moderation bar hid it.
	 */
	boolean newDatabaseVisible = false;
	/**
	 * Cleared by the cancel button of the bulk delete dialog; both loops in deleteFiles stop once
	 * it is false.
	 */
	boolean progressState = true;

	final Runnable mUpdateFileInfoResults = new Runnable() {
		public void run() {
			thumbs.notifyDataSetChanged();
		}
	};

	private int summaryPosition = 0;
	SummaryThread bgSummariesThread = null;
	/**
	 * Handshake with SummaryThread: thGetSummary sets it false when it starts a row and true when
	 * that row's UI update has run, when the row is not in model, or on error. The thread polls
	 * every 10 ms until it is true before it starts the next row.
	 */
	boolean bgSummaryCompleted = false;

	// Sorts by name; crawfisher routes are compared on the part after the first '-'.
	// Equal names return 0.
	Comparator<FileEntry> ALPHABETICAL_ORDER1 = new Comparator<FileEntry>() {
		public int compare(FileEntry e1, FileEntry e2) {
			int res;
			// For routes with Globals.isCrawfisher() the part after the first '-' is compared, so
			// "A12-Creek" sorts as "Creek" and comes after "B3-Bay" ("Bay"). A name without '-'
			// gives indexOf -1, so substring(0) compares the whole name.
			if (Globals.isCrawfisher() && gDBType.equals("route")) {
				String name1 = e1.name.substring(e1.name.indexOf("-") + 1);
				String name2 = e2.name.substring(e2.name.indexOf("-") + 1);
				res = String.CASE_INSENSITIVE_ORDER.compare(name1, name2);
			} else {
				res = String.CASE_INSENSITIVE_ORDER.compare(e1.name, e2.name);
			}
			return res;
		}
	};

	/**
	 * Orders by the number areaNumberFromName reads from each name, ascending: "B3-Bay" (3) before
	 * "A12-Creek" (12). Names it cannot parse give 0 and sort first.
	 */
	Comparator<FileEntry> AREA_ORDER1 = new Comparator<FileEntry>() {
		public int compare(FileEntry e1, FileEntry e2) {
			int area1 = areaNumberFromName(e1.name);
			int area2 = areaNumberFromName(e2.name);
			if (area1 > area2) return 1;
			if (area1 < area2) return -1;
			return 0;
		}
	};

	/**
	 * Ascending distance to the current location. Entries whose distance has not been worked out
	 * still hold the -999999 set by the FileEntry constructor, so they sort first.
	 */
	Comparator<FileEntry> LOCATION_ORDER1 = new Comparator<FileEntry>() {
		public int compare(FileEntry e1, FileEntry e2) {
			if (e1.proximityNM > e2.proximityNM) return 1;
			if (e1.proximityNM < e2.proximityNM) return -1;
			return 0;
		}
	};

	/**
	 * Restores load order by the record position in FileEntry.index.
	 */
	Comparator<FileEntry> NO_ORDER1 = new Comparator<FileEntry>() {
		public int compare(FileEntry e1, FileEntry e2) {
			if (e1.index > e2.index) return 1;
			if (e1.index < e2.index) return -1;
			return 0;
		}
	};

	int gSortBy = 0;
	/**
	 * Model positions of the followed route and of the active track log (or selected map, or
	 * store-points database); -1 when none is in model. Set by getCurrentActiveIndexes.
	 */
	int gCurrentFollowIndex = -1;
	// track log management
	int gCurrentActiveIndex = -1;
	// Multi file import management
	int progressErr = 0;
	/**
	 * Shared between the import loop on its worker thread and the runnable that shows "Importing:
	 * n of m", and also used as the download cursor.
	 */
	int gImportCurrentIndex = 0;
	int gImportSuccessCount=0;// number of files imported succesfully (with no errors)
	boolean gImportingAFile = false;
	boolean inSubActivity = false;
	/**
	 * Name and ID of the database whose points dialog mViewPointsTask opens; set in
	 * onActivityResult just before the task is posted.
	 */
	private String gEditPointsName = null;
	private long gEditDBID = 0;

	// Waits until the database info is available, then opens the points dialog.
	private Runnable mViewPointsTask = new Runnable() {
		// The check repeats once a second with no upper limit, so the dialog opens on the first
		// try after the database info becomes readable.
		public void run() {
			if (pathAwayDB.getDBInfo(ViewTracks.this, gDBTypeID, gDBSubTypeID, gEditPointsName, gEditDBID, false) != null) {
				viewPointsDialog(gEditPointsName, gEditDBID);
			} else {
				mHandler.postDelayed(this, 1000);
			}
		}
	};
	
	//*************************************************************************/
	// M E S S A G E   H A N D L E R                                          */
	//*************************************************************************/
	private Handler handler = new Handler() {

		// HttpGetToFile and HttpPostToString post here with a code in arg1: 282 is the code
		// downloadDataFile passes and 257 is the code set on the upload poster, so each reply
		// lands in the matching branch.
		public void handleMessage(Message msg) {

			PathAwayApp app = (PathAwayApp)getApplicationContext();

					if (msg.arg1==282) { // file download completed
						// msg.obj carries the download result; fileDownloaded records it and
						// starts the next download or the import.
						HttpGetFileInfo info = (HttpGetFileInfo)msg.obj;
						fileDownloaded(info);
					} else if (msg.arg1==257) { // upload accepted
						Globals.messageBoxOK(ViewTracks.this, "Upload", getResources().getString(R.string.completedstring));

					} else if (msg.arg1 == COMMAND_SEARCHFILTER) {
						// A search edit that lands after the search was cancelled only clears the
						// waiting flag.
						if (searchState==1) {
						    EditText et = (EditText) findViewById(R.id.search);
						    searchText = et.getText().toString();
						    applyFilters();
						}
						waitingForSearchEdit=false;

					}

		}
	};

	int count=0;
	int successCount = 0;

	int sBlogId;

	/**
	 * Reads the launch extras and works out the database type. Maps always load by position and
	 * unsorted; other types restore the saved sort order, and a failed preference read leaves
	 * gSortBy unchanged. "map" and "pointdb" map to POIListDBType with subtype left at 0, "route"
	 * to UserTrackDBType subtype 1 and "track" to UserTrackDBType subtype 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisactivity = this;
		deviceName = Globals.getDeviceName();
		setContentView(R.layout.viewdatabaseslist);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			id = extras.getString("id");
			accountName = extras.getString("accountName");
			// The value is read and not kept.
			extras.getString("activateTab");
			fromNotification = extras.getBoolean("fromNotification", false);
			gDBType = extras.getString("dbType", gDBType);
			gMode = extras.getInt("mode", MODE_MANAGE);
		}

		if (gDBType.equals("map")) {
			mLoadFilesDirect = false;
			gSortBy = 0;
		} else {
			try {
				gSortBy = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("dblistsortby", gSortBy);
			} catch (Exception e) {
			}
		}

		int typeID;
		if (!gDBType.equals("route") && !gDBType.equals("track")) {
			typeID = PathAwayDB.POIListDBType;
		} else {
			typeID = PathAwayDB.UserTrackDBType;
		}
		gDBTypeID = typeID;
		if (typeID == PathAwayDB.UserTrackDBType) {
			gDBSubTypeID = gDBType.equals("route") ? 1 : 0;
		}
	}

	/**
	 * commit writes synchronously; gSortBy survives across launches only through this key.
	 */
	void saveSortPrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("dblistsortby", gSortBy);
			editor.commit();
		}
	}

    /**
     * Wires the screen once the layout exists. pathAwayDB and nativeLib must be set, and the
     * cached unit labels and settings read, before showDataBaseList runs the first load;
     * initListView comes first so the list listeners are in place when rows arrive.
     */
    @Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
			
		pathAwayDB = getPathAwayDB();
		
		final Spinner spinner = (Spinner) findViewById(R.id.databasesID);
		
		PathAwayApp app = (PathAwayApp)getApplicationContext(); 

		nativeLib = Globals.getNativeLib(); 
		nativeLib.setActiveActivity(this);
		
		mIsRegistered = nativeLib.isRegistered();
		gLocDistUnits = nativeLib.getDistUnitsLabel();
		gSpeedUnits = nativeLib.getSpeedUnitsLabel();
		gDistUnitsMultiplier = nativeLib.getDistUnitsMultiplyer();
		gRecentList = nativeLib.getRecentActivitiesList();
		gShowDisabledDatabases = nativeLib.getShowDisabledDatabases();
		
		// Operator mode is read from the native library only when Globals.edition is 17; other
		// editions keep the default 3.
		if (Globals.edition == 17) {
			gOperatorMode = nativeLib.getOperatorMode();
		}
		
		switcher = new ViewSwitcher(this);
		Button button = (Button) View.inflate(ViewTracks.this, R.layout.list_footer_btn, null);
		button.setText("load_more");
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switcher.showNext();
			}
		});
		View view = View.inflate(ViewTracks.this, R.layout.list_footer_progress, null);
		switcher.addView(button);
		switcher.addView(view);

		// Registers scroll, click and context-menu listeners before the first load fills the list.
		initListView();
	    showDataBaseList();
        // setDatabasesSpinner sets the current selection, which can fire this listener with the
        // type already shown; the equals test below stops that from reloading.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {
                String newGBType;
                switch (position) {
					case 0:
						newGBType = "map";
						break;
                    case 1:
                        newGBType = "route";
						break;
                    case 2:
                        newGBType = "track";
						break;
                    case 3:
                        newGBType = "pointdb";
						break;
					default:
						return;
				}
                if (!newGBType.equals(gDBType)) {
					gDBType = newGBType;
					// Routes and tracks use the user-track table and the rest the point-list
					// table; only maps load by position.
					gDBTypeID = (gDBType.equals("route") || gDBType.equals("track")) ? PathAwayDB.UserTrackDBType : PathAwayDB.POIListDBType;
					gDBSubTypeID = Globals.getSubTypeIDFromStr(gDBType);
					mLoadFilesDirect = !gDBType.equals("map");
					showDataBaseList();
                    toggleModeButtons();
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {}
        }); 

		inShowOnMap = false;
		inModeration = false;
        toggleModeButtons();

        ImageButton refreshButton = (ImageButton) findViewById(R.id.refreshComments);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // Turning moderation on turns show-on-map mode off; both flags then drive the toggle
        // buttons, the row checkboxes and the moderation bar.
        final ToggleButton moderateButton = (ToggleButton) findViewById(R.id.bulkEdit);
        moderateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                inModeration = !inModeration;
                if (inModeration) inShowOnMap = false;
                toggleModeButtons();
            	showOrHideBulkCheckBoxes();
            	showOrHideModerateButtons();
            }
        });

        final Button showOnMapButton = (Button) findViewById(R.id.bulkShowOnMap);
        final ImageButton locationFilterButton = (ImageButton) findViewById(R.id.locationfilter);
        final ImageButton activityFilterButton = (ImageButton) findViewById(R.id.activityfilter);
		if (Globals.edition == 17) activityFilterButton.setVisibility(View.GONE);
        
        // In select mode the whole bottom bar is hidden, so none of the management buttons are
        // wired.
        if (gMode == MODE_SELECT) {
        	RelativeLayout bottomBar = (RelativeLayout) findViewById(R.id.bottombar);
        	bottomBar.setVisibility(View.GONE);
        } else {
			if (Globals.edition == 17) {
				showOnMapButton.setVisibility(View.GONE);
			} else {
					// Show-on-map mode mirrors moderation mode: turning it on turns moderation off
					// before the checkboxes are refreshed.
					showOnMapButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						inShowOnMap = !inShowOnMap;
						if (inShowOnMap) inModeration = false;
						toggleModeButtons();
						showOrHideBulkCheckBoxes();
						showOrHideModerateButtons();
					}
				});
				activityFilterButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showActivityFilterDialog();
					}
				});
			}

            ImageButton newDatabaseButton = (ImageButton) findViewById(R.id.newDatabase);
            newDatabaseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	newDatabaseCommand();
                }
            });

            // Remembers the scroll position so the reload after deleting returns to it; -1 as the
            // ID means "delete every checked record".
            ImageButton deleteCommentButton = (ImageButton) findViewById(R.id.deleteComment);
            deleteCommentButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	ListView lv = getListView();
					ViewTracks.this.lastTopVisItem = lv.getFirstVisiblePosition();
                    confirmDelete(-1, 0);
                }
            });

            // the export button is only wired up for non-map databases
			if (!gDBType.equals("map")) {
                ImageButton exportButton = (ImageButton) findViewById(R.id.exportButton);
                exportButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						doStartExport(0, null);
					}
				});
            }

            final ImageButton searchButton = (ImageButton) findViewById(R.id.searchButton);
			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Globals.edition == 17) {
						toggleSearchMode();
					} else {
						toggleSearchMode();
					}
				}});

            // Hides the soft keyboard when a focused view has a window token, then runs the search
            // with the field's current text.
            ImageButton searchIcon = (ImageButton) findViewById(R.id.searchIcon);
            searchIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    View view = getCurrentFocus();
                    if (view != null) {
                        IBinder binder = view.getWindowToken();
                        if (binder != null) {
                            getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                            InputMethodManager mgr =
                                    (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                            mgr.hideSoftInputFromWindow(binder,
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
		        	EditText searchText = (EditText) findViewById(R.id.search);
		            ViewTracks.this.searchText = searchText.getText().toString();
					ViewTracks.this.doSearch();
				}
			});
			
        }

		// sort by proximity to the current location
		locationFilterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ViewTracks.this.sortByLocation();
			}
		});
        
        // The popup menu is inflated fresh on each tap, so item visibility and enabled state
        // always follow the current type, mode, edition and number of checked records.
        final ImageButton menuButton = (ImageButton) findViewById(R.id.menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
				ContextThemeWrapper ctw = new ContextThemeWrapper(getBaseContext(), R.style.PopupMenu);
				PopupMenu menu = new PopupMenu(ctw, v);
                Menu popupMenu = menu.getMenu();
                MenuInflater inflater = menu.getMenuInflater();
				inflater.inflate(R.menu.databasemenu, popupMenu);

                boolean enabledByType = gDBType.equals("route") ||
						gDBType.equals("pointdb");
                popupMenu.findItem(R.id.newDatabase).setEnabled(enabledByType);
                popupMenu.findItem(R.id.newDatabase).setVisible(enabledByType);
                popupMenu.findItem(R.id.showall).setEnabled(false);
                popupMenu.findItem(R.id.showall).setVisible(false);
                popupMenu.findItem(R.id.shownone).setEnabled(false);
                popupMenu.findItem(R.id.shownone).setVisible(false);

                // Recounted so the delete, export, share and upload items are enabled only while
                // at least one record is checked.
                checkedFileTotal = getCheckedFileTotal();

                if (gMode == MODE_SELECT) {
					if (Globals.isCrawfisher()) {
						popupMenu.findItem(R.id.sortbynone).setVisible(false);
					}
					popupMenu.findItem(R.id.sethidden).setVisible(false);
					popupMenu.findItem(R.id.setvisible).setVisible(false);
					popupMenu.findItem(R.id.showhidden).setVisible(false);
					popupMenu.findItem(R.id.sethidden).setVisible(false);
					popupMenu.findItem(R.id.share).setVisible(false);
					popupMenu.findItem(R.id.export).setVisible(false);
					popupMenu.findItem(R.id.delete).setVisible(false);
					popupMenu.findItem(R.id.uploadcloud).setVisible(false);
					popupMenu.findItem(R.id.downloadcloud).setVisible(false);
					popupMenu.findItem(R.id.newDatabase).setVisible(false);
					popupMenu.findItem(R.id.selectall).setVisible(false);
					popupMenu.findItem(R.id.selectnone).setVisible(false);
					popupMenu.findItem(R.id.showall).setVisible(false);
					popupMenu.findItem(R.id.shownone).setVisible(false);
                } else {
                	popupMenu.findItem(R.id.showhidden).setVisible(false);
                	popupMenu.findItem(R.id.sethidden).setVisible(false);
					popupMenu.findItem(R.id.setvisible).setVisible(false);

					// With Globals.edition 17 and operator mode above 1, "sort by none" is hidden;
					// under Globals.isCrawfisherPRO() the hidden-database items appear and "set
					// hidden"/"set visible" show only while hidden databases are listed.
					if (Globals.edition == 17 && gOperatorMode > 1) {
						popupMenu.findItem(R.id.sortbynone).setVisible(false);

						if (Globals.isCrawfisherPRO()) {  // hidden-database options
							popupMenu.findItem(R.id.showhidden).setCheckable(true);
							popupMenu.findItem(R.id.showhidden).setChecked(gShowDisabledDatabases != 0);
							popupMenu.findItem(R.id.showhidden).setVisible(true);
							popupMenu.findItem(R.id.sethidden).setVisible(gShowDisabledDatabases != 0);
							popupMenu.findItem(R.id.setvisible).setVisible(gShowDisabledDatabases != 0);
						}
						
					} else if (Globals.isCrawfisherPRO()) {
						// This only changes the field in memory; nothing is sent to the native
						// library and the list is not reloaded here.
						gShowDisabledDatabases = 0;
					}

					// maps can't be exported or shared
                    if (gDBType.equals("map")) {
                    	popupMenu.findItem(R.id.export).setVisible(false);
						popupMenu.findItem(R.id.share).setVisible(false);
                    } else {
                        popupMenu.findItem(R.id.delete).setEnabled(checkedFileTotal > 0);
						popupMenu.findItem(R.id.export).setEnabled(checkedFileTotal > 0);
						popupMenu.findItem(R.id.share).setEnabled(checkedFileTotal > 0);
						if (Globals.featurePWCloud) {
                            popupMenu.findItem(R.id.uploadcloud).setEnabled(checkedFileTotal > 0);
                        }
                    }
                    if (!Globals.featurePWCloud) {
                        popupMenu.findItem(R.id.uploadcloud).setVisible(false);
                        popupMenu.findItem(R.id.downloadcloud).setVisible(false);
                    }
                }

				if (Globals.edition == 17) {
					if (!gDBType.equals("route")) {  // sorting is only for routes
						popupMenu.findItem(R.id.sortbynone).setVisible(false);
						popupMenu.findItem(R.id.sortbyname).setVisible(false);
						popupMenu.findItem(R.id.sortbyarea).setVisible(false);
						popupMenu.findItem(R.id.sortbyproximity).setVisible(false);
					}
				} else {
					popupMenu.findItem(R.id.sortbyarea).setVisible(false);  // area sorting only in edition 17
				}

                // Checks the sort item matching the saved order; values outside 0 to 3 leave every
                // sort item unchecked.
                switch (gSortBy) {
				case 0:
					popupMenu.findItem(R.id.sortbynone).setChecked(true);
					break;
				case 1:
					popupMenu.findItem(R.id.sortbyname).setChecked(true);
					break;
				case 2:
					popupMenu.findItem(R.id.sortbyarea).setChecked(true);
					break;
				case 3:
					popupMenu.findItem(R.id.sortbyproximity).setChecked(true);
					break;
                }
                
				menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.newDatabase:
								if (gDBType.equals("route") ||
										gDBType.equals("pointdb")) {
                                    newDatabaseCommand();
								}
                                break;
                            case R.id.delete:
                            	ListView lv = getListView();
                            	ViewTracks.this.lastTopVisItem = lv.getFirstVisiblePosition();
                                confirmDelete(-1, 0);
                                break;
                            case R.id.uploadcloud:
                                doStartExport(1, null);
                                break;
                            // Opens the cloud file picker at "/deviceName/type", or at the root
                            // when no device name is known; its result comes back as request code
                            // 18 and starts importRemoteFiles.
                            case R.id.downloadcloud: {

                                String deviceNameFilter = ViewTracks.this.deviceName;
                                Intent intent = new Intent(getBaseContext(), RemoteFileSelector.class);
							intent.putExtra("START_PATH", (deviceNameFilter == null || deviceNameFilter.length() <= 0) ? "" : ("/" + deviceNameFilter + "/" + gDBType));
							intent.putExtra("START_FILE", "");
                                String[] folders = {""};
                                intent.putExtra("FOLDER_LIST", folders);
                                intent.putExtra("FOLDER_MAXCOUNT", 1);
                                intent.putExtra("SELECTION_MODE", 1);
                                intent.putExtra("MULTI_SELECT", false);
                                intent.putExtra("MUST_BE_WRITABLE", true);
                                startActivityForResult(intent, 18);
                                break;
                            } case R.id.export:
                                doStartExport(0, null);
                                break;
							case R.id.share:
								doStartExport(0, "share");
								break;
                            case R.id.search:
                            	toggleSearchMode();
								break;
							case R.id.sethidden:
								setDisabled(true);
								break;
							case R.id.setvisible:
								setDisabled(false);
								break;
							case R.id.showhidden:
								toggleDisabledDatabases();
								break;
                            case R.id.selectall:
                            	selectAll();
                                break;
                            case R.id.selectnone:
                            	selectNone();
                                break;
							case R.id.showall:
								confirmShowAll();
								break;
							case R.id.shownone:
								confirmShowNone();
								break;
							// Sort choices save the new order and re-run the filter, whose
							// publishResults re-sorts model.
							case R.id.sortbynone:
								gSortBy = 0;
								saveSortPrefs();
								ViewTracks.this.refreshList();
								break;
							case R.id.sortbyname:
								gSortBy = 1;
								saveSortPrefs();
								ViewTracks.this.refreshList();
								break;
							case R.id.sortbyarea:
								gSortBy = 2;
								saveSortPrefs();
								ViewTracks.this.refreshList();
								break;
							case R.id.sortbyproximity:
								sortByLocation();
								break;
							default:
                               break;
							}
						
						return true;
					}
				});

				menu.show();
				}
        });
        
        // Each edit of the search field re-runs the filter with the new text, so searching is live
        // as the user types.
        final EditText searchTextField = (EditText) findViewById(R.id.search);
		searchTextField.addTextChangedListener(new android.text.TextWatcher() {

				public void onTextChanged(CharSequence s, int start, int before, int count) { }

				public void beforeTextChanged(CharSequence s, int start, int count,	int after) { }

				public void afterTextChanged(Editable s) {
                    searchText = s.toString();
					doSearch();
				}
			});

		// Loads the export folder, format, destination and zip choice into Globals, where the
		// export dialogs read them.
		Globals.getExportSettings(this);
	}

	/**
	 * Sorting by distance needs each entry's proximity, which the summary thread is still
	 * computing while mProcessingSummaryThread is set; once allowed, the order is saved, the list
	 * refiltered and scrolled to the nearest entry at the top.
	 */
	void sortByLocation() {
		if (mProcessingSummaryThread) {
			Toast.makeText(this, "Please wait until all details have been processed", Toast.LENGTH_LONG).show();
		} else {
			gSortBy = 3;
			saveSortPrefs();
			refreshList();
			ListView lv = (ListView) findViewById(android.R.id.list);
			lv.setSelection(0);
		}
	}

	// hide / show disabled databases
	void toggleDisabledDatabases() {
		// The new value goes to the native library first so the native side and this list agree
		// before the list is refiltered.
		gShowDisabledDatabases = (gShowDisabledDatabases == 0) ? 1 : 0;
		nativeLib.setShowDisabledDatabases(gShowDisabledDatabases);
		refreshList();
	}

	// set the isDisabled status of the checked items in the list
	void setDisabled(boolean disabled) {
		// Walks checkedFiles by record position, which is also the gDBRecords position. For each
		// checked record the native library is tried first; on a nonzero result the SQL attributes
		// are written with bit value 4 set or cleared, so attributes 5 become 5 when hiding and 1
		// when showing. A record that fails both leaves "Set n of total" in moderateErrorMsg, and
		// the list is refiltered only if at least one record changed.
		getListView();
		FileEntry entry;
		int numChecked = 0;

		int listSize = checkedFiles.size();
		for (int pos = 0; pos < listSize; pos++) {
			if ((checkedFiles.get(pos)).toString().equals("true")) {
				entry = gDBRecords.get(pos);
				String dtype = gDBType;
				int rc = nativeLib.setDatabaseDisabledState(dtype, entry.dbID, disabled ? 1 : 0);

				if (rc != 0) { // native lib was not able to update the DB
					rc = pathAwayDB.updateDBAttributes(this, gDBTypeID, gDBSubTypeID,
							entry.dbID,
							(entry.DBattributes & ~4) | ((disabled) ? 4 : 0));
				}

				if (rc != 0) {
					moderateErrorMsg = "Set " + numChecked + " of " + listSize;
				} else {
					entry.isDisabled = disabled ? 1 : 0;
					numChecked++;
				}
			}
		}

		if (numChecked > 0) {
			refreshList();
		}
	}

	/**
	 * Flips one row's disabled state, native call first with the SQL attributes as fallback. The
	 * row title is refreshed only when the update worked, but the list is refiltered either way.
	 */
	private void toggleSelectedDisabled(final int position) {
		try {
			
			FileEntry entry = model.get(position);
			long DBid = entry.dbID;
			int isDisabled = entry.isDisabled == 0 ? 1 : 0;
			String dtype = gDBType;
			
			int rc = nativeLib.setDatabaseDisabledState(dtype, DBid, isDisabled);

			if (rc != 0) { // native lib was not able to update the DB
				rc = pathAwayDB.updateDBAttributes(this, gDBTypeID, gDBSubTypeID,
						entry.dbID,
						(entry.DBattributes & ~4) | ((isDisabled != 0) ? 4 : 0));
			}

			if (rc == 0) { // updated OK
				entry.isDisabled = isDisabled;
				refreshNameField(position, null);
			}
			refreshList();

		} catch (Exception e) {
			Log.e("TracksDialog", "toggleSelectedDisabled: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Converts a model position to a record position; out-of-range positions, such as the -1 left
	 * in selectedID after a delete, give -1.
	 */
	int getDBRecordID(int position) {
		return ((position >=0 && position < model.size()) ? model.get(position).index : -1);
	}
	
	/**
	 * Hands control back to the caller with returnStatus "upgrade", the edition needed and the
	 * record position of the selected row.
	 */
	void exitAndShowPurchase(int edition) {
		Util.closeKeyboard(this);
    	int dbIndex = getDBRecordID(selectedID);
		Bundle bundle = new Bundle();
		bundle.putString("returnStatus", "upgrade");
		bundle.putInt("edition", edition);
		bundle.putInt("dbIndex", dbIndex);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		this.setResult(RESULT_OK, intent);
		finish();
	}

    /**
     * Offers an upgrade: the details button leaves through exitAndShowPurchase, cancel just closes
     * the dialog, and a failure to build the dialog is only logged.
     */
    void iReportFeatureUpgrade(Context ctx, int featureRequired, String message) {
        try {
            //Bring up dialog box to proceed or cancel
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

            alertBuilder.setTitle(R.string.pw58upgradestring);

            if (message != null)
                alertBuilder.setMessage(message);

            alertBuilder.setPositiveButton(
                    R.string.pw42detailsstring,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitAndShowPurchase(featureRequired);
                        }
                    }
            );

            alertBuilder.setNegativeButton(
                    R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }
            );

            alertBuilder.setCancelable(true);
            AlertDialog alertDialog = alertBuilder.create();
            alertDialog.show();

        } catch (Exception ex) {
            Globals.LogD("Upgrade", "iReportFeatureUpgrade Exception:" + ex.getMessage());
        }

    }


    /**
     * Showing focuses the search field and asks for the soft keyboard; hiding dismisses the
     * keyboard only when a focused view with a window token exists, then the bar's visibility
     * follows the argument.
     */
    public void showSearchBar(boolean visible) {
		EditText e = (EditText) findViewById(R.id.search);
		if (visible) {
			e.requestFocus();
			InputMethodManager imgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imgr.showSoftInput(e, InputMethodManager.SHOW_IMPLICIT);

		} else {
			View focusOwner = this.getCurrentFocus();
			if (focusOwner != null) {
				IBinder binder = focusOwner.getWindowToken();
				if (binder != null) {
					// Keep the soft keyboard hidden before hiding it from the window
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

					InputMethodManager imgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imgr.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}

		((LinearLayout) findViewById(R.id.searchBar)).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void showDatabasesBar(boolean visible) {
		((LinearLayout) findViewById(R.id.databasesBar)).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * An empty icon name clears the activity filter and shows the all-activities icon; any other
	 * name becomes the filter and its icon is looked up.
	 */
	public void setActivityFilter(String iconFileName) {
		ImageButton iconButton = (ImageButton) findViewById(R.id.activityfilter);
		if (iconFileName.length() > 0) {
			int activityResIcon = Util.getActivityIconResID(iconFileName);
			activityFilterIconStr = iconFileName;
			iconButton.setImageResource(activityResIcon);

		} else {
			activityFilterIconStr = "";
			iconButton.setImageResource(R.drawable.allactivities);
		}
	}

	/**
	 * Opens the activity icon picker with the current filter and the recent list; the choice
	 * returns as request code 20.
	 */
	public void showActivityFilterDialog() {
		Intent selectIntent = new Intent(this, SelectIconGrid.class);
		selectIntent.putExtra("selectedID", activityFilterIconStr);
		selectIntent.putExtra("iconType", 1);
		selectIntent.putExtra("recentList", gRecentList);
		startActivityForResult(selectIntent, 20);
	}


	/**
	 * Filtering runs asynchronously in FileAdapter's Filter; model is replaced later in
	 * publishResults, not by the time this returns.
	 */
	void doSearch() {
		searchState = 1;
		fileAdapter.getFilter().filter(searchText);
	}

	/**
	 * Re-runs the filter with the search text while searching, or with "" otherwise. The notify
	 * here runs before the asynchronous filter publishes, and publishResults notifies again once
	 * model is rebuilt.
	 */
	void refreshList() {
		if (searchState == 1) {
			fileAdapter.getFilter().filter(searchText);
		} else {
			fileAdapter.getFilter().filter("");
		}
		thumbs.notifyDataSetChanged();
	}

	/**
	 * Only acts while a search is active; the filter then runs with "" to bring back every shown
	 * record.
	 */
	void clearSearch() {
		if (searchState == 1) {
			searchState = 0;
			fileAdapter.getFilter().filter("");
		}
	}

	/**
	 * Opening the search bar applies whatever text the field already holds; closing it also clears
	 * the search.
	 */
	void toggleSearchMode() {
		if (visBar == TOPBAR_SEARCH) {
			showSearchBar(false);
			visBar = 0;
			clearSearch();
		} else {
			showSearchBar(true);
			visBar = TOPBAR_SEARCH;
			EditText e = (EditText) findViewById(R.id.search);
			searchText = e.getText().toString();
			searchState = 1;
			fileAdapter.getFilter().filter(searchText);
		}
	}

	/**
	 * Classifies search text: 1 for an "a:" prefix, 2 for "b:", 3 for up to three characters
	 * without those prefixes, 0 otherwise. So "a:hike" gives 1, "B:5 km" gives 2, "cr" gives 3,
	 * "creek" gives 0, and "a:" alone (two characters) gives 3 because the prefix test needs at
	 * least three. Null and "" give 0.
	 */
	int getTypeSearch(String instr) {
		int iret = 0;  // 0 = plain
		if (instr == null)
			return 0;
		int searchCharCount = instr.length();
		if (searchCharCount >= 3) {
			String lstr = instr.toLowerCase();

			if (lstr.startsWith("a:"))
				iret = 1;
			else if (lstr.startsWith("b:"))
				iret = 2;
		}

		if (iret == 0 && searchCharCount > 0 && searchCharCount <= 3)
			iret = 3;
		return iret;
	}


	/**
	 * A second filter path that works on model in place: it marks entries isHidden instead of
	 * removing them and records the kept model positions in filteredList. It runs on a new thread
	 * each call and leaves out any record that is not in model.
	 */
	void applyFilters() {
		Thread t = new Thread() {
			public void run() {
				try {
					Vector<Integer> tempFilteredList = new Vector();
					boolean changedHideInfo = false;
					ListView lv = getListView();
					int totalCount = model.size();

					//Means we're searching
					if (searchState == 1 && searchText.length() > 0) {
						boolean mustAddItem = true;
						String lstr = searchText.toLowerCase();
						int searchType = getTypeSearch(lstr);

						// Drops the two-character prefix so only the term after "a:" or "b:" is
						// matched.
						if (searchType == 1 || searchType == 2)
							lstr = lstr.substring(2);

						int searchCharCount = lstr.length();
						interruptSearch = false;
						// A bare prefix leaves nothing to match and ends the pass without changing
						// anything.
						if (searchCharCount < 1)
							return;

						for (int i = 0; i < totalCount && !interruptSearch; i++) {
							mustAddItem = true;
							FileEntry rowEntry = model.get(i);
							if (searchType == 1) {    //a:
								String ls = model.get(i).activity.toLowerCase();

								mustAddItem = ls.length() > 0 && lstr.startsWith(ls.substring(0, searchCharCount));
							} else if (searchType == 2) //b:
							{
								// Location terms read as "radius units"; a term without a space
								// leaves the units empty.
								String[] coordinateStrings = lstr.split(" ");
								String firstArg = coordinateStrings[0];
								String secArg = "";
								if (coordinateStrings.length > 1)
									secArg = coordinateStrings[1];

								// Direct loads test the record's stored corner coordinates against
								// the screen; index loads ask the native library with the parsed
								// radius, which throws on a non-numeric radius and ends the pass
								// in the catch below.
								if (mLoadFilesDirect) {
									mustAddItem = nativeLib.locInScreenBounds(rowEntry.iTLLatitude, rowEntry.iTLLongitude, rowEntry.iBRLatitude, rowEntry.iBRLongitude);
								} else
									mustAddItem = nativeLib.isDBInBounds(gDBType, rowEntry.name, rowEntry.dbID, Double.parseDouble(firstArg), secArg);


							} else {
								// Plain and short searches first apply the activity filter, then
								// test the name. Short ones (type 3) keep a name that starts with
								// the term or whose part after the first '-' does; longer ones
								// keep any name containing it.
								String ls = model.get(i).activity.toLowerCase();
								if (ls.length() > 0 && !activityFilterIconStr.equals(ls))
									mustAddItem = false;

								if (mustAddItem) {
									//Filter by name
									String ln = rowEntry.name;
									if (ln.length() > 0) {
										if (searchType == 3) {

											if (ln.toLowerCase().startsWith(lstr) == false) {
												int iposdash = ln.indexOf("-");

												if (iposdash > 0 && (ln.substring(iposdash + 1)).startsWith(lstr) == false)
													mustAddItem = false;

											}
										} else
										{//No prefix
											if (ln.toLowerCase().contains(lstr) == false)
												mustAddItem = false;
										}
									}
								}
							}

							// isHidden is only flipped when it changes, so changedHideInfo tells
							// whether the list needs redrawing.
							if (mustAddItem) {
								if (rowEntry.isHidden) {
									rowEntry.isHidden = false;
									changedHideInfo = true;
								}
								tempFilteredList.add(i);
							} else {
								if (rowEntry.isHidden == false) {
									rowEntry.isHidden = true;
									changedHideInfo = true;
								}
							}
						}

					} else {
						for (int i = 0; i < totalCount; i++) {
							if (model.get(i).isHidden)
								model.get(i).isHidden = false;
						}
					}

					// Without a change the previous filteredList stays as it was and the adapter
					// is not told anything.
					if (changedHideInfo) {
						int totalIncluded = tempFilteredList.size();

						if (totalIncluded == 0) {
							filteredList = null;
						} else {
							filteredList = new Vector(totalIncluded);
							filteredList.addAll(tempFilteredList);
						}

						thumbs.notifyDataSetChanged();
					}
				} catch (Exception ex) {
				}
			}
		};

		t.start();
	}

	/**
	 * Exactly one checked record is exported on its own through exportSingleFile; any other count,
	 * zero included, opens the multi-file export dialog with that count. A non-null destFilePath
	 * only means "share"; its value is otherwise unused.
	 */
	void doStartExport(int exportTarget, String destFilePath) {
		checkedFileTotal = getCheckedFileTotal();
		if (checkedFileTotal == 1) {
			for (int idx = 0; idx < checkedFiles.size(); idx++) {

				if (checkedFiles.get(idx).toString().equals("true")) {
					try {
						String filename1 = gDBRecords.get(idx).name;
						selectedID = findIndexFromDBRecordID(idx);
						exportSingleFile(filename1, gDBRecords.get(idx).dbID, exportTarget, (destFilePath == null) ? Globals.gExportDest : "share");
					} catch (Exception ex) {
					}

					break;
				}
			}
		} else {
			// The dialog's answer comes back as request code 33, where count decides between the
			// single and the batch export.
			Intent iExport = new Intent(getBaseContext(), ExportFormatDialog.class);
			iExport.putExtra("folder", Globals.gExportFolder);
			iExport.putExtra("count", checkedFileTotal);
			iExport.putExtra("typeDest", exportTarget);
			iExport.putExtra("name", "");

			iExport.putExtra("format", Globals.gExportFmt);
			if (destFilePath == null)
				iExport.putExtra("dest", Globals.gExportDest);
			else
				iExport.putExtra("dest", "share");

			iExport.putExtra("dbType", gDBType);

			iExport.putExtra("zipAllFiles", Globals.gExportZipAllFiles);

			startActivityForResult(iExport, 33);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		nativeLib.getSolidUIForegroundColor();
		getMenuInflater().inflate(R.menu.databasemenu, menu);
		return true;
	}

	/**
	 * Reached through the application object, so every screen shares one database helper.
	 */
	private PathAwayDB getPathAwayDB() {
		return ((PathAwayApp) getApplicationContext()).getPathAwayDB();
	}


	/**
	 * Creates an empty database through the native library, reads back its dbID, activity and name
	 * by the handle returned, and opens the editor with ID -1 to mark it as new; if the editor is
	 * cancelled, onActivityResult deletes the new database by name because -1 is out of range. A
	 * negative handle shows an error and creates nothing.
	 */
	private void newDatabaseCommand() {
		int newDbHandle = nativeLib.createNewDatabase(gDBType);
		if (newDbHandle >= 0) {
			String actstr, namstr;
			String idStr = nativeLib.getDataInfoString(gDBType, null, newDbHandle, 0, "dbID", 0);
			long dbIdVal = 0;
			if (idStr != null)
				dbIdVal = Long.parseLong(idStr);

			actstr = nativeLib.getDataInfoString(gDBType, null, newDbHandle, 0, "activity", 0);
			namstr = nativeLib.getDataInfoString(gDBType, null, newDbHandle, 0, "name", 0);
			selectedID = -1;
			editDBInfo(-1, dbIdVal, namstr, null, actstr, "", true, true);
			loadFiles(false, true);

		} else
			Globals.messageBoxOK(this, getResources().getString(R.string.errorstring), "Failed creating new database");
	}

	/**
	 * Sets the checkedFiles slot of each record currently in model, so records filtered out of the
	 * list keep their old state. Only rows attached to the list view get their checkbox updated;
	 * rows bound later read the slot in populateFrom.
	 */
	private void setAllSelectedState(boolean checkedState) {
		int wTotalChecked = 0;
		for (int wCount = 0; wCount < model.size(); wCount++)
		{
			FileEntry checkedEntry = model.get(wCount);
			// checkedFiles is indexed by record position, not by model position.
			checkedFiles.set(checkedEntry.index, String.valueOf(checkedState));
			wTotalChecked++;
		}

		ListView lv = getListView();
		int lastpos = lv.getChildCount();
		int wInnerCount = 0;
		for (wInnerCount = 0; wInnerCount < lastpos; wInnerCount++) {
			View checkBoxRow = lv.getChildAt(wInnerCount);
			RelativeLayout bulkedit = (RelativeLayout) checkBoxRow.findViewById(R.id.bulkEditGroup);
			int pos = checkBoxRow.getId();
			CheckBox cb = (CheckBox) bulkedit.findViewById(R.id.bulkCheck);
			cb.setChecked(checkedState);

			showBulkCheckBoxes(bulkedit);
		}

		// With 12 rows in model, selecting all leaves the count at 12; clearing leaves it at 0.
		checkedFileTotal = checkedState ? wTotalChecked : 0;
	}

	/**
	 * In show-on-map mode "select all" means "show all on the map". Otherwise it enters moderation
	 * and checks every shown row.
	 */
	private void selectAll() {
		if (inShowOnMap) {
			confirmShowAll();
		} else {
			inShowOnMap = false;
			inModeration = true;
			toggleModeButtons();
			showOrHideBulkCheckBoxes();
			setAllSelectedState(true);

			// Zeroing the cached count makes showOrHideModerateButtons see a change from 0 to the
			// new total, which shows the moderation bar.
			checkedFileTotal = 0;
			showOrHideModerateButtons();
		}
	}

	private void selectNone() {
		if (inShowOnMap) {
			confirmShowNone();
		} else {
			inShowOnMap = false;
			inModeration = true;
			toggleModeButtons();
			showOrHideBulkCheckBoxes();

			setAllSelectedState(false);
			showOrHideModerateButtons();
		}
	}

	/**
	 * Walks checkedFiles.size() entries and reads gDBRecords at the same index.
	 */
	void setShowAllOnMap(boolean showOnMap) {
		// Sets showOnMap on every record, including ones filtered out of model, with one native
		// call each, then updates the checkboxes of rows on screen.
		int i;
		int listTotal = checkedFiles.size();

		for (i = 0; i < listTotal; i++) {
			FileEntry rowEntry = gDBRecords.get(i);
			dbShowOnMap(i, rowEntry.dbID, showOnMap);
		}

		ListView lv = getListView();
		int iRowCount = lv.getChildCount();
		int iInnerCount;
		for (iInnerCount = 0; iInnerCount < iRowCount; iInnerCount++) {
			View o = lv.getChildAt(iInnerCount);
			RelativeLayout bulkedit = (RelativeLayout) o.findViewById(R.id.bulkEditGroup);
			int pos = o.getId();

			CheckBox cb = (CheckBox) bulkedit.findViewById(R.id.bulkCheck);
			cb.setChecked(showOnMap);

			showBulkCheckBoxes(bulkedit);
		}
	}

	/**
	 * showAll and showNone switch into show-on-map mode, turning moderation off, before changing
	 * the records.
	 */
	private void showAll() {
		inShowOnMap = true;
		inModeration = false;
		toggleModeButtons();
		showOrHideBulkCheckBoxes();
		showOrHideModerateButtons();
		setShowAllOnMap(true);
	}

	private void showNone() {
		inShowOnMap = true;
		inModeration = false;
		toggleModeButtons();
		showOrHideBulkCheckBoxes();
		showOrHideModerateButtons();
		setShowAllOnMap(false);
	}


	/**
	 * Fewer than 10 checked records are hidden straight away; 10 or more first ask for
	 * confirmation.
	 */
	private void confirmShowNone() {
		checkedFileTotal = getCheckedFileTotal();
		int warnThreshold = 10;
		if (checkedFileTotal < warnThreshold) {
			showNone();
		} else {

			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle("Confirm Show none on map");
			ab.setMessage("Do you really want to show none of your data on the map?");

			ab.setPositiveButton(R.string.pw4remindermessageyesbutton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					showNone();
				}
			});

			ab.setNegativeButton(R.string.pw4remindermessagenobutton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});


			ab.setCancelable(true);
			AlertDialog d = ab.create();
			d.show();
		}
	}

	/**
	 * The threshold counts all records, not checked ones: with 25 records a confirmation is asked,
	 * with 19 all are shown at once.
	 */
	private void confirmShowAll() {

		int warnThreshold = 20;
		if (checkedFiles.size() < warnThreshold) {
			showAll();

		} else {

			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle("Confirm Show none on map");
			ab.setMessage("Show all your data on the map could slow the performance of the app.\nDo you really want to show all of your data on the map?");

			ab.setPositiveButton(R.string.pw4remindermessageyesbutton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					showAll();
				}
			});

			ab.setNegativeButton(R.string.pw4remindermessagenobutton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});


			ab.setCancelable(true);
			AlertDialog d = ab.create();
			d.show();
		}
	}

	/**
	 * Keeps both toggle buttons in step with the mode flags after code changes the flags directly.
	 */
	private void toggleModeButtons() {
		ToggleButton EditToggle = (ToggleButton) findViewById(R.id.bulkEdit);
		EditToggle.setChecked(inModeration);

		ToggleButton mapToggle = (ToggleButton) findViewById(R.id.bulkShowOnMap);
		mapToggle.setChecked(inShowOnMap);
	}

	/**
	 * Only rows attached to the list view are touched; each row view's ID is its model position,
	 * set in populateFrom. Rows bound later set their own checkbox visibility from the same flags.
	 */
	protected void showOrHideBulkCheckBoxes() {
		ListView lv = getListView();

		int lastpos = lv.getChildCount();
		int wInnerCount;
		for (wInnerCount = 0; wInnerCount < lastpos; wInnerCount++) {
			View o = lv.getChildAt(wInnerCount);
			RelativeLayout bulkedit = (RelativeLayout) o.findViewById(R.id.bulkEditGroup);

			if (inModeration || inShowOnMap) { //Only show the checkboxes in these modes
				try {
					int pos = o.getId();

					// The lookup is inside try so a row whose ID is no longer a valid model
					// position only skips the checkbox update.
					boolean showOnMap = model.get(pos).showOnMap;
					CheckBox cb = (CheckBox) bulkedit.findViewById(R.id.bulkCheck);

					if (inShowOnMap) {
						cb.setChecked(showOnMap);
					} else
						cb.setChecked(false);  //Inmoderation

				} catch (Exception ex) {
				}

				showBulkCheckBoxes(bulkedit);  //force to visible based on mode
			} else {
				hideBulkCheckBoxes(bulkedit);
			}
		}
	}


	/**
	 * Fades and slides the checkbox group out to the left over 500 ms; visibility goes to GONE at
	 * once while the animation plays. Hiding also hides the moderation bar if records are checked.
	 */
	protected void hideBulkCheckBoxes(RelativeLayout bulkeditLayout) {
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(500);
		set.addAnimation(animation);

		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
		);
		animation.setDuration(500);
		set.addAnimation(animation);
		bulkeditLayout.startAnimation(set);
		bulkeditLayout.setVisibility(View.GONE);

		if (checkedFileTotal > 0) {
			hideModerationBar();
		}
	}

	/**
	 * Reverse of hideBulkCheckBoxes: the group slides in from the left while fading in; in
	 * moderation mode with records checked, the moderation bar is shown too.
	 */
	protected void showBulkCheckBoxes(RelativeLayout bulkedit) {
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(500);
		set.addAnimation(animation);

		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
		);
		animation.setDuration(500);
		set.addAnimation(animation);

		bulkedit.setVisibility(View.VISIBLE);
		bulkedit.startAnimation(set);

		if (inModeration && checkedFileTotal > 0) {
			showModerationBar();
		}
	}

	/**
	 * Counts "true" slots in checkedFiles and also stores the count in checkedFileTotal.
	 */
	private int getCheckedFileTotal() {
		checkedFileTotal = 0;

		for (int i = 0; i < checkedFiles.size(); i++) {
			if (checkedFiles.get(i).equals("true"))
				checkedFileTotal++;
		}

		return checkedFileTotal;
	}

	/**
	 * Acts only on transitions: in moderation, going from 0 checked to 1 or more shows the bar and
	 * going back to 0 hides it; outside moderation the bar is hidden. A change from 2 to 3 leaves
	 * the bar as it is.
	 */
	protected void showOrHideModerateButtons() {
		int lastCheckedFileTotal = checkedFileTotal;

		checkedFileTotal = getCheckedFileTotal();

		if (inModeration) {

			if (checkedFileTotal > 0 && lastCheckedFileTotal == 0) {
				showModerationBar();
			}
			if (checkedFileTotal == 0 && lastCheckedFileTotal > 0)
			{
				hideModerationBar();
			}
		} else {
			hideModerationBar();
		}
	}

	/**
	 * Sets the title, then arranges the top bar: with Globals.edition 17 the type spinner and
	 * export button are hidden and a text back button and title are shown; otherwise the spinner
	 * appears and the export and new-database buttons follow the type. Ends by loading with fresh
	 * lists (loadFiles with both flags false).
	 */
	private void showDataBaseList() {
		final ImageButton newDBButton = (ImageButton) findViewById(R.id.newDatabase);
		ImageButton exportButton = (ImageButton) findViewById(R.id.exportButton);
			String dbTitleString = getString(Globals.getDatabasePluralTitleFromType(gDBType));
			setTitle(dbTitleString);
		if (Globals.edition == 17) {
			((Spinner) findViewById(R.id.databasesID)).setVisibility(View.GONE);

			newDBButton.setVisibility(View.VISIBLE);
			newDatabaseVisible = true;

			exportButton.setVisibility(View.GONE);
			ImageButton backImage = (ImageButton) findViewById(R.id.back);
			backImage.setVisibility(View.GONE);
			Button backbutton = (Button) findViewById(R.id.backtextbutton);
			View v = findViewById(R.id.titlebarspacer);
			v.setVisibility(View.GONE);

			backbutton.setVisibility(View.VISIBLE);
			TextView tv=(TextView) findViewById(R.id.title);
			tv.setVisibility(View.VISIBLE);
			tv.setText(dbTitleString);
		} else {

			setDatabasesSpinner();
			if (gDBType.equals("map") == false) {
				exportButton.setVisibility(View.VISIBLE);
			} else {
				exportButton.setVisibility(View.GONE);
				// A map list cannot load by dbID and is kept in native order.
				mLoadFilesDirect = false;
				gSortBy = 0;
			}

			if (gDBType.equals("route") || gDBType.equals("pointdb")) {
				newDBButton.setVisibility(View.VISIBLE);
				newDatabaseVisible = true;
			} else {
				newDBButton.setVisibility(View.GONE);
				newDatabaseVisible = false;
			}
		}

		loadFiles(false, false);
	}

	/**
	 * The entry order here must match the positions decoded in the spinner listener (0 map, 1
	 * route, 2 track, 3 point database), or picking an entry would load the wrong type.
	 */
	private void setDatabasesSpinner() {
		ArrayList<String> dbSpinArray = new ArrayList<String>();
		dbSpinArray.clear();

		dbSpinArray.add(getResources().getString(R.string.mapsstring));
		dbSpinArray.add(getResources().getString(R.string.routesstring));
		dbSpinArray.add(getResources().getString(R.string.tracksstring));
		dbSpinArray.add(getResources().getString(R.string.pointdatabasesstring));

		int curSelection = 0;
		if (gDBType.equals("map"))
			curSelection = 0;
		else if (gDBType.equals("track"))
			curSelection = 2;
		else if (gDBType.equals("route"))
			curSelection = 1;
		else
			curSelection = 3;

		Spinner dbSpinner = (Spinner) findViewById(R.id.databasesID);
		ArrayAdapter bar = new ArrayAdapter(this, android.R.layout.simple_spinner_item, dbSpinArray);
		bar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dbSpinner.setAdapter(bar);
		dbSpinner.setSelection(curSelection);

		((LinearLayout) findViewById(R.id.databasesBar)).setVisibility(View.VISIBLE);
	}

	/**
	 * Deletes every checked record on a worker thread with a determinate progress dialog whose
	 * maximum is the number of checked records. The summary thread is stopped first because it
	 * reads gDBRecords by position.
	 */
	protected void deleteFiles() {

		stopBGSummaryThread();

		int totalcount = checkedFiles.size();

		if (totalcount <= 0) {

			return;
		}

		int count = 0;

		// Counts the checked records for the progress maximum; it reads progressState before it is
		// reset below.
		for (int i = 0; i < totalcount && progressState; i++) {

			if (checkedFiles.get(i).toString().equals("true")) {
				count = count + 1;
			}
		}

		PathAwayApp.progressDialog = new ProgressDialog(ViewTracks.this);
		PathAwayApp.progressDialog.setMessage("Deleting");
		PathAwayApp.progressDialog.setIndeterminate(false);
		PathAwayApp.progressDialog.setCancelable(false);
		PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		nativeLib.setProgressState(0);
		progressState = true;
		PathAwayApp.progressDialog.setMax(count);
		PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				nativeLib.setProgressState(1);
				progressState = false;
				return;
			}
		});

		inSubActivity = true;
		PathAwayApp.progressDialog.show();



		getListView();

		// Same bracket as the other long jobs: prepare on the UI thread, start on the worker, stop
		// on the worker when done, and attachMainThread back on the UI thread.
		nativeLib.prepareForJNIBackgroundThread();

		new Thread() {
			public void run() {

				Globals.gInJNIBackgroundThread = true;
				nativeLib.startJNIBackgroundThread();

				getListView();

				moderateErrorMsg = "";
				int numDeleted = 0;

				for (int i = 0; i < totalcount && progressState; i++) {

					if (checkedFiles.get(i).toString().equals("true")) {

						FileEntry fe = gDBRecords.get(i);

						boolean bRV = false;
						// Direct loads delete by dbID; map lists delete by position.
						if (mLoadFilesDirect) {
							
							bRV = (0 != nativeLib.deleteDatabaseByDBID(gDBType, fe.dbID, mDeleteTrapPointsToo, mDeleteTrapTracksToo, false));
						} else {
							
							// earlier deletions shift the remaining indexes down
							bRV = (0 != nativeLib.deleteDatabaseByIndex(gDBType, i - numDeleted, mDeleteTrapPointsToo, mDeleteTrapTracksToo));
						}
						
						// A nonzero native result is a failure; the message keeps the counts as of
						// the latest failure, such as "Deleted 3 of 10".
						if (bRV) {

							moderateErrorMsg = "Deleted " + numDeleted + " of " + totalcount;
						} else {

							numDeleted++;
						}

						PathAwayApp.progressDialog.setProgress(numDeleted);

					}// if isTrue
				}// for i<totalcount

				nativeLib.stopJNIBackgroundThread();

				runOnUiThread(new Runnable() {
					public void run() {

						PathAwayApp.progressDialog.dismiss();
						PathAwayApp.progressDialog = null;

						nativeLib.attachMainThread();
						Globals.gInJNIBackgroundThread = false;
						inSubActivity = false;
						// Lets the native side finish up after the batch; -1 and 0 stand for "no
						// single record".
						nativeLib.deleteCompleted(gDBType, -1, 0); // post delete processing

						// Show info popup
						if (moderateErrorMsg.equals("")) {

							Toast t1 = Toast.makeText(ViewTracks.this, getResources().getString(R.string.pw59deleted), Toast.LENGTH_LONG);
							t1.show();
						} else {

							AlertDialog.Builder builder = new AlertDialog.Builder(ViewTracks.this);
							builder.setTitle(R.string.errorstring);
							builder.setMessage(moderateErrorMsg);
							builder.setPositiveButton(R.string.okstring,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int id) {
										}
									});
							builder.setCancelable(true);
							if (!isFinishing()) {
								builder.create().show();
							}
						}

						// The list reloads only when every delete worked; after a failure the rows
						// stay as they were until the next load.
						if (moderateErrorMsg.equals("")) {
							loadFiles(false, true);
							showOrHideModerateButtons();
						}
					}//run
				});//runOnUIThread
			}//run
		}.start();// thread

	}// deleteFiles

	/*
	 * UpdateSummary - Update the summary string, pts, dist, time
	 */
	private void updateSummary(int index, String commentStr) {

		ListView lv = getListView();
		FileEntry fe1 = (FileEntry) lv.getItemAtPosition(index);

		fe1.comment = commentStr;

		model.set(index, fe1);
	}//updateSummary


	// Removes trailing zeros and a trailing decimal point
	private static String trimTrailingZeros(String number) {
	    // Strips a fractional tail of zeros and a bare point: "2.50" becomes "2.5" and "3.00"
	    // becomes "3". Text without a point comes back unchanged, so "100" keeps its zeros.
	    if(!number.contains(".")) {
	        return number;
	    }
	   
	    return number.replaceAll("\\.?0*$", "");
	}

	/**
	 * Converts miles to the user's unit and prints five decimals below 1 and two above, trimmed.
	 * With a multiplier of 1.609344, 0.5 miles gives 0.804672 and prints "0.80467"; 12.3 miles
	 * with multiplier 1 gives "12.30" then "12.3". Zero or negative distances print "0". The unit
	 * label follows after a space.
	 */
	String formatDist(double miles) {

		double dist = miles * gDistUnitsMultiplier;

		StringBuilder sb = new StringBuilder();

		
		if (dist <= 0) {
			sb.append("0");
		} else if (dist < 1.0) {
			sb.append(trimTrailingZeros(String.format("%.5f", dist)));
		} else {
			sb.append(trimTrailingZeros(String.format("%.2f", dist)));
		}

		sb.append(" ");
		sb.append(gLocDistUnits);

		return sb.toString();
	}// formatDist

	/**
	 * Splits seconds into days, hours, minutes and seconds and leaves out each zero part. 93784 s
	 * gives 1 day, 7384 s left; 2 hours (7200), 184 left; 3 minutes, 4 seconds, printed as "1 days
	 * 2 hrs 3 min 4 sec " with the labels from resources. The hour label is plural only above 1,
	 * and 0 seconds gives "".
	 */
	String formatTimeLapsed(double secs) {

		int days = (int) (secs / 86400.0);
		secs = secs - (86400 * days);

		int hrs = (int) (secs / 3600.0) * 3600;
		secs = secs - hrs;

		int mins = (int) (secs / 60.0) * 60;
		secs = secs - mins;

		String résultsString = "";

		hrs = hrs / 3600;
		mins = mins / 60;

		int iSecs = (int) secs;

		String strHrs = "";
		String strMins = "";

		if (hrs > 0) {
			strHrs = String.format("%d %s ", hrs, hrs > 1 ? getResources().getText(R.string.pw59hrsstring) : getResources().getText(R.string.pw59hrstring));
		}

		if (mins > 0) {
			strMins = String.format("%s%d %s ", strHrs, mins, getResources().getText(R.string.pw59minuteshortstring));
		} else {
			strMins = strHrs;
		}

		if (iSecs > 0) {
			résultsString = String.format("%s%d %s ", strMins, iSecs, getResources().getText(R.string.pw59secstring));
		} else {
			résultsString = strMins;
		}

		if (days > 0) {
			String dayString = Integer.toString(days) + " " + getResources().getText(R.string.pw55daysstring);
			résultsString = dayString + " " + résultsString;
		}

		return résultsString;
	}// formatTimeLapsed

	/*
	 * getProximityInfo - gets the start (0) or end (1) point of a track or route
	 */
	private PointInfoType getProximityInfo(String fullName, long dbID, int index) {

		// Only tracks and routes have start and end points; maps and point databases give null,
		// which callers treat as distance 0.
		if (gDBType.equals("map")) {

			return null;

		} else if (gDBType.equals("track") || gDBType.equals("route")) {

			return pathAwayDB.getPointRecordByIndex(this, gDBTypeID, gDBSubTypeID, dbID, 0, index);
		} else {

			return null;
		}

	}//getProximity info

	/*
	 * getSummaryStr
	 */
	private String getSummaryStr(int index, String fullName, long dbID) {

		// Builds the line shown under a row's title. Maps show the file size in decimal units, so
		// 2,500,000 bytes gives "2 mb" and exactly 1000 gives "1000 bytes". Tracks and routes show
		// the creation date, the point count and distance, plus elapsed time and speed when a time
		// is recorded; point databases show the count and modified date. Missing database info
		// leaves "".
		String commentStr = "";

		if (gDBType.equals("map")) {

			// see how big the file is
			int size = iGetFileSize(fullName);

			if (size > 1000000) {

				commentStr = Integer.toString(size / 1000000) + " mb";
			} else if (size > 1000) {

				commentStr = Integer.toString(size / 1000) + " kb";
			} else {

				commentStr = Integer.toString(size) + " bytes";
			}

		} else if (gDBType.equals("track") || gDBType.equals("route")) {

			DBInfoType dbi = pathAwayDB.getDBInfo(this, gDBTypeID, gDBSubTypeID, fullName, dbID, false);
			if (dbi != null) {

				int ptCount = pathAwayDB.getNumRecords(this, dbi);
				String ptsStr = Integer.toString(ptCount) + " " + getResources().getText(R.string.pw55ptsstring);
				String distStr = formatDist(dbi.totalDist);
				String timeElapsed = null;
				double dSpeed = 0;

				// Speed is miles per second times 3600 times the unit factor, so 6 miles over 3600
				// s with factor 1 gives 6.00 per hour; a zero time skips time and speed to avoid
				// dividing by zero.
				if (dbi.totalTime != 0) {

					timeElapsed = formatTimeLapsed(dbi.totalTime);
					dSpeed = dbi.totalDist / dbi.totalTime * 3600.0 * gDistUnitsMultiplier;
				}

				// get creation date
				String creationDate = dbi.creationDate;
				long fileMillis = 0;
				// Dates are stored as seconds; text that does not parse leaves 0 and no date is
				// shown.
				if (creationDate != null) {
					try {
						fileMillis = Long.valueOf(creationDate) * 1000L;
					} catch (Exception e) {
						fileMillis = 0;
					}
				}// if

				if (fileMillis > 0) {

					ptsStr = DateFormat.getDateFormat(this).format(new Date(fileMillis)) + " "
							+ DateFormat.getTimeFormat(this).format(new Date(fileMillis)) + " - " + ptsStr;
				}// if

				if (Globals.edition == 17) {

					commentStr = String.format("%s - %s", ptsStr, distStr);
				} else if (timeElapsed != null && timeElapsed.length() > 0) {

					// The "<br>" breaks the line because populateFrom renders this text through
					// Html.fromHtml.
					commentStr = String.format("%s \n<br>%s - %s - %.2f %s", ptsStr, distStr, timeElapsed, dSpeed, gSpeedUnits);
				} else {

					commentStr = ptsStr + " - " + distStr;
				}
			}
		} else {

			DBInfoType dbi = pathAwayDB.getDBInfo(this, gDBTypeID, gDBSubTypeID, fullName, dbID, false);
			if (dbi != null) {

				int ptCount = pathAwayDB.getNumRecords(this, dbi);
				// get date from file
				String modifiedDate = dbi.modifiedDate;
				long fileMillis = 0;
				if (modifiedDate != null) {
					try {
						fileMillis = Long.valueOf(modifiedDate) * 1000L;
					} catch (Exception e) {
						fileMillis = 0;
					}
				}// if

				commentStr = Integer.toString(ptCount) + " " + getResources().getText(R.string.pw55ptsstring);
				if (fileMillis > 0) {

					commentStr = commentStr + " - " + DateFormat.getDateFormat(this).format(new Date(fileMillis));
				}// if
			}

		}

		return commentStr;


	}// GetSummaryStr

	/**
	 * Signals the thread and drops the reference without waiting for it to finish, so a row
	 * already in progress may still complete and post its UI update.
	 */
	public void stopBGSummaryThread() {

		if (bgSummariesThread != null) {

			bgSummariesThread.mCancelSummaryThread = true;
			bgSummariesThread.interrupt();
			bgSummariesThread = null;
		}
	}

	/*
	 * Compute the summary of one entry, then update its row on the main thread
	 */
	private void thGetSummary(final int index) {

		// Fills one record's summary and distance on the calling thread, which is the summary
		// thread or a one-off thread from bgGetSummary; index is a record position. Work is only
		// done when the comment is empty, so a filled record is not recomputed unless bgGetSummary
		// clears it first.
		PointInfoType PointInfoType = null;

		// The model position of the record, -1 when the current filter has left it out of model.
		final int firstIndex = findIndexFromDBRecordID(index);

		bgSummaryCompleted = false;

		try {

			final FileEntry fe = gDBRecords.get(index);

			if (fe.comment.length() == 0) {

				fe.comment = getSummaryStr(index, fe.fullName, fe.dbID);

				// -999999 is the constructor's "not yet computed" value; the distance kept is the
				// nearer of the start and the end point, so a route starting 8 and ending 3 away
				// stores 3. Without a start point the distance becomes 0.
				if (fe.proximityNM == -999999.0) {

					PointInfoType = getProximityInfo(fe.fullName, fe.dbID, 0); 
					if (PointInfoType != null) {

						fe.proximityNM = nativeLib.calcDistOnlyFromCurrentLocation(PointInfoType.latitude, PointInfoType.longitude, 0.0);
						fe.dfStartLatitude = PointInfoType.latitude;
						fe.dfStartLongitude = PointInfoType.longitude;

						PointInfoType tPointInfoType = getProximityInfo(fe.fullName, fe.dbID, 1);
						double tempDist = nativeLib.calcDistOnlyFromCurrentLocation(tPointInfoType.latitude, tPointInfoType.longitude, 0.0);
						fe.dfEndLatitude = tPointInfoType.latitude;
						fe.dfEndLongitude = tPointInfoType.longitude;
						if (tempDist < fe.proximityNM) {
							fe.proximityNM = tempDist;
						}

					} else {

						fe.proximityNM = 0.0;
					}

				}// if -999999

				// found a match, copy the name and comment to the model entry
				if (firstIndex >= 0 && firstIndex != index) {

					FileEntry fe1 = (FileEntry)model.get(firstIndex);
					fe1.comment = fe.comment;
					fe1.proximityNM = fe.proximityNM;
					fe1.dfStartLatitude = fe.dfStartLatitude;
					fe1.dfStartLongitude = fe.dfStartLongitude;
				}

			}// if no comment
		} catch (Exception e) {

			Globals.LogException("TracksDialog", "thGetSummary Error: " + index, e);
			bgSummaryCompleted = true;
			return;
		}

		// Only records shown in model get a UI update; the rest report completion at once so the
		// summary thread moves on.
		if (firstIndex >= 0) {

			runOnUiThread(new Thread() {

				public void run() {

					try {

						ListView fileList2 = getListView();
						// Rows off screen give a null child and are skipped; their text appears
						// when they are next bound, since the comment is kept in the entry.
						int location = firstIndex - fileList2.getFirstVisiblePosition();
						View v = fileList2.getChildAt(location);
						if (v != null) {

							// update the comment field
							TextView tv = (TextView) v.findViewById(R.id.comment);
							FileEntry fe = (FileEntry) model.get(firstIndex);

							if (tv != null) {
								tv.setText(fe.comment);
								thumbs.notifyDataSetChanged();
							}
							

						}// if
					} catch (Exception e) {

						Log.e("TracksDialog", "thGetSummary run: " + index);
						e.printStackTrace();
					}
					// Runs after the row update whether it worked or not, releasing the summary
					// thread for the next record.
					bgSummaryCompleted = true;
				}// run
			});
		} else {

			bgSummaryCompleted = true;
		}


	}// thGetSummary

	/**
	 * Updates the title text and, when an icon name is given, the avatar of one row in model, but
	 * only if that row is on screen. An icon name with no resource gets the placeholder; any
	 * change then notifies the adapter, which rebinds the visible rows.
	 */
	void refreshNameField(int firstIndex, String thumbUrl) {

		try {

			boolean callNotify = false;

			ListView lv = getListView();
			int location = firstIndex - lv.getFirstVisiblePosition();
			View v = lv.getChildAt(location);
			if (v != null) {

				TextView tv = (TextView) v.findViewById(R.id.postTitle);
				FileEntry fe = (FileEntry) model.get(firstIndex);
				if (tv != null) {

					tv.setText(fe.comment);
					callNotify = true;
				}

				if (thumbUrl != null) {
	
					callNotify = true;
					
					int iconID = Util.getActivityIconResID(thumbUrl);
					
					ImageView ivAvatar = (ImageView) v.findViewById(R.id.avatar);
					
					if (iconID == 0) {
						
						ivAvatar.setImageResource(R.drawable.placeholder);
					} else {
					
						ivAvatar.setImageResource(iconID);
					}
				}// if !null

				if (callNotify) {

					thumbs.notifyDataSetChanged();
				}
			}// if
		} catch (Exception e) {

			Log.e("TracksDialog", "refreshNameField: " + e.getMessage());
			e.printStackTrace();
		}
	}// refreshNameField

	/*
	 * Clear the summary of one entry and recompute it on a background thread
	 */
	private void bgGetSummary(final int index) {

		// Clearing the comment makes thGetSummary recompute it. The model position is turned into
		// a record position first, because thGetSummary indexes gDBRecords.
		try {

			FileEntry fe = model.get(index);
			fe.comment = "";
			final int recordIndex = fe.index;

			new Thread() {
				public void run() {
					thGetSummary(recordIndex);
				}
			}.start();
		} catch (Exception e) {

			Log.e("TracksDialog", "bgGEtSummary: " + e.getMessage());
			e.printStackTrace();

		}

	}

	/**
	 * Runs below normal priority so summary work yields to the UI; count is the number of loaded
	 * records.
	 */
	private void bgGetAllSummaries(int firstIndex) {

		mProcessingSummaryThread = true;
		bgSummariesThread = new SummaryThread(firstIndex);
		bgSummariesThread.setPriority(Thread.NORM_PRIORITY - 1);
		bgSummariesThread.start();

	}// bgGetAllSummaries

	// ----------------------------------------------------------------
	// Init function
	// ----------------------------------------------------------------
	private void initListView()
	{
		// Sets up the list once: the scroll listener keeps the first visible row, a tap follows
		// the database in select mode or opens the row's context menu otherwise, and in manage
		// mode the context menu is built per row.
		final ListView lv = (ListView) findViewById(android.R.id.list);
		lv.removeFooterView(switcher);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{ 
				lastTopVisItem = firstVisibleItem;
				lastVisItemCount = visibleItemCount;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {}
		});

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Taps on the footer or on positions past the end of model are ignored.
				if (position >= model.size())
					return;

				if( gMode == MODE_SELECT)
				{
					followDatabase(position, 1);
				}
				else
				{
		    		final View v = lv.getChildAt(position - lv.getFirstVisiblePosition());
		    		if (v != null)
		    			lv.showContextMenuForChild(v);
				}
			}
		});

        // MODE_MANAGE is the only mode below MODE_SELECT, so only the manage mode gets a context
        // menu.
        if( gMode < MODE_SELECT)
        {
            lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
            {
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
                {
                    AdapterView.AdapterContextMenuInfo info;
                    try
                    {
                        info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                    }
                    catch (ClassCastException e)
                    {
                        return;
                    }

                    try
                    {
                        MenuItem showDetails = null;
                        // The row view's ID is its model position, set in populateFrom;
                        // onContextItemSelected reads the same selectedID, so the two must stay in
                        // step.
                        selectedID = info.targetView.getId();
                        int selectedDBindex = getDBRecordID(selectedID);
                        // A position that no longer maps to a record shows no menu.
                        if (selectedDBindex < 0)
                            return;
                        String name = model.get(selectedID).fullName;
                        int disabled = model.get(selectedID).isDisabled;
                        rowID = info.position;

                        menu.setHeaderTitle(getResources().getText(R.string.optionsstring));
                        // Maps offer show, details, edit, delete and, when the native library
                        // allows it for that record position, calibrate.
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
                            // The follow state is read fresh for routes, and for tracks outside
                            // Globals.edition 17, so the follow items show the current state of
                            // this row.
                            if ((gDBType.equals("track") && Globals.edition != 17) || (gDBType.equals("route")))
                            {
    				            gFollowTrack = nativeLib.getFollowTrackState();
    						    if (name.equals(gFollowTrackName))
    						    {
    						    	followingForward = (gFollowTrack == 1);
    						    	followingReverse = (gFollowTrack == -1);
    						    }
    							
                                // Globals.edition 17 shows a single "activate" item that reuses ID
                                // 2 (follow forward) and is checked while the row is followed
                                // either way.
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
	                            menu.add(Menu.NONE, 9, Menu.NONE, getResources().getText(R.string.renamestring)+"...");
	                            menu.add(Menu.NONE, 10, Menu.NONE, getResources().getText(R.string.pw54viewpointsstring)+"...");
                            }
                            else
                            {
                                menu.add(Menu.NONE, 10, Menu.NONE, getResources().getText(R.string.pw54viewpointsstring)+"...");
                                menu.add(Menu.NONE, 9, Menu.NONE, getResources().getText(R.string.trackdlgeditdetails));
                            }

                            // Outside Globals.edition 17 tracks and routes get forward and reverse
                            // follow items plus "follow off" while one of them is on; tracks also
                            // get the active-track-log item, checked for the active log.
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
		                            showDetails = menu.add(Menu.NONE, 13, Menu.NONE, getResources().getText(R.string.pointdbinfocapturecheckbox));
		                            showDetails.setCheckable(true);
	                                showDetails.setChecked(name.equals(gStorePointsName));
                                }
                            }

                            // Under Globals.isCrawfisherPRO() a checkable "hidden" item shows and
                            // toggles the row's disabled state.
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

							// Statistics recalculation and repair apply to every non-map type, so
							// this test always holds in this branch.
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
		// Returns the lower-case term with any "a:" or "b:" prefix removed: "A:Hike" gives "hike",
		// "B:5 km" gives "5 km" and "Creek" gives "creek". Null stays null.
		if (searchText == null)
			return null;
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
		// Two stages. First an "a:" or "b:" search can keep the record outright: "a:" by activity
		// prefix, "b:" by location. Anything not kept there, including every plain and short
		// search, goes through the filter stage: the activity filter, then, for terms of two or
		// more characters, the name. With short search "cr" and name "A12-Creek", "a12-creek" does
		// not start with "cr", but its part after the dash, "creek", does, so the record is kept.
		boolean keepRecord = false;
		int compLen = 0;
		if (compStr != null)
		{
			compLen = compStr.length();
	        if (typeSearch == 1)
			{
				String comp = fileEntry.activity.toLowerCase();
				if ((comp.length() > 0) && (comp.startsWith(compStr)))
				{
					keepRecord = true;
				}
			}
	        else if (typeSearch == 2) // location search: "<radius> <units>"
			{
		    	String[] location = compStr.split(" ");
		        // If the first word does not parse as a number, no radius test is made. The radius and
		        // units are only used when not loading directly; a direct load tests the record's
		        // corner bounds against the screen.
		        double dRadius = Double.NaN;
		        try { dRadius = Double.parseDouble(location[0]); } catch (NumberFormatException e) { }
		        String units = location.length > 1 ? location[1] : "";
		        if (mLoadFilesDirect)
		        	keepRecord = nativeLib.locInScreenBounds(fileEntry.iTLLatitude, fileEntry.iTLLongitude, fileEntry.iBRLatitude, fileEntry.iBRLongitude);
		        else if (!Double.isNaN(dRadius))
		        	keepRecord = nativeLib.isDBInBounds(gDBType, fileEntry.name, fileEntry.dbID, dRadius, units);
			}
		}
        // The filter stage also runs for "a:" and "b:" searches that failed, so such a record can
        // still be kept by the name test.
        if (!keepRecord) // Not matched by the search, apply the filters
        {
			if ((activityFilterIconStr.length() > 0))
			{
				String activity = fileEntry.activity;
				// With an activity filter set, records with no activity or a different one fail;
				// without a filter every record passes this step.
				keepRecord = !((activity.length() == 0) || (!activityFilterIconStr.equals(activity)));
			}
			else
				keepRecord = true;
	        // One-character terms skip the name test, so they keep every record that passes the
	        // activity filter.
	        if (keepRecord && (compStr != null) && (compLen >= 2)) // Need to filter further?
	        {
	        	String fileName = fileEntry.name.toLowerCase();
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
		        	// Plain searches keep names that contain the term anywhere; a name shorter
		        	// than the term cannot contain it.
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
		// The summary thread is stopped before the lists are cleared or replaced, because it reads
		// gDBRecords by position.
		stopBGSummaryThread();
		
		// Names and follow state are cached now so titles, row colours and the active-row lookup
		// after the load all agree.
		gFollowTrack = nativeLib.getFollowTrackState();
        gFollowTrackName = nativeLib.getFollowRouteName();
        gActiveTrackName = nativeLib.getActiveTrackName();
        gStorePointsName = nativeLib.getStorePointsName();
        gSelectedMapName = nativeLib.getSelectedMapName();

        numRecords = 0;
    	// true empties the existing lists in place; false gives new ones, and FileAdapter is
    	// recreated below either way.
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

        // The sub-type is only needed to tell routes from tracks in the user-track table.
        int gTypeID = Globals.getTypeIDFromStr(gDBType);
        // The sub-type is only looked up for UserTrackDBType; all other types pass 0.
        int gSubTypeID = (gTypeID == PathAwayDB.UserTrackDBType) ? Globals.getSubTypeIDFromStr(gDBType) : 0;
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
     
	    // Recreated on each load, so checks made before a reload are dropped.
	    checkedFiles = new Vector<String>();
	    Globals.LogD("TracksDialog", "Database count: "+count);
	    
	    // Confirm that a valid number of records were returned.
	    try {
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
				// Slot i, gDBRecords position i and FileEntry.index i all name the same record.
				checkedFiles.add(i, "false");
				// Retrieve a record by its record number.
				String name = c.getString(c.getColumnIndex("name"));
				long   id   = c.getLong  (c.getColumnIndex("id"));
	
				// Get all important Data Strings and numbers
				String desc = null;
				String activity = "";
				// Globals.isCrawfisher() reads neither description nor activity, so names come
				// from the path and no activity icons or filters apply.
				if (!Globals.isCrawfisher())
				{
					desc = c.getString(c.getColumnIndex("desc"));
					activity = c.getString(c.getColumnIndex("activity"));
				}
				int     lineColor = nativeLib.getDBLineColor(name);
				// sortID is also passed to FileEntry as its DBattributes value, which setDisabled
				// and toggleSelectedDisabled edit when the native update fails.
				int sortID        = c.getInt(c.getColumnIndex("sortID"));
				int TL_Latitude   = c.getInt(c.getColumnIndex("latitudeTL"));
				int TL_Longitude  = c.getInt(c.getColumnIndex("longitudeTL"));
				int BR_Latitude   = c.getInt(c.getColumnIndex("latitudeBR"));
				int BR_Longitude  = c.getInt(c.getColumnIndex("longitudeBR"));
				String creationDate  = c.getString(c.getColumnIndex("creationDate"));
				String modifiedDate  = c.getString(c.getColumnIndex("modifiedDate"));

                // UserTrackDBType marks a point database by bit 0x2 of sortID; other types mark it by
                // bit 0x1 being clear. For example, sortID 3 gives true under UserTrackDBType and false
                // under any other type.
                boolean isPointDB = (gTypeID == PathAwayDB.UserTrackDBType) ? ((sortID & 0x2) != 0) : ((sortID & 0x1) == 0);
				int disabled = 0;
                boolean  visible = true;
    			// The disabled column is read only when Globals.edition is 17; elsewhere every
    			// record counts as enabled and visible.
    			if (Globals.edition == 17)
    			{
		        	disabled = c.getInt(c.getColumnIndex("disabled"));
		        	if ((disabled != 0) && (gShowDisabledDatabases == 0))
		        		visible = false;
    			}

				// A non-empty description becomes the shown name; otherwise the file name without
				// its folder path is shown.
				String displayName;
	            if ((desc != null) && (desc.length() > 0))
	               	displayName = desc;
	            else
	               	displayName = Globals.stripPathFromName(name);

	           	if (gDBRecords == null)
	           		gDBRecords = new ArrayList<FileEntry>();

	           	// Create a new entry
				FileEntry entry = new FileEntry(i, id, displayName, name, (((desc == null) || (desc.length() == 0)) ? null : desc), "", "", creationDate, modifiedDate, activity, lineColor, isPointDB, disabled, sortID, TL_Latitude, TL_Longitude, BR_Latitude, BR_Longitude);

				// When sorting by distance the distances are computed during the load so sortList
				// has values; other orders leave them for the summary thread. The nearer of start
				// and end point is kept, and a record without a start point gets 0.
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
				// Hidden and filtered-out records still go into gDBRecords, so their positions
				// keep matching checkedFiles.
				gDBRecords.add(entry);
			    if (visible)
			    {
			    	// With no search active every visible record is kept; otherwise
			    	// compareDBRecord decides.
			    	keepRecord = ((searchState == 0) ? true : compareDBRecord(typeSearch, compStr, entry));
			    	if (keepRecord)
						model.add(entry);
			    }
			    c.moveToNext();
			}

			// The cursor and database are closed in the finally block below.
			
			// Sort the Model list		    
			sortList();
	    } // else count > 0
	    } finally {
	    	// The cursor and the SQL database are both closed even when reading a row throws.
	    	if (c != null) {
	    		c.close();
	    		pathAwayDB.closeSQLDatabase();
	    	}
	    }
		    
		try
		{
	    	// The thumbnail adapter wraps FileAdapter and is what the list actually uses.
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
		
		// For routes, and tracks here, the followed row is the target while following; for tracks
		// the active log row then overrides it, even when it is -1.
		int index;
		if ((gDBType.equals("track") || gDBType.equals("route")))
		    index = ((gFollowTrack == 1) || (gFollowTrack == -1)) ? gCurrentFollowIndex : -1;
		else
		    index = gCurrentActiveIndex;
	    	
		if ((gDBType.equals("track")))
			index = gCurrentActiveIndex;
		
		if (index >= 0)
			lastTopVisItem = index;
		
		showOrHideBulkCheckBoxes();

		// Keeps the remembered row inside the record count, so a list that shrank from 50 to 10
		// records scrolls to row 9.
		if (lastTopVisItem >= count)
			lastTopVisItem = count-1;
		
		// Starts summaries for every record, hidden ones included, since the thread indexes
		// gDBRecords.
		bgGetAllSummaries(count);

		final ListView listView = (ListView) findViewById(android.R.id.list);
		if (lastTopVisItem >= 0)
		{
			// Set the last selected item or the selected item
			listView.setSelection(lastTopVisItem);
		}

	    return true;
	}

	private boolean loadFiles(boolean showSought, boolean sortOK) {
		// Direct loads read the SQL table; map lists and other index-based loads ask the native
		// library field by field for each position. The two flags mean the same as in
		// loadFilesDirect: the second one chooses between clearing the lists and creating new
		// ones.
		if (mLoadFilesDirect) {
			return loadFilesDirect(showSought, sortOK);
		} else {
			stopBGSummaryThread();
			gFollowTrack = nativeLib.getFollowTrackState();
			gFollowTrackName = nativeLib.getFollowRouteName();
			gActiveTrackName = nativeLib.getActiveTrackName();
			gStorePointsName = nativeLib.getStorePointsName();
			gSelectedMapName = nativeLib.getSelectedMapName();
			numRecords = 0;
			if (sortOK) {
				if (model != null)
					model.clear();
				if (gDBRecords != null)
					gDBRecords.clear();
			} else {
				model = new ArrayList<FileEntry>();
				gDBRecords = new ArrayList<FileEntry>();
			}
			int dataInfoCount = 0;
			// A failing count is logged and treated as an empty list.
			try { dataInfoCount = nativeLib.getDataInfoCount(gDBType); } 
			catch(Exception e) {Globals.LogException( "TracksDialog", "Error getting Database count: ", e); }
			checkedFiles = new Vector<String>();
			Globals.LogD("TracksDialog","Database count: " + dataInfoCount);
			if (dataInfoCount <= 0)
				getResources().getString(R.string.pw41emptystring);
			else {
				int typeSearch  = getTypeSearch(searchText);
				String text  = getSearchStrByType(typeSearch, searchText);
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
					// The native library returns fields as text; "1" means shown on the map.
					String sdbShow = nativeLib.getDataInfoString(gDBType, null, idx, 0, "showOnMap", 0);
					boolean dbShowOnMap = false;
					if (sdbShow != null && sdbShow.equals("1"))
						dbShowOnMap = true;
					// dbID and attributes that are missing or fail to parse stay 0.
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
					// Disabled records are read only when Globals.edition is 17 and are left out
					// of model unless hidden databases are shown.
					if (Globals.edition == 17) {
						sdbShow = nativeLib.getDataInfoString(gDBType, null, idx, 0, "disabled", 0);
						if (sdbShow.equals("1")) {
							displayListEntry = (gShowDisabledDatabases == 0) ? false : true;
							disabled = 1;
						}
					}
					String shortName;
					if (displayName != null && displayName.length() > 0)
						shortName = displayName;
					else
						shortName = Globals.stripPathFromName(fullName);
					// Line colours are looked up for routes and tracks only; other types keep 0,
					// which leaves the avatar background transparent.
					int lnColor = 0;
					if (gDBType.equals("route") || gDBType.equals("track")) 
						lnColor = nativeLib.getDBLineColor(shortName);
					if (gDBRecords == null)
						gDBRecords = new ArrayList<FileEntry>();
					// No bounds are read on this path; all four corners get the same fixed value,
					// and creation and modified dates are left empty.
					entry = new FileEntry(idx, dbID, shortName, fullName,
							(displayName != null && displayName.length() != 0) ? displayName : null,
							"", "", "", "", activity, lnColor, dbShowOnMap, disabled, attributes,
							251658240, 251658240, 251658240, 251658240);
					gDBRecords.add(entry);
					if (displayListEntry) {
						// A record stays in model when no search is active or when compareDBRecord
						// keeps it.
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
			// Same choice of row to scroll to as in loadFilesDirect: the followed row while
			// following, the active log for tracks, and the active row for maps and point
			// databases.
			if (gDBType.equals("track") || gDBType.equals("route")) {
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
			if(lastTopVisItem>=dataInfoCount)
				lastTopVisItem=dataInfoCount-1;
			// Passes the native record count, so the summary thread covers every position in
			// gDBRecords.
			bgGetAllSummaries(dataInfoCount);
			ListView view=(ListView)findViewById(android.R.id.list);
			if(lastTopVisItem>=0)
				view.setSelection(lastTopVisItem);
			return true;
		}
	}

	/**
	 * Scans model for the followed, active, selected-map or store-points row by full name; both
	 * indexes stay -1 when no row matches, and with duplicate names the last match wins.
	 */
	void getCurrentActiveIndexes() {
		gCurrentActiveIndex = -1;
		gCurrentFollowIndex = -1;
		FileEntry entry;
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

	/**
	 * Builds the row title from the shown name plus markers: the follow direction (or "(active)"
	 * for Globals.edition 17), "(*)" for the active track log, selected map or store-points
	 * database, and "(hidden)" for disabled records. A track followed forward and active shows
	 * "name (fwd)(*)" with the direction text from resources. Globals.edition 17 sorted by name
	 * moves the part before the dash to the end, so "A12-Creek" shows as "Creek - A12"; names
	 * without a dash are unchanged.
	 */
	String generateTitle(FileEntry entry, int index) {
		String sName;
		sName = " ";
		char asterikChar = ' ';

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

	/**
	 * Stops the summary thread so it does not keep reading the lists or posting row updates after
	 * the activity is gone.
	 */
	@Override
	public void onDestroy() {
		stopBGSummaryThread();
		super.onDestroy();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return(model);
	}

	/**
	 * Logs the throwable and shows its text in an error dialog with an OK button.
	 */
	private void goBlooey(Throwable t) {
		Log.e("PW", "Exception!", t);
		new AlertDialog.Builder(this)
		.setTitle(R.string.errorstring)
		.setMessage(t.toString())
		.setPositiveButton(R.string.okstring, null)
		.show();
	}

	/**
	 * Skips the first character and parses the digits up to the first dash: "A12-Creek" gives 12
	 * and "B7" gives 7. Names that do not parse, such as "Creek" or "-x", give 0.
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

	/**
	 * gSortBy 1 sorts alphabetically, 2 by area, 3 by location and 0 by native index. Any other value leaves
	 * the order unchanged. The value is returned whatever happens.
	 */
	int sortList() {
		try {
			if (gSortBy == 1) {
				Collections.sort(model, ALPHABETICAL_ORDER1);
			} else if (gSortBy == 2) {
				Collections.sort(model, AREA_ORDER1);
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
	 * Linear scan of model for the record position; -1 means the record is filtered out of model.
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
	 * record is a record position. The native flag is set by dbID for direct loads and by position
	 * otherwise, then the shared entry is updated; when the record is in model the model entry
	 * gets the same value.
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
	 * record is a model position here, converted to a record position for the index-based native
	 * call and for gDBRecords.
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
	 * Returns at once when the bar is already hidden, then restores the new-database button only
	 * for types that offer it.
	 */
	public void hideModerationBar() {
		LinearLayout moderationL = (LinearLayout)findViewById(R.id.moderationBar);
		if (moderationL.getVisibility() != View.VISIBLE)
			return;
		moderationL.setVisibility(View.GONE);
		ImageButton importButton = ((ImageButton)findViewById(R.id.newDatabase)); 
		importButton.setVisibility(newDatabaseVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * The new-database button is hidden while the moderation bar is shown; hideModerationBar puts
	 * it back.
	 */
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

	/**
	 * Saves the row's database with the store-new-points flag set, rereads the store-points name
	 * from the native library and refreshes both the old and the new row. Failures, such as an
	 * out-of-range position, are logged and leave the rows unchanged.
	 */
	private void setStorePointsDatabase(int index) {
		try {
			int oldIndex = gCurrentActiveIndex;
			getDBRecordID(index);
			FileEntry entry = model.get(index);
			nativeLib.saveDBInfo(gDBType, entry.fullName, entry.dbID, null, null, null, true, entry.showOnMap, false);
			gStorePointsName = nativeLib.getStorePointsName();
			gCurrentActiveIndex = -1;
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

	/**
	 * The outer runnable runs on the UI thread to prepare the native library and start progress
	 * polling; the inner thread then duplicates the selected row's database. The result is posted
	 * back through a handler created on the UI thread, which dismisses the progress dialog, which
	 * ends the polling, and reloads the list after a success.
	 */
	private void duplicateDBThread() {
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				final Handler uiHandler = new Handler();
				nativeLib.prepareForJNIBackgroundThread();
				mHandler.postDelayed(mUpdateTimeTask, 1000L);
				new Thread(new Runnable() {
					@Override
					public void run() {
						Globals.gInJNIBackgroundThread = true;
						nativeLib.startJNIBackgroundThread();
						// selectedID is read when the worker runs, so it must still hold the row
						// chosen in the context menu.
						int dbRecordID = getDBRecordID(selectedID);
						long dbID = model.get(selectedID).dbID;
						final int err = nativeLib.duplicateDatabase(gDBType, dbRecordID, dbID);
						nativeLib.stopJNIBackgroundThread();
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								PathAwayApp.progressDialog.dismiss();
								PathAwayApp.progressDialog = null;
								nativeLib.attachMainThread();
								Globals.gInJNIBackgroundThread = false;
								if (err == 0) {
									loadFiles(false, true);
								}
								// A pending native message is shown in place of the generic
								// success or error text.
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

	/**
	 * The progress dialog is fed by mUpdateTimeTask, started in duplicateDBThread. Its cancel
	 * button shows a toast and finishes the activity; it does not signal the native library.
	 */
	private void duplicateDB() {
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

	/**
	 * direction 1 follows forward, -1 in reverse and 0 stops following, as the context menu passes
	 * them. In select mode a nonzero direction opens the map on the followed database, returns
	 * result 1 and closes this screen; otherwise the cached names are refreshed and the old and
	 * new rows redrawn.
	 */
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
	
	/**
	 * Activates the track log of one model row. Result -2 shows the third '|'-separated part of a
	 * resource message, any other nonzero result a generic error; either way the cached names are
	 * refreshed and the previously active row and this row are redrawn.
	 */
	private void activateTrackLog(int index, long dbID) {
		int oldIndex = gCurrentActiveIndex;
		int dbRecordIndex = getDBRecordID(index);
		int result = nativeLib.activateTrackLog(gDBType, dbRecordIndex, dbID);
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
	
	/**
	 * Opens the database editor with request code 9. selectedIndexPosition is a model position, or
	 * -1 for a new database; onActivityResult uses it to find the row to update or to decide how
	 * to delete a cancelled new database.
	 */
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
		// For point databases the editor is told whether this one currently receives new points.
		if(gDBType.equals("pointdb"))
			bundle.putBoolean("storeNewPoints", dataName.equals(gStorePointsName));
		Intent intent = new Intent(getBaseContext(), EditDBInfo.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, 9);
	}
	
	/**
	 * Opens the points list with request code 10; its result can leave this screen to show or
	 * navigate to a point.
	 */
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
	
	/**
	 * Uses the export destination saved in Globals.
	 */
	private void exportSingleFile(String pDBName, long pDBID, int typeDest){
		exportSingleFile(pDBName, pDBID, typeDest, Globals.gExportDest);
	}

	/**
	 * Opens the export options dialog for one database with request code 33; the options come back
	 * to onActivityResult, which exports the row in selectedID.
	 */
	private void exportSingleFile(String pDBName, long pDBID, int typeDest, String dest){
		Intent exportIntent = new Intent(getBaseContext(), ExportFormatDialog.class);
		exportIntent.putExtra("folder",Globals.gExportFolder);
		exportIntent.putExtra("count",1);
		exportIntent.putExtra("typeDest",typeDest);
		exportIntent.putExtra("dbType",gDBType);
		exportIntent.putExtra("dbID", pDBID);
		exportIntent.putExtra("name",pDBName);
		exportIntent.putExtra("format",Globals.gExportFmt);
		exportIntent.putExtra("dest",dest);
		exportIntent.putExtra("zipAllFiles",Globals.gExportZipAllFiles);
		startActivityForResult(exportIntent,33);
	}
	
	/**
	 * Runs the chosen item on the row in selectedID, which onCreateContextMenu set. An entry that
	 * cannot be read or has a negative record position ends handling as consumed; unknown item IDs
	 * return false.
	 */
	@Override
	 public boolean onContextItemSelected(MenuItem item) {
		FileEntry entry = null;
		int index = -1;
		long dbID = 0;
		String date = "";

		lastTopVisItem = getListView().getFirstVisiblePosition();
				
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
			// Exports under the shown name rather than the full path.
			exportSingleFile(entry.name, dbID, 0);
			return true;

		case 8: //Import
			stopBGSummaryThread();		//Stop this thread before importing new files

			// The file picker's answer comes back as request code 34.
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
	 		// Asks for the database info again by name with the last flag set; null shows an error
	 		// and skips the header reload.
	 		if (pathAwayDB.getDBInfo(this, gDBTypeID, gDBSubTypeID, nm, 0, true) == null) {
	 			Toast.makeText(this, getResources().getString(R.string.pw51erroroccurredstring), Toast.LENGTH_LONG).show();	            			
	 		}
	 		else
	 		{
	 			// The header reload takes -1 and the dbID for direct loads, and the record
	 			// position otherwise; the summary is then recomputed in the background.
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
		 	// Repairs the database file by full name, then reloads its header and summary; the
		 	// toast shows the header reload's result.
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
			// Leaves this screen with "CalibrateMap" and the record position so the caller can
			// start calibration.
			bundle.putString("returnStatus", "CalibrateMap");
			bundle.putInt("dbIndex", index);
			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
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
		// Used when a newly created database is cancelled and has no row in model. The native
		// library discards the new database by name, the reload is queued on the UI thread and a
		// nonzero result shows a delete error.
		stopBGSummaryThread();		//Stop this thread before deleting the file
		selectedID = -1;

		int result = nativeLib.newDBInfoCancelled(gDBType, pFileName);
		runOnUiThread(new Thread() { public void run() {
			loadFiles(/*needRefreshThumbs=*/false, true);
		}});
		if (result != 0) {
			Globals.messageBoxOK(this, getResources().getString(R.string.errorstring), getResources().getString(R.string.pw59deletefailed));
		}
		return result;
	}

	/**
	 * Opens the details page with request code 1, passing the model position as a long. The
	 * modified date is parsed as a number; a parse failure, like any other failure here, is
	 * swallowed and nothing opens.
	 */
	private void showDetails(String fullName, long dbID, int selectID, String dateModified){
		try{
			Intent intent = new Intent(this, ViewHtml.class);
			intent.putExtra("index", (long) selectID);
			intent.putExtra("dbID", dbID);
			intent.putExtra("DBType", gDBType);
			intent.putExtra("canEdit", true);
			long date = (dateModified != null && dateModified.length() > 0) ? Long.parseLong(dateModified) : 0L;
			if (!Globals.isCrawfisher())
				Globals.saveMapScreen(fullName, gDBType, dbID, date, null, 0L);
			startActivityForResult(intent, 1);
		}
		catch(Exception e){}
	}

    //Deletes one database in a background thread while showing a progress dialog
	private int deleteFile(int selectID, long dbID){
			
		// Returns -1 without starting when the position no longer maps to a record; otherwise it
		// returns 0 at once and reports the native result later in a dialog.
		stopBGSummaryThread();		//Stop this thread before deleting the file
		selectedID = -1;
		
		final int dbRecordIndex = getDBRecordID(selectID);
		final long dbRecordID = dbID;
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

		
		nativeLib.prepareForJNIBackgroundThread();
		Thread t = new Thread() {
			public void run() {
				Globals.gInJNIBackgroundThread=true;
				nativeLib.startJNIBackgroundThread();
				int result;
				// Direct loads delete by dbID; map lists delete by record position.
				if(mLoadFilesDirect) {
 					result = nativeLib.deleteDatabaseByDBID(gDBType, dbID, mDeleteTrapPointsToo, mDeleteTrapTracksToo, false/* not planned map*/);
 				}
				else {
					result = nativeLib.deleteDatabaseByIndex(gDBType, dbRecordIndex, mDeleteTrapPointsToo, mDeleteTrapTracksToo);
 				}
				// The dialog jumps to 100 only when the native call returns; no progress is shown
				// before that.
				PathAwayApp.progressDialog.setProgress(100);// set to 100% when done
				nativeLib.stopJNIBackgroundThread();
				
					// The UI runnable reloads the list before dismissing the dialog, so the dialog
					// stays up while the list rebuilds.
					runOnUiThread(new Runnable() {
						public void run() {
							nativeLib.attachMainThread();
							Globals.gInJNIBackgroundThread=false;
							inSubActivity = false;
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
    	return 0;
    }
	
	/**
	 * Asks which attached points and tracks to delete as well; id below 0 means every checked
	 * record and warns when none is checked. Only a result of 0 stores the two choices and starts
	 * the delete.
	 */
	void confirmDeleteOptionsDialog(
			final int id,
			final long dbID
			) {
		if (id < 0 && getCheckedFileTotal() <= 0){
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
	
    /**
     * Under Globals.isCrawfisher() the options dialog is used; other builds show a yes/no dialog
     * whose title and message are the second and third '|'-separated parts of one resource string.
     */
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
			String messages[] = msg.split("\\|");
			alertbox.setTitle(messages[1]);
			alertbox.setMessage(messages[2]);

			alertbox.setPositiveButton(R.string.pw4remindermessageyesbutton, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface arg0, int arg1) 
				{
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
	 * Result 0 reports success, 2 that the map already exists and any other value an import error;
	 * the dialog is shown on the UI thread.
	 */
	void reportImportDataFile(final String dirPath, String fileName, int err){

		Thread t = new Thread() { public void run() {
			PathAwayApp.finishProgress();

			// err is captured when the runnable is created, so later changes to progressErr do not
			// affect the report.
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
	
    private void importDownloadedRemoteFiles() {
		
    	// Nothing to import when the list is missing or empty.
    	if (gDownloadedFilesList==null) return;
		if(gDownloadedFilesList.size() == 0){
			return;
		}

		// Reuses the progress dialog created by importRemoteFiles, which must still exist here.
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
		
		// Starts progress polling; the final runnable ends it by clearing the dialog through
		// finishProgress.
		mHandler.postDelayed(mUpdateTimeTask, 1000);
		nativeLib.prepareImportDataFiles();
		nativeLib.prepareForJNIBackgroundThread();
		Globals.gInJNIBackgroundThread=true;
		
		new Thread() {
			public void run() {
				Globals.gInJNIBackgroundThread=true;
				nativeLib.startJNIBackgroundThread();
				
				// Imports the files one after another without overwriting existing data; the first
				// failure stops the loop so the error can be reported for that file.
				for(gImportCurrentIndex=0; gImportCurrentIndex < gDownloadedFilesList.size(); gImportCurrentIndex++){
					// Update the progress message on the UI thread
					Thread t1 = new Thread(){
       					public void run(){
       						
       						if (gDownloadedFilesList==null) return;
       						
       						int fSize = gDownloadedFilesList.size();
       						if(gImportCurrentIndex < fSize){
       							
       							String strText = gDownloadedFilesList.get(gImportCurrentIndex);
       							
       						nativeLib.setProgressState(0);

  							File file = new File(strText);
  							String fName = file.getName();								
  							if(PathAwayApp.progressDialog != null){
  								PathAwayApp.progressDialog.setMessage("Importing: "+ Integer.toString(gImportCurrentIndex + 1)+" of "+Integer.toString(fSize)+" \n"+fName);
       						}
       					}
       					}        					
       				};
       				// The message update is posted to the UI thread while the import itself runs
       				// on this worker thread.
       				thisactivity.runOnUiThread(t1);    
       				
       				String strText = gDownloadedFilesList.get(gImportCurrentIndex);
   					
					ViewTracks.this.progressErr = nativeLib.importDataFile("", strText, /*showmessages=*/0, /*muteSound=*/0, /*copyOverExisting=*/false);
                	
                	if(progressErr != 0){
						break;// abandon the import and report what error occurred
					}
                	ViewTracks.this.gImportSuccessCount++;
				}
				nativeLib.stopJNIBackgroundThread();
				
				// Back on the UI thread: reload the list and report either one file by name,
				// several as "Multiple Files", or the failed file; after a full success the view
				// centres on the imported data.
				Thread t2 = new Thread(){
           			public void run(){
           				nativeLib.attachMainThread();
           				Globals.gInJNIBackgroundThread=false;
           				loadFiles(false, true);
           				thumbs.notifyDataSetChanged();
           				if (progressErr == 0) {
							if (gDownloadedFilesList.size() == 1) {// i.e. we just imported one file
								reportImportDataFile("", gDownloadedFilesList.get(0), progressErr);									
							}
							else{
								reportImportDataFile("", "Multiple Files", progressErr);									
							}
							nativeLib.centerOnImportBounds();
						}
						else {
							reportImportDataFile("", gDownloadedFilesList.get(gImportCurrentIndex), progressErr);
						}
		        		PathAwayApp.finishProgress();
		        		gImportingAFile = false;
		        		// Clearing the list ends this import; a new one starts from
		        		// importRemoteFiles.
		        		gDownloadedFilesList = null;
           			}
           		};
           		thisactivity.runOnUiThread(t2); 
			}
		}.start();
	}


    private int downloadDataFile(String fileToSend) {
        File fsrc = new File(fileToSend);
        String shortName = fsrc.getName();
        // Download files to the application cache folder:
        String filePath = getBaseContext().getCacheDir().getAbsolutePath() + "/" + shortName;
        // fileDownloaded reads this path, not the name in the download result, when it records the
        // file.
        currentDownloadFile = filePath;
        iIssueHTTPGet("https://files.example/gpstracker/downloadfile.php","userID=" + Globals.mLoginUserID + "&file=" + fileToSend, filePath,282);
        return 0;
    }

    /**
     * Appends the arguments as a query string when present and starts the download thread, which
     * reports to handler with arg in arg1. It returns 1 without waiting for the download.
     */
    private int iIssueHTTPGet(String urlString, String args, String destfilePath, int arg) {
        String urlFileName;
        if( args != null && args.length() >  0 ) {
            // Append the query arguments to the URL
            urlFileName = urlString + "?" + args;
        } else urlFileName = urlString;
        HttpGetToFile httpGetToFile = new HttpGetToFile(this,handler,urlFileName,destfilePath);
        httpGetToFile.setarg(arg);
        httpGetToFile.start();
        return 1;
    }

    /**
     * A result without an Intent is ignored for every request code. Codes: 1 details page, 9
     * database editor, 10 points list, 18 cloud picker, 20 activity icon picker, 33 export
     * options, 34 file picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if( data == null ) return;
        Bundle extras = data.getExtras();

        int ID;
        String oldname, name, iconstr;
        long dbID;
        switch (requestCode) {
            case 1:
                if( extras != null ) {
                    if( resultCode == RESULT_OK ) {
                        String result = extras.getString("result");
                        if( result == null ) {
                        } else if (result.equals("edit")) {
                            // The details page hands back the model position it was given; an edit
                            // request reopens the editor for that row.
                            int rowID = (int) data.getLongExtra("index", -1);
                            if( rowID >= 0 && rowID < model.size()) {
                                dbID = data.getLongExtra("dbID",-1);
                                String DBType = data.getStringExtra("DBType");
                                FileEntry f = model.get(rowID);
                                editDBInfo(rowID,dbID,f.fullName,f.displayName,f.activity,"",false,f.showOnMap);
                            }
                        }
                    }
                }
                break;
            case 18:
                if (resultCode == RESULT_OK) {
                    // The picker leaves its selection in Globals, which starts the
                    // download-and-import chain.
                    gImportRemoteFilesList = Globals.gSelectedFoldersList;
                    importRemoteFiles();
                }
                break;

            case 33:
                // Export options result
                if (resultCode == RESULT_OK) {
                    String folderPath = data.getStringExtra("folder");
                    String exportFormat = data.getStringExtra("format");
                    String fileName = data.getStringExtra("name");
                    String dest = data.getStringExtra("dest");
                    int count = data.getIntExtra("count",1);
                    boolean zipAllFiles = data.getBooleanExtra("zipAllFiles", false);

                    Globals.saveExportSettings(this,folderPath,exportFormat,zipAllFiles,dest);

                    // A single export uses the row in selectedID, set by doStartExport or the
                    // context menu; a failure is logged, not shown.
                    if( count == 1 ) {
                        try {
                            FileEntry f = model.get(selectedID);
                            String fullDBName = f.fullName;
                            dbID = f.dbID;

                            doExportDataFile(folderPath,exportFormat,dbID,fileName,fullDBName, gDBType,zipAllFiles,dest,false);
                        } catch ( Exception e ) {
                            Globals.LogException("TracksDialog","Error Exporting " + fileName, e);
                        }
                    } else {
                        doExportAllChecked(folderPath,exportFormat,fileName,zipAllFiles,dest);
                    }
                }
                break;

            case 34:
                if (resultCode == RESULT_OK) {
                    System.out.println("Loading...");
                    String filePath = data.getStringExtra("RESULT_PATH");
                }
                break;

            // Applies the chosen activity filter and re-runs the search filter, with searchState
            // set so the filter stage is used.
            case 20:
                // Returning from select activity
                String iconStr = data.getExtras().getString("selectedIcon");
                setActivityFilter(iconStr);
                searchState = 1;
                fileAdapter.getFilter().filter(searchText);
                break;

            case 9:
                if (resultCode == RESULT_OK) {
                    String buttonClicked = data.getStringExtra("returnStatus");

                    // Cancelling the editor of a new database removes it: by row when the ID is a
                    // valid model position, otherwise by the name the editor returns.
                    if (buttonClicked.equals("DBINFOEDIT_CANCELLED")) {
                        // Check if this was a new page and delete if so:
                        boolean isNew = data.getBooleanExtra("isNew", false);
                        if( isNew ) {
                            ID = data.getIntExtra("ID", -1);
                            dbID = data.getLongExtra("dbID",-1);
                            oldname = data.getStringExtra("oldname");
                            if (ID >= 0 && ID < model.size()) deleteFile(ID, dbID);
                            else deleteFileByName(oldname);
                        }
                        break;
                    }
                    oldname = data.getStringExtra("oldname");
                    name = data.getStringExtra("name");
                    String displayName = data.getStringExtra("displayName");
                    iconstr = data.getStringExtra("iconStr");
                    dbID = data.getLongExtra("dbID",-1);
                    boolean setStorePoints = data.getBooleanExtra("storeNewPoints",false);
                    boolean showOnMap = data.getBooleanExtra("showOnMap",gDBType.equals("pointdb"));

                    ID = data.getIntExtra("ID", -1);

                    // Saves name, display name, icon, store-points flag and map visibility through
                    // the native library; 0 means success.
                    int retValue = nativeLib.saveDBInfo(gDBType,oldname, dbID,name, displayName, iconstr, setStorePoints, showOnMap,false);

                    if( retValue == 0 ) {

                        File fold = new File(oldname);
                        if (gDBType.equals("map")) {

                        } else {

                            // Index-based loads look the dbID up again by name and position before
                            // the SQL record is updated.
                            if (retValue == 0 && !mLoadFilesDirect) {
                               int rowID = getDBRecordID(ID);

                               String tempString = nativeLib.getDataInfoString(gDBType,name,rowID,0,"dbID",0);
                               if( tempString != null ) {
                                   try {
                                       dbID = Long.parseLong(tempString);
                                   } catch (Exception ignored) {
                                   }
                               }

                               retValue = -1;
                               try {
                                    fold.getParent();
                                    retValue = pathAwayDB.updateDatabase(this, dbID, name, iconstr);
                                } catch (Exception e) {
                                    Globals.LogException("TracksDialog","iUpdateDatabase ERROR: ",e);
                                }
                            } else if( mLoadFilesDirect ) {
                                retValue = data.getIntExtra("ID", -1);
                                retValue = pathAwayDB.updateDatabase(this,dbID,name,iconstr);
                            }
                            Globals.LogD("TracksDialog","saveDBInfo result: " + retValue);
                            gStorePointsName = nativeLib.getStorePointsName();

                        }
                        String command = data.getStringExtra("command");

                        String oldnameStr = "";
                        // The saved values are reread from the native library so the row shows
                        // what was stored rather than what was typed.
                        if( mLoadFilesDirect ) {
                            if( dbID != 0 ) {
                                    oldnameStr = nativeLib.getDataInfoStringByDBID(gDBType, dbID, "name", 0);
                                    Globals.LogD("TracksDialog","getDataInfoString name: " + oldnameStr);
                                    displayName = nativeLib.getDataInfoStringByDBID(gDBType, dbID, "displayName", 0);
                                    iconstr = nativeLib.getDataInfoStringByDBID(gDBType, dbID, "activity", 0);
                                    Globals.LogD("TracksDialog","getDataInfoString activity: " + iconstr);

                            }
                        } else {
                            int row = getDBRecordID(ID);
                            oldnameStr = nativeLib.getDataInfoString(gDBType, name, row,0,"name",0);
                            Globals.LogD("TracksDialog","getDataInfoString name: " + oldnameStr);
                            displayName = nativeLib.getDataInfoString(gDBType, name, row,0,"displayName",0);
                            iconstr = nativeLib.getDataInfoString(gDBType, name, row,0,"activity",0);
                            Globals.LogD("TracksDialog","getDataInfoString activity: " + iconstr);
                        }
                        // Rows still in model are updated in place; an out-of-range ID, such as -1
                        // for a new database, reloads the whole list instead.
                        if (ID >= 0 && ID < model.size()) {
                            try {
                                FileEntry f = model.get(ID);
                                if (displayName != null && displayName.length() != 0) {
                                    f.name = displayName;
                                } else {
                                    f.name = Globals.stripPathFromName(oldnameStr);
                                    displayName = null;
                                }
                                f.fullName = oldnameStr;
                                f.activity = iconstr;
                                f.displayName = displayName;
                                f.showOnMap = showOnMap;
                                // Set the activity into the displayed list:
                                if (setStorePoints) setStorePointsDatabase(ID);
                                else {
                                    refreshNameField(ID, iconstr);
                                }
                                // "EditPoint" opens the points list once the saved database can be
                                // read, polling every second through mViewPointsTask.
                                if( command.equals("EditPoint") ) {
                                    gEditPointsName = oldnameStr;
                                    gEditDBID = dbID;
                                    mHandler.postDelayed(mViewPointsTask, 1000);
                                }
                            } catch (Exception e) {
                            }
                        } else loadFiles(false,true);

                    } else {
                        Globals.messageBoxOK(this,getResources().getString(R.string.errorstring),"Failed to modify file");
                    }
                }
                break;



            // Showing a point on the map or navigating to it closes this screen; otherwise a
            // modified database gets its summary recomputed.
            case 10:
                String returnStatus = extras.getString("returnStatus");

                String dbType = extras.getString("dbType");
                String pointsName = extras.getString("dbName");
                Boolean modified = extras.getBoolean("modified");
                String pointName = extras.getString("desc",null);
                int color = extras.getInt("flags",0);
                long pointIndex = extras.getInt("recordID", -1);
                long recordIndex = extras.getInt("index",-1);

                // The native library is told about any edit first, so the summary recomputed below
                // reads current data.
                if( modified ) {
                    nativeLib.databaseModified(dbType, pointsName );
                }


                double latNorth = extras.getDouble("latitude");
                double lonEast = extras.getDouble("longitude");
                if (returnStatus.equals("POINTS_SHOWONMAP")) {
                    // Go to point on map
                    nativeLib.gotoCoords(pointName,latNorth,lonEast,color);
                    Util.closeKeyboard(this);
                    finish();
                    return;
                }
                else if (returnStatus.equals("POINTS_NAVIGATETO")) {

                    nativeLib.navigateToPoint(pointsName, dbType, pointName, pointIndex, recordIndex, latNorth, lonEast, color);

                    Util.closeKeyboard(this);
                    finish();
                    return;
                }
                if( modified )
                    bgGetSummary(selectedID);
                break;
        }
    }

    /**
     * Starts the cloud import chain: downloadRemoteFile fetches one file, the handler passes the
     * result to fileDownloaded, which fetches the next, and after the last one
     * importDownloadedRemoteFiles imports whatever arrived. The progress dialog created here is
     * reused by the import.
     */
    private void importRemoteFiles() {
        if( gImportRemoteFilesList == null ) return;
        int count = gImportRemoteFilesList.length;
        if( count == 0 ) return;
        gImportSuccessCount = 0;
        gImportCurrentIndex = 0;
        gImportingAFile = true;
        PathAwayApp.progressDialog = new ProgressDialog(this);
        PathAwayApp.progressDialog.setMessage("Importing");
        PathAwayApp.progressDialog.setIndeterminate(false);
        PathAwayApp.progressDialog.setCancelable(false);
        PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        nativeLib.setProgressState(0);
        PathAwayApp.progressDialog.setMax(100);
        PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User has clicked cancel, so set the cancel in the progress
                nativeLib.setProgressState(1);
            }
        });

        inSubActivity = true;
        PathAwayApp.progressDialog.show();
        mHandler.postDelayed(mUpdateTimeTask, 1000);
        gDownloadedFilesList = new ArrayList<>();
        downloadRemoteFile();
    }

    /**
     * Although a Thread object is built, it is passed to runOnUiThread and runs as a plain
     * runnable on the UI thread; the download itself happens on HttpGetToFile's own thread.
     */
    private void downloadRemoteFile() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                if( gImportRemoteFilesList == null ) return;
                int count = gImportRemoteFilesList.length;
                if( gImportCurrentIndex < count ) {
                    String remoteFile = gImportRemoteFilesList[gImportCurrentIndex];
                    nativeLib.setProgressState(0);
                    File fsrc = new File(remoteFile);
                    String shortName = fsrc.getName();
                    if (PathAwayApp.progressDialog != null)
                        PathAwayApp.progressDialog.setMessage("Downloading: " + Integer.toString(gImportCurrentIndex + 1) + " of " + Integer.toString(count) + " \n" + shortName);
                    progressErr = downloadDataFile(remoteFile);
                }
            }
        };
        thisactivity.runOnUiThread(thread);

    }

    /**
     * A failed download is skipped but still advances the index. After the last file the import
     * starts if at least one download worked; otherwise the progress dialog closes and a download
     * error is shown.
     */
    private void fileDownloaded(HttpGetFileInfo httpGetFileInfo) {
        int err = httpGetFileInfo.err;
        String txt = httpGetFileInfo.outFileName;
        if( err == 0 ) {
            gDownloadedFilesList.add(currentDownloadFile);
            gImportSuccessCount += 1;
        }
        gImportCurrentIndex += 1;
        int count = gImportRemoteFilesList.length;

        if( gImportCurrentIndex < count ) {
            downloadRemoteFile();
        } else {
            gImportingAFile = false;
            if( gImportSuccessCount > 0 ) {
                importDownloadedRemoteFiles();
            } else if( count > 0 ) {
                PathAwayApp.finishProgress();
                Globals.messageBoxOK(this,"Download","Failed downloading data");
                gDownloadedFilesList = null;
                return;
            }

        }
    }


    /**
     * Exports one database and then uploads, shares or leaves the file in the chosen folder. Share
     * and upload write to the cache folder; with Android 10 or later and no all-files access the
     * file is also written to the cache and then copied to the export folder URI. The body is
     * posted with runOnUiThread, so it runs on the UI thread.
     */
    private void doExportDataFile(String exfilePath, String exformat, long lrecordID, String exname, String fullDBName, String DBType, boolean zipAllFiles, String exportDest, boolean exportTrapTracksWithArea) {
        PathAwayApp.progressDialog = new ProgressDialog(this);
        PathAwayApp.progressDialog.setIndeterminate(false);
        PathAwayApp.progressDialog.setTitle(R.string.pw58exportingstring);

        PathAwayApp.progressDialog.setCanceledOnTouchOutside(false);
        PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        nativeLib.setProgressState(0);
        PathAwayApp.progressDialog.setMax(100);
        PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // User has clicked cancel, so set the cancel in the progress
                nativeLib.setProgressState(1);
            }
        });
        PathAwayApp.progressDialog.show();
        Thread thread = new Thread() {
            public void run() {
                String filePath = exfilePath;

                String exDest = filePath;

                if (exportDest.equals("share") || exportDest.equals("upload")) {
                    String cachePath= getBaseContext().getCacheDir().getAbsolutePath();
                    exDest = cachePath;
                } else {
                    if( !Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                        String cachePath= getBaseContext().getCacheDir().getAbsolutePath();
                        exDest = cachePath;
                    }
                }

                int errNo = nativeLib.exportToDataFile(DBType,lrecordID,fullDBName,exDest + "/" + exname,exformat,zipAllFiles,null,0,false, exportTrapTracksWithArea);
                // A failure with a pending native message shows that message; otherwise the
                // message is cleared and the result handled below.
                if( errNo != 0 && nativeLib.isMessageWaiting()) {
                    Globals.messageBoxOK(ViewTracks.this,nativeLib.getMessageTitle(),nativeLib.getMessageText());
                    nativeLib.clearMessage();
                    PathAwayApp.finishProgress();
                } else {

                    nativeLib.clearMessage();
                    if( errNo != 0 ) {
                        Globals.messageBoxOK(ViewTracks.this,getResources().getString(R.string.pw55exportstring),getResources().getString(R.string.errorstring));
                    } else {
                        String exportDestFullName = nativeLib.getLastExportDestName();
                        // The file type comes from the text after the last dot: "Creek.kmz" is
                        // sent as application/zip and "Creek.gpx" as text/plain. Zipping all files
                        // forces application/zip.
                        String[] ext = exportDestFullName.split("\\.");
                        String tempExformat = exformat;
                        if( ext.length > 0 )  tempExformat = ext[ext.length - 1];

                        File exDestFile = new File(exportDestFullName);

                        String fileType = "text/plain";
                        if( zipAllFiles )
                            fileType = "application/zip";
                        else if( tempExformat.equals("gpx") || tempExformat.equals("kml") )
                            fileType = "text/plain";
                        else if( tempExformat.equals("kmz") || tempExformat.equals("zip") )
                            fileType = "application/zip";

                        // The upload thread reports back to handler with 257 in arg1, which shows
                        // the completed message.
                        if (exportDest.equals("upload")) {
                            // Upload
                            HttpPostToString Hposter =null;

                            Hposter = new HttpPostToString(handler, "https://files.example/gpstracker/uploadfile.php", "",0);
                            Hposter.setarg(257);
                            Hposter.setFileName(exportDestFullName);
                            Hposter.setFileType(fileType);
                            Hposter.setFileTitle(exDestFile.getName());
                            Hposter.setUserID(Globals.iGetUserID());
                            Hposter.setDataType(gDBType);
                            Hposter.setShareUserID("2");
                            Hposter.start();
                        } else if( exportDest.equals("share") ) {
                            // Share
                            String authority = getApplicationContext().getPackageName() + ".provider";
                            // The file is shared through the app's FileProvider, whose authority
                            // is the package name plus ".provider", with read permission granted
                            // to the receiving app.
                            Uri contentUri = FileProvider.getUriForFile(ViewTracks.this.getBaseContext(), authority, exDestFile);

                            final Intent emailIntent = new Intent();

                            emailIntent.setAction(android.content.Intent.ACTION_SEND);
                            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, contentUri);
                            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            emailIntent.setType(fileType);

                            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.sharedatatostring) + ".."));
                        } else {
                            // The export Dest is a folder
                            if( !Globals.gAppNeedsAllFilesAccess && android.os.Build.VERSION.SDK_INT  >= Build.VERSION_CODES.Q) {
                                // Copy the private file to the export folder:
                                try {
                                    // A null URI means the copy to the shared folder failed.
                                    Uri imageLocation = Globals.copyPrivateFileToUriFolder(ViewTracks.this, exportDestFullName, Globals.gExportFolderUri);
                                    if (imageLocation != null)
                                        Globals.messageBoxOK(ViewTracks.this, getResources().getString(R.string.pw55exportstring), getResources().getString(R.string.completedstring));
                                    else
                                        Globals.messageBoxOK(ViewTracks.this, getResources().getString(R.string.pw55exportstring), getResources().getString(R.string.errorstring));

                                } catch ( Exception e ) {
                                    Globals.LogException("TracksDialog","Error Exporting: ",e);
                                    Globals.messageBoxOK(ViewTracks.this, getResources().getString(R.string.pw55exportstring), getResources().getString(R.string.errorstring));

                                }


                            } else {
                                Globals.messageBoxOK(ViewTracks.this,getResources().getString(R.string.pw55exportstring),getResources().getString(R.string.completedstring));
                            }
                        }
                    }
                    PathAwayApp.finishProgress();
                }
            }
        };
        runOnUiThread(thread);
    }

	/**
	 * Exports every checked record. A background thread posts a runnable to the UI thread that
	 * prepares the native library and starts progress polling, then starts the worker that
	 * exports. Cancelling shows a toast and finishes the activity, and the loop stops once the
	 * dialog is no longer showing.
	 */
	private void doExportAllChecked(final String exfilePath, final String exformat, final String exportOption,
			final boolean zipAllFiles, final String exportDest) {

		stopBGSummaryThread();

		PathAwayApp.progressDialog = new ProgressDialog(this);
		PathAwayApp.progressDialog.setTitle(getResources().getString(R.string.pw55exportstring));
		PathAwayApp.progressDialog.setIndeterminate(false);
		PathAwayApp.progressDialog.setCancelable(false);
		PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		nativeLib.setProgressState(0);
		PathAwayApp.progressDialog.setMax(100);
		PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PathAwayApp pathAwayApp = (PathAwayApp) getApplicationContext();
						Toast.makeText(ViewTracks.this, "Cancelled", Toast.LENGTH_LONG).show();
						finish();
					}
				});

		PathAwayApp.progressDialog.show();

		getListView();
		final ArrayList<Uri> fileUris = new ArrayList<Uri>();

		new Thread() {
			public void run() {

				Thread mThread = new Thread() {
					public void run() {
						// Created on the UI thread, so the final report posted to it runs there.
						final Handler handler = new Handler();
						nativeLib.prepareForJNIBackgroundThread();
						mHandler.postDelayed(mUpdateTimeTask, 1000);
						Thread tmpThread = new Thread(new Runnable() {
							public void run() {
								count = 0;
								successCount = 0;
								Globals.gInJNIBackgroundThread = true;
								nativeLib.startJNIBackgroundThread();
								int size = checkedFiles.size();
								String exportDest2 = exfilePath;

								// Shared exports and scoped-storage exports are written to the
								// cache folder first.
								if (exportDest.equals("share")) {
									exportDest2 = getBaseContext().getCacheDir().getAbsolutePath();
								} else if (!Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
									exportDest2 = getBaseContext().getCacheDir().getAbsolutePath();
								}

								moderateErrorMsg = "";
								for (int i = 0; i < size && PathAwayApp.progressDialogShowing(); i++) {

									if (((String) checkedFiles.get(i)).equals("true")) {

										try {
											FileEntry t = (FileEntry) (gDBRecords.get(i));
											// Records that applyFilters marked hidden are skipped
											// unless hidden databases are listed; a skipped record
											// is still counted in count.
											if ((t.isHidden == false) || (gShowDisabledDatabases != 0)) {
												String fullName = t.fullName;
												String name = t.name;
												PathAwayApp.setProgressTitle((count + 1) + ": " + name);

												if (nativeLib.exportToDataFile(gDBType, t.dbID, fullName,
														exportDest2 + "/" + name, exformat, zipAllFiles, null, 0, false, false) == 0) {

													String lastExportFileName = nativeLib.getLastExportDestName();

													// Shares collect one content URI per file for a
													// single send; folder exports copy each file out
													// when scoped storage applies.
													if (exportDest.equals("share")) {
														File f = new File(lastExportFileName);
														String authority = getApplicationContext().getPackageName() + ".provider";
														Uri fileUri = FileProvider.getUriForFile(getBaseContext(), authority, f);
														fileUris.add(fileUri);
														successCount++;
													} else {
														if (!Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

														    Uri outputFilePath = Globals.copyPrivateFileToUriFolder(ViewTracks.this, lastExportFileName, Globals.gExportFolderUri);
														    if (outputFilePath == null){
														        moderateErrorMsg += name + ": Error exporting to shared folder";														        moderateErrorMsg += "\n";
                                                            }
														    else{
														        successCount++;
                                                            }
														} else {
															successCount++;    // Java IO is OK
                                                        }


													}
												} else if (nativeLib.isMessageWaiting() && moderateErrorMsg.length() < 512) {
													moderateErrorMsg += nativeLib.getMessageText();
													moderateErrorMsg += "\n";
												}
												nativeLib.clearMessage();
											}
										} catch (Exception e) {
											Globals.LogException("TracksDialog", "Error Exporting # " + (count + 1), e);
										}
										count++;
									}
								}

								PathAwayApp.setProgressMessage("Completed");
								nativeLib.stopJNIBackgroundThread();

								// Successful shares open one chooser with every file; everything
								// else shows "n of m" with the collected errors, or just n when
								// there were none.
								handler.post(new Runnable() {
									public void run() {
										PathAwayApp.progressDialog.dismiss();
										PathAwayApp.progressDialog = null;
										nativeLib.attachMainThread();
										Globals.gInJNIBackgroundThread = false;
										int copy_count = count;
										int copy_successCount = successCount;

										if ((successCount > 0) && exportDest.equals("share")) {

											Intent sendIntent = new Intent();
											sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
											sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);

											if (exformat.equals("kmz")) {
												sendIntent.setType("application/zip");
											} else {
												if (zipAllFiles) {
													sendIntent.setType("application/zip");
												} else {
													sendIntent.setType("text/plain");
												}
											}

											startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.sharedatatostring) + ".."));
										} else {
											AlertDialog.Builder mBuilder = new AlertDialog.Builder(ViewTracks.this);
											mBuilder.setTitle("Export Result");
											if (!moderateErrorMsg.equals("")) {
												mBuilder.setMessage(
														copy_successCount + " of " + copy_count + " " + getResources().getString(R.string.pw59filesexportedsuccessfullystring)
																+ ".\n" + moderateErrorMsg);
											} else {
												mBuilder.setMessage(copy_successCount + " " + getResources().getString(R.string.pw59filesexportedsuccessfullystring) + ".\n");
											}
											mBuilder.setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int item) {
												}
											});

											mBuilder.setCancelable(true);
											if (!isFinishing()) {
												AlertDialog mDialog = mBuilder.create();
												mDialog.show();
											}
										}
									}
								});

							}
						});
						tmpThread.start();
					}
				};
				runOnUiThread(mThread);

			}
		}.start();
	}

	/**
	 * File.length gives 0 for a missing file, so a missing map shows "0 bytes".
	 */
	private int iGetFileSize(String fileName) {
		File t = new File(fileName);
		int fileSize = (int) t.length();
		return fileSize;
	}

	/**
	 * Empty override required by the base class.
	 */
	@Override
	public void saveChanges() {}

	private void changeFileStatus(String fileName, int status, int i) {}

	/**
	 * One database as listed; the same object sits in gDBRecords and, when shown, in model. index
	 * is its record position, proximityNM starts at -999999 until the distance is computed, and
	 * isHidden is set by applyFilters and makes getView collapse the row.
	 */
	class FileEntry {
		int index;
		long dbID;
		String name;
		String fullName;
		int lineColor;
		String status;
		String comment;
		String dateCreated;
		String dateModified;
		String activity;
		int DBattributes;
		boolean showOnMap;
		String displayName;
		int isDisabled;
		int iTLLatitude;
		int iTLLongitude;
		int iBRLatitude;
		int iBRLongitude;
		double dfStartLatitude, dfStartLongitude;
		double dfEndLatitude, dfEndLongitude;
		double proximityNM;
		boolean isHidden = false;

		FileEntry(int indexIn, long dbIDIn, String nameIn, String fullNameIn, String displayNameIn, String commentIn, String statusIn, String dateCreatedIn, String dateModifiedIn,
				  String activityIn, int lineColorIn, boolean showOnMapIn, int isDisabledIn, int DBattributesIn, int iTLLatitudeIn, int iTLLongitudeIn, int iBRLatitudeIn, int iBRLongitudeIn) {
			index = indexIn;
			dbID = dbIDIn;
			name = nameIn;
			fullName = fullNameIn;
			lineColor = lineColorIn;
			status = statusIn;
			comment = commentIn;
			dateCreated = dateCreatedIn;
			dateModified = dateModifiedIn;
			activity = activityIn;
			DBattributes = DBattributesIn;
			showOnMap = showOnMapIn;
			displayName = displayNameIn;
			isDisabled = isDisabledIn;
			iTLLatitude = iTLLatitudeIn;
			iTLLongitude = iTLLongitudeIn;
			iBRLatitude = iBRLatitudeIn;
			iBRLongitude = iBRLongitudeIn;
			proximityNM = -999999;
		}
	}

	/**
	 * Fills summaries for every record, starting 30 rows above the first visible row so nearby
	 * rows get text first, then wrapping back to the rows it skipped. With 100 records and row 50
	 * first visible it covers 20 to 99, then 0 to 19. It runs one record at a time, waiting for
	 * each row's UI update.
	 */
	class SummaryThread extends Thread {
		int totalCount = 0;
		volatile boolean mCancelSummaryThread = false;

		SummaryThread(int count) {
			totalCount = count;
			mCancelSummaryThread = false;
		}

		@Override
		public void run() {

			int startIndex = 0;
			int endIndex = totalCount;
			int i;

			// The early start applies only when the first visible row is at least 30 and inside
			// the count; otherwise the walk starts at 0 and never wraps.
			if ((lastTopVisItem >= 30) && (lastTopVisItem < totalCount)) startIndex = lastTopVisItem - 30;

			// Set true so the first record can start at once.
			bgSummaryCompleted = true;

			for (i = startIndex; (i < endIndex) && !mCancelSummaryThread && !Thread.interrupted(); i++) {
				if (bgSummaryCompleted) {
					try {
						FileEntry t = gDBRecords.get(i);
						if (t.comment.length() == 0) {
							thGetSummary(i);
						}
					} catch (Exception e) {
						Log.e("TracksDialog", "SummaryThread: " + e.getMessage());
						e.printStackTrace();
					}
				} else {
					try {
						// The previous row's UI update is still pending; sleep and retry the same
						// position.
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					i--;
				}

				// Reaching the last record after a late start moves the end to the old start and
				// restarts from 0; the loop's increment turns -1 into 0.
				if ((i + 1) == totalCount && startIndex > 0) {
					endIndex = startIndex;
					startIndex = 0;
					i = -1; // restart from the first record
				}
			}

			// Clears mProcessingSummaryThread so distance sorting is allowed again.
			mCancelSummaryThread = false;
			mProcessingSummaryThread = false;
		}
	}

	class FileAdapter extends ArrayAdapter<FileEntry> {
		FileAdapter() {
			// The adapter holds the model list object itself, so the Filter changes the adapter's
			// content by clearing and refilling model.
			super(ViewTracks.this, R.layout.row, model);
		}

		/**
		 * Reuses the holder kept in the row's tag. Rows marked isHidden shrink to one pixel and go
		 * invisible instead of being removed; the followed row and disabled rows get their own
		 * backgrounds.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {

			FileEntryWrapper wrapper;

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.row, null);
				wrapper = new FileEntryWrapper(convertView);
				convertView.setTag(wrapper);
			} else {
				wrapper = (FileEntryWrapper) convertView.getTag();
			}

			final FileEntry t = getItem(position);

			if (t.isHidden) {
				convertView.setLayoutParams(new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, 1));
				convertView.setVisibility(View.GONE);
			} else {
				convertView.setVisibility(View.VISIBLE);
				convertView.setLayoutParams(new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
			}
			if ((gDBType.equals("track") || gDBType.equals("route")) && ((gFollowTrack == 1) || (gFollowTrack == -1)) && t.fullName.equals(gFollowTrackName)) {
				convertView.setBackground(getResources().getDrawable(R.drawable.list_bg_activeselector));
			} else {
				if (t.isDisabled != 0) {
					convertView.setBackground(getResources().getDrawable(R.drawable.list_bg_disabledselector));
				} else {
					convertView.setBackground(getResources().getDrawable(R.drawable.list_bg_selector));
				}
			}

			wrapper.populateFrom(t, position);
			return (convertView);
		}

		@Override
		public Filter getFilter() {
			// The framework runs performFiltering on a worker thread and publishResults on the UI
			// thread; a null result means "keep model as it is and just re-sort".
			Filter myFilter = new Filter() {

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Re-sorts, refinds the active rows and redraws without replacing model.
					if (results == null) {
						sortList();
						getCurrentActiveIndexes();
						notifyDataSetChanged();
						getListView().invalidateViews();
						return;
					}

					final int oldSize = model.size();
					final int newSize = results.count;

					// Replaces model's content with the filtered records, then restores the chosen
					// order.
					model.clear();
					model.addAll((ArrayList<FileEntry>) results.values);
					sortList();
					getCurrentActiveIndexes();
					notifyDataSetChanged();
					getListView().invalidateViews();
				}

				@Override
				protected FilterResults performFiltering(CharSequence charSequence) {
					String searchStr = "";
					int searchType = 0;

					// Each call parses its own text, so the search type and term always match the
					// text being filtered.
					if (charSequence != null) {
						String charSeqStr = charSequence.toString();
						searchType = getTypeSearch(charSeqStr);
						searchStr = getSearchStrByType(searchType, charSeqStr);
					}

					FilterResults filterResults = new FilterResults();
					final ArrayList<FileEntry> tmpList = new ArrayList<FileEntry>();

					// Filters while a search is active and there is either a term or an activity
					// filter; otherwise every record is listed, less disabled ones when those are
					// hidden.
					if (searchState != 0
							&& !(searchStr.length() < 1 && activityFilterIconStr.length() == 0)) {
						// perform filtering

						for (int i = 0; i < gDBRecords.size(); i++) {
							FileEntry val = gDBRecords.get(i);
							if (compareDBRecord(searchType, searchStr, val)) {
								if ((gShowDisabledDatabases != 0) || (val.isDisabled == 0)) {
									tmpList.add(val);
								}
							}
						}
						filterResults.count = tmpList.size();
						filterResults.values = tmpList;
						Log.e("VALUES", filterResults.values.toString());
					} else {
						if (gShowDisabledDatabases == 0) {
							for (int i = 0; i < gDBRecords.size(); i++) {
								FileEntry val = gDBRecords.get(i);
								if (val.isDisabled == 0) {
									tmpList.add(val);
								}
							}
							filterResults.count = tmpList.size();
							filterResults.values = tmpList;
						} else {
							// no active search: return all records
							if (gDBRecords.size() == model.size()) {
								// we already have a sorted list
								return null;
							}
							// The result is gDBRecords itself; publishResults copies it into
							// model.
							filterResults.count = gDBRecords.size();
							filterResults.values = gDBRecords;
						}
					}
					return filterResults;
				}

			};
			return myFilter;
		}
	}

	/**
	 * Row holder that finds each child view once and keeps it for reuse.
	 */
	class FileEntryWrapper {
		private View row = null;
		private TextView author = null;
		private TextView comment = null;
		private TextView categories = null;
		private TextView timeLabel = null;
		private TextView status = null;
		private TextView postTitle = null;
		private ImageView avatar = null;
		private CheckBox bulkCheck = null;
		private RelativeLayout bulkEditGroup = null;

		FileEntryWrapper(View row) {
			this.row = row;
		}

		/**
		 * Binds one model row. The summary shows in italics through Html.fromHtml, the title comes
		 * from generateTitle, and the row view's ID becomes its model position, which the context
		 * menu and showOrHideBulkCheckBoxes rely on.
		 */
		void populateFrom(final FileEntry t, final int position) {
			final int dbRecordID = t.index;
			String displayString = "";

			// Positions past the end of model get an empty row.
			if (position >= model.size()) {
				getBulkEditGroup().setVisibility(View.GONE);

				getTimeLabel().setVisibility(View.INVISIBLE);
				getComment().setVisibility(View.GONE);
				getStatus().setVisibility(View.GONE);
				getPostTitle().setVisibility(View.INVISIBLE);
				getAvatar().setVisibility(View.GONE);

				return;
			}

			getTimeLabel().setVisibility(View.VISIBLE);
			getPostTitle().setVisibility(View.VISIBLE);
			getAvatar().setVisibility(View.VISIBLE);

			displayString = t.comment;
			getTimeLabel().setText(Html.fromHtml("<i>" + displayString + "</i>"));

			getComment().setVisibility(View.GONE);
			getStatus().setVisibility(View.GONE);

			displayString = generateTitle(t, position);

			getPostTitle().setText(displayString);

			row.setId(position);

			if (!inModeration && !inShowOnMap) {
				getBulkEditGroup().setVisibility(View.GONE);
			} else {
				getBulkEditGroup().setVisibility(View.VISIBLE);
			}

			// In show-on-map mode the checkbox shows the map flag; otherwise it shows the record's
			// checkedFiles slot, where only "true" parses to checked.
			if (inShowOnMap) {
				getBulkCheck().setChecked(t.showOnMap);
			} else {
				getBulkCheck().setChecked(Boolean.parseBoolean(checkedFiles.get(dbRecordID)));
			}

			getBulkCheck().setTag(Integer.valueOf(position));
			// A tap writes the new state to the record's checkedFiles slot, updates the moderation
			// bar and, in show-on-map mode, also sets the map flag for this row.
			getBulkCheck().setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					boolean itemIsChecked = getBulkCheck().isChecked();

					if (dbRecordID < checkedFiles.size()) {
						checkedFiles.set(dbRecordID, String.valueOf(itemIsChecked));
						showOrHideModerateButtons();
						if (inShowOnMap) {
							showOnMap(position, model.get(position).dbID, itemIsChecked);
						}
					}
				}
			});

			try {
				// Activity icon with a placeholder when none matches, on a background of the
				// record's line colour; 0x000000 has zero alpha, so records without a colour get a
				// transparent background.
				int imageRes = Util.getActivityIconResID(t.activity);
				ImageView ivReview = getAvatar();

				if (imageRes == 0) {
					ivReview.setImageResource(R.drawable.placeholder);
				} else {
					ivReview.setImageResource(imageRes);
				}

				if (t.lineColor != 0) {
					ivReview.setBackgroundColor(t.lineColor);
				} else {
					ivReview.setBackgroundColor(0x000000);
				}

			} catch (Throwable e) {
				goBlooey(e);
			}
		}

		TextView getTimeLabel() {
			if (timeLabel == null) {
				timeLabel = (TextView) row.findViewById(R.id.timeLabel);
			}
			return timeLabel;
		}

		TextView getComment() {
			if (comment == null) {
				comment = (TextView) row.findViewById(R.id.comment);
			}
			return comment;
		}

		TextView getStatus() {
			if (status == null) {
				status = (TextView) row.findViewById(R.id.status);
			}
			// Sets the size on each call, 10 pixels times the global font factor.
			status.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 10f * Globals.gFontMulFactor);
			return status;
		}

		TextView getPostTitle() {
			if (postTitle == null) {
				postTitle = (TextView) row.findViewById(R.id.postTitle);
			}
			return postTitle;
		}

		ImageView getAvatar() {
			if (avatar == null) {
				avatar = (ImageView) row.findViewById(R.id.avatar);
			}
			return avatar;
		}

		CheckBox getBulkCheck() {
			if (bulkCheck == null) {
				bulkCheck = (CheckBox) row.findViewById(R.id.bulkCheck);
			}
			return bulkCheck;
		}

		RelativeLayout getBulkEditGroup() {
			if (bulkEditGroup == null) {
				bulkEditGroup = (RelativeLayout) row.findViewById(R.id.bulkEditGroup);
			}
			return bulkEditGroup;
		}
	}
}
