package com.galnevel.PathAwayPro;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ViewSwitcher;
import com.commonsware.cwac.thumbnail.ThumbnailAdapter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class ViewTracks extends PWListActivity {

	private static int 	COMMAND_SEARCHFILTER=0x032A;
	
	PathAwayDB pathAwayDB;
	
	private static final int[] IMAGE_IDS = { R.id.avatar };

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
	
	
	private static final int DBTYPEINDEX_MAP=0;
	private static final int DBTYPEINDEX_ROUTE=1;
	private static final int DBTYPEINDEX_TRACK=2;
	private static final int DBTYPEINDEX_POINTDB=3;	

	private static final int SORTBY_NONE=0;
	private static final int SORTBY_NAME=1;
	private static final int SORTBY_AREA=2;
	private static final int SORTBY_LOCATION=3;
	
	private static final boolean gFEATURE_SHOWALLENABLED=true;
	private static final String TAG = "TracksDialog";
	private final static int IMPORT_REQUEST_LOAD = 34;
	private final static int EXPORT_REQUEST_SAVE = 33;

	public int[] 	changedStatuses;
	
	private static int MODE_MANAGE=0;
	private static int MODE_SELECT=1;
	
    NativeLib nativeLib;

	String currentDownloadFile;
	private FileAdapter fileAdapter;
	private Vector<Integer> filteredList;
	private List<String> gDownloadedFilesList;
	String[] gImportRemoteFilesList;
	private String gLocDistUnits;
	private String gSelectedMapName;
	private String gSpeedUnits;
	private ViewSwitcher switcher;
	ListActivity thisactivity;

	private ThumbnailAdapter thumbs = null;
	private ArrayList<ViewTracks.FileEntry> model=null;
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
	private int numRecords = 0;
	boolean loadMore = false;
	int totalFiles = 0;
	String gDBType = "track";
	int gDBTypeID = 0;
	int gDBSubTypeID = 0;
	int alertsToLoad = 30;
	private int checkedFileTotal= 0;
	private Vector<String> checkedFiles;
	private boolean inModeration=false;
	private boolean inShowOnMap=false;
	private int TOPBAR_DATABASES=1;
	private int TOPBAR_SEARCH=2;
	int visBar = 0;
	private int lastTopVisItem= -1;
	private int lastVisItemCount= 0;
	private String searchText = null;
	private int searchState = 0;
	private int gFollowTrack = 0;
	private String gFollowTrackName = "";
	private String gActiveTrackName = "";
	private String gStorePointsName = "";
	private double gDistUnitsMultiplier = 1.0;
	private int gShowDisabledDatabases = 1;
	private final Handler mHandler = new Handler();
	private boolean mProcessingSummaryThread = false;
	private boolean fromNotification = false;
	private String deviceName = null;
	private boolean waitingForSearchEdit = false;
	private boolean interruptSearch = false;
	private int gMode = MODE_MANAGE;
    public boolean mDeleteTrapPointsToo = false;
    public boolean mDeleteTrapTracksToo = false;
    private boolean mLoadFilesDirect = true;
 	private boolean	mIsRegistered = false;
	String[] gRecentList = null;
	private int gOperatorMode = 3;
	String activityFilterIconStr = "";

	//*************************************************************************/
	// P R O G R E S S   D I A L O G   U P D A T E   T I M E R                */
	//*************************************************************************/    
	private Runnable mUpdateTimeTask = new Runnable() {
	    public void run() {
	    	long next = 0;
	    	if (PathAwayApp.progressDialog!=null) {
	    		int pct = nativeLib.getProgressPct();
		    	PathAwayApp.progressDialog.setProgress(pct);
		    	next = 500;
	    	}
	    	
	    
	    	// The 500 ms chain keeps reposting only while PathAwayApp.progressDialog exists; once
	    	// it is null the chain stops and must be posted again to resume.
	    	if (next!=0) {
	    		mHandler.postDelayed(this, next); //next==0 when we are done showing.
	    	}
	    		
	    }
	};

	boolean newDatabaseVisible = false;
	boolean progressState = true;

	/**
	 * thumbs must already be set when this runs, or the refresh throws.
	 */
	final Runnable mUpdateFileInfoResults = new Runnable() {
		public void run() {
			thumbs.notifyDataSetChanged();
		}
	};

	private int summaryPosition = 0;
	SummaryThread bgSummariesThread = null;
	boolean bgSummaryCompleted = false;

	// Sorts by name; crawfisher routes are compared on the part after the first '-'.
	// Equal names still return 1.
	Comparator<FileEntry> ALPHABETICAL_ORDER1 = new Comparator<FileEntry>() {
		public int compare(FileEntry e1, FileEntry e2) {
			int res;
			if (Globals.isCrawfisher() && gDBType.equals("route")) {
				// indexOf returns -1 when there is no '-', so the +1 compares the whole name;
				// "12-Lake" compares as "Lake".
				String name1 = e1.name.substring(e1.name.indexOf("-") + 1);
				String name2 = e2.name.substring(e2.name.indexOf("-") + 1);
				res = String.CASE_INSENSITIVE_ORDER.compare(name1, name2);
			} else {
				res = String.CASE_INSENSITIVE_ORDER.compare(e1.name, e2.name);
			}
			return (res != 0) ? res : 1;
		}
	};

	/**
	 * Ascending by the number areaNumberFromName takes from each name; equal numbers tie.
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
	 * Nearest first, ascending by proximityNM.
	 */
	Comparator<FileEntry> LOCATION_ORDER1 = new Comparator<FileEntry>() {
		public int compare(FileEntry e1, FileEntry e2) {
			if (e1.proximityNM > e2.proximityNM) return 1;
			if (e1.proximityNM < e2.proximityNM) return -1;
			return 0;
		}
	};

	/**
	 * Keeps the order the entries were loaded in, by index.
	 */
	Comparator<FileEntry> NO_ORDER1 = new Comparator<FileEntry>() {
		public int compare(FileEntry e1, FileEntry e2) {
			if (e1.index > e2.index) return 1;
			if (e1.index < e2.index) return -1;
			return 0;
		}
	};

	/**
	 * Holds one of the SORTBY_ values; 0 is SORTBY_NONE. It is saved under "dblistsortby" by
	 * saveSortPrefs.
	 */
	int gSortBy = 0;
	int gCurrentFollowIndex = -1;
	int gCurrentActiveIndex = -1;
	int progressErr = 0;
	int gImportCurrentIndex = 0;
	int gImportSuccessCount = 0;
	boolean gImportingAFile = false;
	boolean inSubActivity = false;
	private String gEditPointsName = null;
	private long gEditDBID = 0;

	// Waits until the database info is available, then opens the points dialog.
	private Runnable mViewPointsTask = new Runnable() {
		public void run() {
			// Polls once a second, with no cap on attempts, until getDBInfo returns non-null;
			// remove this task from mHandler to stop it.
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

		public void handleMessage(Message msg) {

			PathAwayApp app = (PathAwayApp)getApplicationContext();

					// Messages are told apart by arg1, not by what. For the download case, obj
					// must be an HttpGetFileInfo.
					if (msg.arg1==282) { // file download completed
						HttpGetFileInfo info = (HttpGetFileInfo)msg.obj;
						fileDownloaded(info);
					} else if (msg.arg1==257) { // upload accepted
						Globals.messageBoxOK(ViewTracks.this, "Upload", getResources().getString(R.string.completedstring));

					} else if (msg.arg1 == COMMAND_SEARCHFILTER) {
						// The search box is read only while searchState is 1. waitingForSearchEdit
						// is cleared either way so the next edit can schedule another filter pass.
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
			extras.getString("activateTab");
			fromNotification = extras.getBoolean("fromNotification", false);
			// The default keeps "track" when the extra is absent.
			gDBType = extras.getString("dbType", gDBType);
			gMode = extras.getInt("mode", MODE_MANAGE);
		}

		// Maps always open unsorted, and their saved sort preference is neither read nor applied.
		if (gDBType.equals("map")) {
			mLoadFilesDirect = false;
			gSortBy = 0;
		} else {
			// getInt throws if "dblistsortby" was stored with another type; gSortBy then keeps its
			// current value.
			try {
				gSortBy = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("dblistsortby", gSortBy);
			} catch (Exception e) {
			}
		}

		int typeID;
		// Every type other than "route" or "track", including unknown dbType extras, gets the
		// other type ID.
		if (!gDBType.equals("route") && !gDBType.equals("track")) {
			typeID = 1349471337;
		} else {
			typeID = 13360;
		}
		gDBTypeID = typeID;
		// Only the route/track type ID has a subtype: route is 1 and track is 0. Other types keep
		// the current gDBSubTypeID, which starts at 0.
		if (typeID == 13360) {
			gDBSubTypeID = gDBType.equals("route") ? 1 : 0;
		}
	}

	/**
	 * Writes gSortBy under the same key onCreate reads. commit writes synchronously before
	 * returning.
	 */
	void saveSortPrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("dblistsortby", gSortBy);
			editor.commit();
		}
	}
}
