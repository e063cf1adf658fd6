/*
 * Activity that lists the records of one point, route or track database, lets the user switch
 * databases from a spinner, and search, sort, multi-select and act on rows through popup and
 * context menus. It also works as a picker: launched with isSelectingPoint, it hands the chosen
 * record IDs back to its caller instead of editing them. loadRecords is the central step: it opens
 * the database through PathAwayDB, fills model and the parallel checkedAlerts vector, and binds a
 * fresh ThumbnailAdapter wrapping AlertAdapter. Edits, moves, adds and exports run in child
 * activities started with request codes, and onActivityResult applies their results through
 * NativeLib and then reloads. model and checkedAlerts must stay index-aligned, because checkbox
 * state, bulk delete, export and move read both by list position.
 */
package com.galnevel.PathAwayPro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.view.ContextThemeWrapper;

import com.commonsware.cwac.cache.SimpleWebImageCache;
import com.commonsware.cwac.thumbnail.ThumbnailAdapter;
import com.commonsware.cwac.thumbnail.ThumbnailBus;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * The database being shown is named by gDBType, gDBName and mDBID; every reload, edit and export
 * reads these three fields. selectedID and rowID track the single targeted row, while inModeration
 * with checkedAlerts tracks bulk selection.
 */
public class ViewPoints extends PWListActivity {
	/**
	 * Tag for log calls and for the exception logging in Globals.
	 */
	private final static String TAG = "PointsDialog";
	
	private ListView listView;
	NativeLib nativeLib; 
	PathAwayDB pathAwayDB;
	
	/**
	 * These constants are context menu item IDs and also request codes for startActivityForResult;
	 * onActivityResult switches on the same values to tell results apart.
	 */
	private static final int MENU_NAVIGATETOPOINT = 9;
	private static final int MENU_VIEW_DETAILS = 1;
	private static final int MENU_SHOWONMAP = 2;
	private static final int MENU_ADDTOROUTE = 3;
	private static final int MENU_EDIT = 4;
	private static final int MENU_DELETE = 6;
	private static final int MENU_EXPORT = 7;
	private static final int MENU_MOVE = 10;
	private static final int MENU_MOVE_UP = 11;
	private static final int MENU_MOVE_DOWN = 12;
	private static final int MENU_ADD_POINT = 13;
	private static final int MENU_ADD_DATABASE = 14;
	private final static int EXPORT_REQUEST_SAVE = 15;
	private final static int IMPORT_REQUEST_LOAD = 16;
	private static final int MENU_RESTORE = 17;
		
	/**
	 * View IDs that the ThumbnailAdapter treats as image slots in each row layout.
	 */
	private static final int[] IMAGE_IDS={R.id.avatar};
	/**
	 * Value of Message.arg1 that the handler treats as a search-filter request.
	 */
	private static int COMMAND_SEARCHFILTER = 0x32a;
	
	/**
	 * Sort modes kept in gSortBy and saved under "pointlistsortby"; loadRecords turns them into
	 * the database's own sort codes for point databases.
	 */
	private static final int SORTBY_NONE = 0;
	private static final int SORTBY_NAME = 1;
	private static final int SORTBY_LOCATION = 3;
	private static final int SORTBY_DATE = 4;
	private int gSortBy = SORTBY_NONE;
	
	/**
	 * Not referenced anywhere in this class.
	 */
	public Object []origAlerts;
	private ThumbnailAdapter thumbs=null;
	/**
	 * Rows currently shown. Position i in the list, in checkedAlerts and in model all refer to the
	 * same record; the adapter is backed by this list directly.
	 */
	private ArrayList<RecordEntry> model=null;
	/**
	 * The id and accountName extras are read in onCreate and not used afterwards.
	 */
	private String id = "";
	private String accountName = "";
	private String sUsername = "";
	private String sPassword = "";
	/**
	 * deleteRecords shows a success toast only while this stays empty; nothing in this class
	 * assigns it.
	 */
	private String moderateErrorMsg = "";
	public HashMap<String, HashMap<?, ?>> allAlerts = new HashMap<String, HashMap<?, ?>>();
	public ProgressDialog pd;
	public int ID_DIALOG_MODERATING = 1, ID_DIALOG_REPLYING = 2, ID_DIALOG_DELETING = 3;
	public boolean initializing = true;
	/**
	 * Record ID of the row last tapped or long-pressed; -1 means no single row is targeted, and
	 * the menus then act on the checked rows instead.
	 */
	public int selectedID=-1;
	/**
	 * List position of the targeted row. In picker mode it also marks which row gets the selected
	 * background.
	 */
	public int rowID = 0;
	private int numRecords = 0;
	/**
	 * Batch-loading fields; loadRecords resets numRecords but none of these drive what is shown.
	 */
	boolean loadMore = false;
	/**
	 * Number of real records loaded. It is 0 when only the empty placeholder row is shown, and
	 * click and menu handlers use it to ignore that row.
	 */
	int itemCount;
	int totalAlerts = 0;
	/**
	 * Type string of the open database, such as "pointdb" or "route"; it picks sort codes, menu
	 * entries and the spinner's extra entry.
	 */
	private String gDBType = "pointdb";
	private String gDBName;
	/**
	 * Database ID of the open database; spinner selection and all reopen calls use it together
	 * with gDBName.
	 */
	private long mDBID = 0;
	/**
	 * List position to scroll back to after a reload; -1 means keep the default scroll.
	 */
	private int lastTopVisItem = -1;
	private String gPointType = "point";
	private String searchText = null;
	private int searchState = 0;	// 0 = no search active, 1 = search active
	int sBlogId;
	/**
	 * Picker-mode state. The selectingPointForDB fields name the database that will receive the
	 * picked points; setDatabasesSpinner leaves it out so the user cannot pick from it.
	 */
	private boolean isSelectingPoint = false;
	private String selectingPointForDB = "";
	private String selectingPointForDBType = "";
	private long selectingPointForDBID = 0;
	private boolean hasNewDatabaseOption = true;
	/**
	 * When true in picker mode, checkboxes are shown from the start and several records can be
	 * returned at once through Globals.gTempRecordIDList.
	 */
	private boolean gAllowMultiple = false;
	boolean fromNotification = false;
	int alertsToLoad = 30;
	private int checkedAlertTotal = 0;
	/**
	 * True while row checkboxes are shown (bulk mode); populateFrom reads it so rows that scroll
	 * into view match.
	 */
	private boolean inModeration = false;
    public int[] changedStatuses;
    /**
     * Each entry is "true" or "false"; loadRecords rebuilds it on every load, so any reload drops
     * the current selection.
     */
    private Vector<String> checkedAlerts; //stores array of posts currently selected
    /**
     * Set after any change to the data and returned to the caller as "modified" by onBackPressed
     * and the map and navigate results.
     */
    private boolean gDBModified = false;
    private ViewSwitcher switcher;
    /**
     * Values for visBar, which records which top bar is showing; 0 means the databases bar.
     */
    private int TOPBAR_DATABASES = 1;
    private int TOPBAR_SEARCH = 2;
    int visBar = 0;
	/**
	 * When true, the database list comes from a PathAwayDB cursor and databases are matched by ID;
	 * when false, nativeLib lookups by index and name are used.
	 */
	boolean mLoadFilesDirect = true;
	private int checkedFileTotal = 0;
	/**
	 * Record IDs of the checked rows, filled by getCheckedRecordIDList and passed to bulk move,
	 * export and picker results.
	 */
	private int[] recordIDList;
	private String deviceName = "";
	/**
	 * Flips on each selection of the spinner's "new database" entry, so only every other such
	 * selection opens the create flow.
	 */
	boolean ignoreNextClick = false;
	/**
	 * Guards createNewDB against a second start; it is cleared in the MENU_ADD_DATABASE branch of
	 * onActivityResult.
	 */
	boolean inCreateNewDB = false;
	/**
	 * Source database last picked in the add-from picker; addPointDialog offers it first next
	 * time.
	 */
	private String gLastSelectPointName = null;
	private long gLastSelectDBID = 0;

	/**
	 * Database IDs and names in the same order as the spinner entries, without the trailing "new"
	 * entry. They are filled only in direct-load mode.
	 */
	List<Long> gDBIDList = new ArrayList<Long>(); 
	ArrayList<CharSequence> gDBNameList = new ArrayList<CharSequence>();
	
	/**
	 * Orders rows by ascending proximityNM; sortList fills proximityNM just before using it.
	 */
	Comparator<RecordEntry> LOCATION_ORDER1 = new Comparator<RecordEntry>() {
		@Override
		public int compare(RecordEntry arg0, RecordEntry arg1) {
			return arg0.proximityNM > arg1.proximityNM ? 1 : (arg0.proximityNM < arg1.proximityNM ? -1 : 0);
		}
	};
	/**
	 * Compares names ignoring case; equal names return 1 rather than 0.
	 */
	Comparator<RecordEntry> ALPHABETICAL_ORDER1 = new Comparator<RecordEntry>() {
	    public int compare(RecordEntry arg0, RecordEntry arg1) {
	        int res = String.CASE_INSENSITIVE_ORDER.compare(arg0.name, arg1.name);
	        if (res == 0) {
	            res = 1;
	        }
	        return res;
	    }
	};
	/**
	 * Orders rows by the position they had when loaded from the database.
	 */
	Comparator<RecordEntry> NO_ORDER1 = new Comparator<RecordEntry>() {
		@Override
		public int compare(RecordEntry arg0, RecordEntry arg1) {
			return arg0.index > arg1.index ? 1 : (arg0.index < arg1.index ? -1 : 0);
		}
	};

	/**
	 * Receives messages on the UI thread; this handler is passed to Globals.doExportDataFile. arg1
	 * 257 shows a completed message box, and the search-filter value copies the search field into
	 * searchText only while a search is active.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			PathAwayApp appState = (PathAwayApp) getApplicationContext();
			if (msg.arg1 == 282) {
				HttpGetFileInfo info = (HttpGetFileInfo) msg.obj;
			} else if (msg.arg1 == 257) {
				Globals.messageBoxOK(ViewPoints.this, "Upload", getResources().getString(R.string.completedstring));
			} else if (msg.arg1 == COMMAND_SEARCHFILTER && searchState == 1) {
				EditText et = (EditText) findViewById(R.id.search);
				searchText = et.getText().toString();
			}
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.viewpointslist);
		
		deviceName = Globals.getDeviceName();
		
		// Every extra is optional. With no extras, the fields keep their initial values and
		// gDBName stays null.
		Bundle extras=getIntent().getExtras();
		if (extras != null) {
			isSelectingPoint = extras.getBoolean("isSelectingPoint", false);
			// The receiving database is read only in picker mode; setDatabasesSpinner uses it to
			// leave that database out of the spinner.
			if (isSelectingPoint) {
				selectingPointForDB = extras.getString("RouteDBName", selectingPointForDB);
				selectingPointForDBType = extras.getString("RouteDBType", selectingPointForDBType);
				selectingPointForDBID = extras.getLong("RouteDBID", selectingPointForDBID);
				gAllowMultiple = extras.getBoolean("allowMultiple", false);
			}			
			id = extras.getString("id");
			mDBID = extras.getLong("dbID", 0);
			accountName = extras.getString("accountName");
			extras.getString("activateTab");
			// A progress dialog is created here but not shown.
			pd = new ProgressDialog(this);
			fromNotification = extras.getBoolean("fromNotification", false);
			
			gDBType = extras.getString("dbType");
			gDBName = extras.getString("dbName");
			gPointType = extras.getString("pointType", gPointType);
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Views and listeners are wired here instead of in onCreate, so the intent fields parsed
		// in onCreate are already set.
		super.onPostCreate(savedInstanceState);

		PathAwayApp appState = (PathAwayApp) getApplicationContext(); 
		nativeLib = Globals.getNativeLib();
		// Registers this activity with the native library before any nativeLib calls below.
		nativeLib.setActiveActivity(this);

        pathAwayDB = getPathAwayDB();

        // Restores the saved sort mode. Any failure is ignored and the SORTBY_NONE default is
        // kept.
        try {
	     	SharedPreferences p=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        gSortBy = p.getInt("pointlistsortby", gSortBy);
        } catch (Exception e) {}
        
        listView = (ListView) findViewById(android.R.id.list);
        listView.setFastScrollEnabled(true);
        // In picker mode, rows are highlighted by hand and item focus is disabled so taps reach
        // the list.
        if (isSelectingPoint) {
	        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	        listView.setItemsCanFocus(false);
        }
        
        LinearLayout ll = (LinearLayout) findViewById(R.id.section_buttons);
        if (isSelectingPoint) {
            ll.setVisibility(View.VISIBLE);
            
            Button b = (Button) findViewById(R.id.ok);
            // When points go into another point database, Move (action 0) and Copy (action 1)
            // replace OK. For any other target, OK always returns action 1. The action reaches
            // nativeLib.addPointFromDatabase through the caller's MENU_ADD_POINT result.
            if (selectingPointForDBType.equals("pointdb")) {
                b.setVisibility(View.GONE);
                
                b = (Button) findViewById(R.id.move);
                b.setVisibility(View.VISIBLE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveSelection(0);
                    }
                });
                b = (Button) findViewById(R.id.copy);
                b.setVisibility(View.VISIBLE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveSelection(1);
                    }
                });
            } else {
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveSelection(1);
                    }
                });
            }

          b = (Button) findViewById(R.id.cancel);
          b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Return the new selection
              Bundle e = new Bundle();
              // Cancel still returns RESULT_OK; the caller checks returnStatus "CANCELLED" to tell
              // the two apart.
              e.putString("returnStatus", "CANCELLED");
              Intent i = new Intent();
              i.putExtras(e);
              setResult(RESULT_OK, i);
              Util.closeKeyboard(ViewPoints.this);
              finish();
            }
          });
          // Multi-select pickers start with checkboxes showing.
          if (gAllowMultiple) {
        	  inModeration = true;
        	  showOrHideBulkCheckBoxes();
          }
        } else {
        	ll.setVisibility(View.GONE);
        }

	    //
	    // The Load More button and progress spinner are both "inlined" into the layout
	    // for the footer. Here we are loading them up and preparing the view switcher.
	    //
	    switcher = new ViewSwitcher(this);
	    
	    // The footer button only flips the switcher to its progress view.
	    Button button = (Button) View.inflate(this, R.layout.list_footer_btn, null);
	    button.setText("load_more");
	    button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Flip to the progress spinner
				switcher.showNext();
			}
		});
	    
	    View progress = View.inflate(this, R.layout.list_footer_progress, null);
	    
	    switcher.addView(button);
	    switcher.addView(progress);
	    
	    int title;
	    if (isSelectingPoint) {
	    	title = R.string.miscaddpoint;
	    } else {
	    	title = R.string.poilistform;
	    }
	    setTitle(getResources().getString(title));

		// loadRecords returns false only when the database cannot be opened; the screen closes
		// instead of showing an empty list.
		if (!loadRecords(false, false)) {
			// Something is wrong, bail for now
			Util.closeKeyboard(ViewPoints.this);
			finish();
		}
		
		// The database bar starts visible and the search bar hidden, matching visBar 0.
		LinearLayout LL = (LinearLayout) findViewById(R.id.databasesBar);
		visBar = 0;
		LL.setVisibility(View.VISIBLE);
		LL = (LinearLayout) findViewById(R.id.searchBar);
		LL.setVisibility(View.GONE);
		
		// Select the database
		setDatabasesSpinner();
		Spinner d = (Spinner) findViewById(R.id.databasesID);
		// When Globals.isCrawfisher() is true, point databases show a fixed title instead of the
		// spinner, so the user cannot switch databases.
		if (Globals.isCrawfisher() && gDBType.equals("pointdb")) {
			d.setVisibility(View.GONE);
			TextView tt = (TextView) findViewById(R.id.title);
			tt.setVisibility(View.VISIBLE);
			tt.setText(R.string.pointsstring);
		} else {
			d.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
					Spinner s = (Spinner) parent;
					// The last spinner entry is the "new database" item when hasNewDatabaseOption
					// is set. Its index is past the end of gDBIDList, so it must be handled before
					// the list lookup below.
					if (hasNewDatabaseOption && (position == s.getCount()-1)) {
						if (ignoreNextClick == false) {
							createNewDB();
							ignoreNextClick = true;
						} else {
							ignoreNextClick = false;
						}
					} else {
						if (mLoadFilesDirect) {
							// Reloads only when the chosen database differs from the open one.
							// This skips selections such as the spinner's first one after
							// setSelection, which would otherwise reload the same records again.
							if (gDBIDList.get(position) != mDBID) {
								mDBID = gDBIDList.get(position);
								gDBName = (String) gDBNameList.get(position);
								loadRecords(false, false);
							}
						} else {
							// In name mode the spinner position is used directly as the native
							// database index, and databases are compared by name.
							String str = nativeLib.getDataInfoString(gDBType, null, position, 0, "name", 0);
							if (!str.equals(gDBName)) {
								gDBName = str; 
								loadRecords(false, false);
							}
						}
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
        
        Button bulkEditButton = (Button) findViewById(R.id.bulkEdit);
        if (isSelectingPoint){
            bulkEditButton.setVisibility(View.GONE);
        }else{
	        bulkEditButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Bulk mode is not entered while only the empty placeholder row is shown.
	            	if (itemCount > 0) {
		                //invert current state of inEditMode
		                inModeration = !inModeration;
		                showOrHideBulkCheckBoxes();
		                // The moderation bar is only updated here when the checked count crosses
		                // zero.
		                if (!isSelectingPoint) showOrHideModerateButtons();
	            	}
	            }
	        });
        }
        
        Button newPointButton = (Button) findViewById(R.id.newPoint);
        if (isSelectingPoint) {
            newPointButton.setVisibility(View.GONE);
        } else {
        	newPointButton.setVisibility(View.VISIBLE);
	        newPointButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// selectedID -1 together with isNew true makes editPoint start a new record.
	            	selectedID = -1;
	                editPoint(true, gDBType, gDBName, mDBID, selectedID, null);
	            }
	        });
        }

        Button b = (Button) findViewById(R.id.newtrap);
        if (Globals.isCrawfisher() && !isSelectingPoint && !gDBType.equals("track")) {
        	b.setVisibility(View.VISIBLE);
	        b.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	selectedID = -1;
	            	// On a route, a new trap is created in the "My Points" point database with ID
	            	// 0, not in the route itself.
	            	if (gDBType.equals("route")) {
	            		editPoint(true, "pointdb", "My Points", 0, selectedID, "Trap");
	            	} else {
	            		editPoint(true, gDBType, gDBName, mDBID, selectedID, "Trap");
	            	}
	            }
	        });
        } else {
        	b.setVisibility(View.GONE);
        }
        
        ImageButton ibutton = (ImageButton) findViewById(R.id.addButton);
        if (Globals.isCrawfisher() && gDBType.equals("pointdb")) {
        	ibutton.setVisibility(View.GONE);
        } else if (isSelectingPoint) {
        	ibutton.setVisibility(View.GONE);
        } else {
        	ibutton.setVisibility(View.VISIBLE);
        	ibutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	addPointDialog();
                }
            });
        }
        
        ImageButton deleteButton = (ImageButton) findViewById(R.id.deleteComment);
        deleteButton.setOnClickListener(new ImageButton.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// -1 makes confirmDelete remove every checked row instead of one record.
        		confirmDelete(-1);
            }
        });

        ibutton = (ImageButton) findViewById(R.id.exportButton);
        ibutton.setOnClickListener(new ImageButton.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Count -1 makes exportPointDialog work out the count and record from the
        		// checkboxes.
        		exportPointDialog(0, null, -1, -1);
            }
        });

        ibutton = (ImageButton) findViewById(R.id.searchButton);
        ibutton.setOnClickListener(new ImageButton.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		toggleSearchBar();
            }
        });
        
        ibutton = (ImageButton) findViewById(R.id.searchIcon);
        ibutton.setOnClickListener(new ImageButton.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		{
	                // Hides the soft keyboard only when a focused view with a window token exists.
	                View view1 = getCurrentFocus();
	                if (view1 != null) {
	                    IBinder tok = view1.getWindowToken();
	                    if (tok != null) {
	                    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		                    InputMethodManager imm = (InputMethodManager) ViewPoints.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		                    imm.hideSoftInputFromWindow(tok, InputMethodManager.HIDE_NOT_ALWAYS);
	                    }
	                }
        		}
        		
        		EditText et = (EditText) findViewById(R.id.search);		        	
        		searchText = et.getText().toString();
        		doSearch();
        	}
        });
        
        EditText et = (EditText) findViewById(R.id.search);
        // Each edit reruns the search, and each search is a full loadRecords against the database.
        et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void afterTextChanged(Editable s) {
        		searchText = s.toString();
            	doSearch();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
        });
        
        ImageButton btn = (ImageButton) findViewById(R.id.menu);
        btn.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
		        // The popup menu is built again on every tap, so item visibility reflects the
		        // current selection and sort mode.
		        ContextThemeWrapper ctw = new ContextThemeWrapper(
		        		getBaseContext(), 
		        		R.style.PopupMenu);
	        	
	        	PopupMenu popupMenu = new PopupMenu(ctw, v);
	        	Menu menu = popupMenu.getMenu();
	        	MenuInflater inflater = popupMenu.getMenuInflater();
	        	
	        	inflater.inflate(R.menu.pointsmenu, menu);
	        	
	        	// Sort options apply only to point types; other types are always loaded in
	        	// database sort 2.
	        	if (!gDBType.startsWith("point")) {
		        	menu.findItem(R.id.sortbynone).setVisible(false);			        	
		        	menu.findItem(R.id.sortbyname).setVisible(false);			        	
		        	menu.findItem(R.id.sortbydate).setVisible(false);			        	
		        	menu.findItem(R.id.sortbyproximity).setVisible(false);			        	
	        	}
	        	if (Globals.isCrawfisher()) {
	        		menu.findItem(R.id.addmovefromother).setVisible(false);
	        		menu.findItem(R.id.movetoother).setVisible(false);
	        		if (gDBType.equals("route")) {
		        		menu.findItem(R.id.newDatabase).setVisible(true);
	        		} else {
		        		menu.findItem(R.id.newDatabase).setVisible(false);
	        		}
	        	} else {
		        	if (gDBType.equals("route") || gDBType.equals("pointdb")) {
		        		menu.findItem(R.id.newDatabase).setVisible(true);
		        	} else {
		        		menu.findItem(R.id.newDatabase).setVisible(false);
		        	}
	        	}
	        	
	    		// Record operations are offered only when something is targeted: at least one
	    		// checked row in bulk mode, or a single selectedID otherwise. They are never
	    		// offered in picker mode.
	    		boolean showMenu = true; 
	    		checkedFileTotal = getCheckedFileTotal();
	    		if (isSelectingPoint) {
	    			showMenu = false; 
	    		}        	
	        	if (inModeration) {
	        		if (checkedFileTotal <= 0) {
	        			showMenu = false;
	        		}
	        	} else {
	        		if (selectedID == -1) {
	        			showMenu = false;
	        		}
	        	}
        		if (isSelectingPoint) {
        			// Remove non Point File Operation options
		        	menu.findItem(R.id.newpoint).setVisible(false);
		        	menu.findItem(R.id.newDatabase).setVisible(false);
		        	menu.findItem(R.id.addmovefromother).setVisible(false);
        		}
	        	if (!showMenu) {
		        	menu.findItem(R.id.share).setVisible(false);			        	
		        	menu.findItem(R.id.export).setVisible(false);			        	
		        	menu.findItem(R.id.delete).setVisible(false);			        	
		        	menu.findItem(R.id.uploadcloud).setVisible(false);
		        	menu.findItem(R.id.downloadcloud).setVisible(false);
		        	menu.findItem(R.id.movetoother).setVisible(false);
	        	} else {
		        	if (!Globals.featurePWCloud) {
			        	menu.findItem(R.id.uploadcloud).setVisible(false);
			        	menu.findItem(R.id.downloadcloud).setVisible(false);
		        	}
	        	}

	        	// Clears every sort check so exactly one ends up checked by the switch below;
	        	// unknown modes fall to "none".
	        	menu.findItem(R.id.sortbyname).setChecked(false);			        	
	        	menu.findItem(R.id.sortbydate).setChecked(false);			        	
	        	menu.findItem(R.id.sortbyproximity).setChecked(false);			        	
	        	menu.findItem(R.id.sortbynone).setChecked(false);			        	
	        	switch (gSortBy) {
		        	case SORTBY_NAME:
		        		menu.findItem(R.id.sortbyname).setChecked(true);			        	
		        		break;
		        	case SORTBY_DATE:
		        		menu.findItem(R.id.sortbydate).setChecked(true);			        	
		        		break;
		        	case SORTBY_LOCATION:
		        		menu.findItem(R.id.sortbyproximity).setChecked(true);			        	
		        		break;
		        	default:
		        		menu.findItem(R.id.sortbynone).setChecked(true);			        	
		        		break;
	        	}
			    	
	        	popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	        	
			    @Override
			    public boolean onMenuItemClick(MenuItem item) {
			    	switch (item.getItemId()) {
			    		case R.id.search:
			    			toggleSearchBar();
			    			break;
						// Name, date and none sorting are done by the database query, so they need
						// a reload. Proximity is sorted in memory by sortByLocation.
						case R.id.sortbyname:
				            gSortBy = SORTBY_NAME;
				            saveSortPrefs();
							loadRecords(false, false);
				    		refreshList();
							break;
						case R.id.sortbydate:
				            gSortBy = SORTBY_DATE;
				            saveSortPrefs();
							loadRecords(false, false);
				    		refreshList();
							break;
						case R.id.sortbyproximity:
							sortByLocation();
							break;
						case R.id.sortbynone:
				            gSortBy = SORTBY_NONE;
				            saveSortPrefs();
							loadRecords(false, false);
				    		refreshList();
							break;
						case R.id.newpoint:
			                selectedID = -1;
			                editPoint(true, gDBType, gDBName, mDBID, selectedID, null);
							break;
			    		case R.id.addmovefromother:
			    			addPointDialog();
			    			break;			        		
		        		case R.id.newDatabase:
			    			if (gDBType.equals("route") || gDBType.equals("pointdb")) {
			    				createNewDB();
			    			}
		        			break;			        		
		        		case R.id.selectall:
		        			selectAll();
		        			break;
		        		case R.id.selectnone:
		        			selectNone();
		        			break;
		        		case R.id.uploadcloud:
		                	selectedID = -1;
		                	exportPointDialog(1, null, -1, -1);
		                	break;
		        		case R.id.downloadcloud:
		        	        Intent intent = new Intent(getBaseContext(), RemoteFileSelector.class);
			                // Starts the remote browser at "/<deviceName>/<dbType>" when a device
			                // name is known, otherwise at the root.
			                intent.putExtra("START_PATH", deviceName != null && deviceName.length() > 0 ? "/" + deviceName + "/" + gDBType : "");
			                intent.putExtra("START_FILE", "");
			                String []ext = {""};
			                intent.putExtra("FOLDER_LIST", ext);
			                intent.putExtra("FOLDER_MAXCOUNT", 1);
			                intent.putExtra("SELECTION_MODE", 1);
			                intent.putExtra("MULTI_SELECT", false);
			                intent.putExtra("MUST_BE_WRITABLE", true);
			        	    startActivityForResult(intent, MENU_RESTORE);
		        			break;
			    		case R.id.export:
		                	// In bulk mode the single target is cleared so the operation acts on
		                	// the checked rows.
		                	if (inModeration) selectedID = -1;
		                	// -1 tells exportPointDialog to count the checked rows; 1 exports only
		                	// selectedID.
		                	exportPointDialog(0, null, selectedID == -1 ? -1 : 1, selectedID);
		                	break; 
			    		case R.id.delete:
		                	if (inModeration) selectedID = -1;
		                    ListView lv = getListView();
		                    // Remembers the scroll position so the reload after deleting returns
		                    // near the same place.
		                    lastTopVisItem = lv.getFirstVisiblePosition();
		                	confirmDelete(selectedID);
		                	break; 
			    		case R.id.movetoother:
		                	if (inModeration) selectedID = -1;
		                	moveToOtherDatabase();
		        			break;
			    		case R.id.share:
		                	if (inModeration) selectedID = -1;
		                	exportPointDialog(0, "share", selectedID == -1 ? -1 : 1, selectedID);
		        			break;
			    		
			    	}
			        return true;
			    }
			});

			popupMenu.show();
        	}}
            );
    }

	/**
	 * Closing the search bar also clears the search, and clearSearch reloads only if a search was
	 * active. Opening it reruns the search only when the field already holds text.
	 */
	void toggleSearchBar() {
		if (visBar == TOPBAR_SEARCH) {
			showSearchBar(false);
			visBar = 0;
			clearSearch();
		} else {
			showSearchBar(true);
			visBar = TOPBAR_SEARCH;
			EditText et = (EditText) findViewById(R.id.search);		        	
			searchText = et.getText().toString();
			if (searchText.length() > 0) {
				doSearch();
			}
		}
	}
	
	/**
	 * Creates the database in native code first, then opens EditDBInfo to name it. If that edit is
	 * abandoned, onActivityResult deletes the new database again.
	 */
	private void createNewDB() {
		if (inCreateNewDB) {
			return;
		}
		// Stays true until the MENU_ADD_DATABASE result is handled, so repeated spinner or menu
		// taps do not create more databases.
		inCreateNewDB = true; 
		int DBID = nativeLib.createNewDatabase(gDBType);
		if (DBID >= 0) {
			String name = nativeLib.getDataInfoString(gDBType, null, DBID, 0, "name", 0);
			String iconStr = nativeLib.getDataInfoString(gDBType, null, DBID, 0, "activity", 0);
			// The native layer returns the database ID as a string; a null or unparsable value
			// leaves dbID at 0.
			String sDBID = nativeLib.getDataInfoString(gDBType, null, DBID, 0, "dbID", 0);
			long dbID = 0;
			if (sDBID != null) {
				try {
					dbID = Long.parseLong(sDBID);
				} catch (Exception e) {
				}
			}
			
    		Bundle bundle = new Bundle();
            bundle.putBoolean("isNew", false);	// New Database
            bundle.putInt("ID", DBID);	// database index
            bundle.putLong("dbID", dbID);	// dbID
            bundle.putString("name", name);	// Name
            bundle.putString("notes", "");	// Notes - ""
            bundle.putString("iconStr", iconStr);	// activity pulldown)
            bundle.putString("dbType", gDBType);	// dbType
            bundle.putBoolean("showAddPoints", false);	// showAddPoints - n/a
            // Only point databases get storeNewPoints; showOnMap defaults to true for point
            // databases and false otherwise.
            if (gDBType.equals("pointdb")) {
            	bundle.putBoolean("storeNewPoints", false);	// storeNewPoints - housekeeping
            	bundle.putBoolean("showOnMap", true);	// showOnMap - housekeeping
            } else {
             	bundle.putBoolean("showOnMap", false);	// showOnMap - housekeeping
            }
            
    		Intent i = new Intent(getBaseContext(), EditDBInfo.class);
    		i.putExtras(bundle);
        	startActivityForResult(i, MENU_ADD_DATABASE);	
		}
	}
	
	/**
	 * Opens this same activity as a multi-select picker over a source point database; the picked
	 * records come back as MENU_ADD_POINT. The source is the database picked last time, otherwise
	 * the native "store points" database. If that is the current point database, the first other
	 * entry in gDBIDList is used. For example, viewing ID 5 with gDBIDList [5, 8, 9] picks index
	 * 1, ID 8.
	 */
	private void addPointDialog() {
	    String dbName = gLastSelectPointName;
	    long dbID = 0;
	    if (dbName != null) {
	    	dbID = gLastSelectDBID;
	    } else {
	    	dbName = nativeLib.getStorePointsName();
	    	dbID = nativeLib.getStorePointsDBID();
	    }
	    if (gDBType.equals("pointdb") && dbName.equals(gDBName)) {
	    	// Are we adding from ourselves, select a different database
	    	int i = getFirstPointIndex(mDBID);
	    	if (i < 0) {
	    		errorMessage("No other point database to Add From.");
	    		return;
	    	}
	    	dbName = (String) gDBNameList.get(i);
	    	dbID = gDBIDList.get(i);
	    }
        Bundle e = new Bundle();
        e.putBoolean("isSelectingPoint", true);
        e.putBoolean("allowMultiple", true);
        // The RouteDB* extras name the current database as the receiver, so the picker leaves it
        // out of its spinner and chooses Move/Copy or OK buttons by its type.
        e.putString("RouteDBName", gDBName);
        e.putString("RouteDBType", gDBType);
        e.putLong("RouteDBID", mDBID);
        e.putString("accountName", "");
        e.putString("id", "");
        e.putLong("dbID", dbID);
        e.putString("activateTab", "");
        e.putString("dbType", "pointdb");
        e.putString("dbName", dbName);
        e.putString("pointType", "point");
        Intent i = new Intent(getBaseContext(), ViewPoints.class);
        i.putExtras(e);
        startActivityForResult(i, MENU_ADD_POINT);

	}
	
	/**
	 * Linear search of model by record ID; returns -1 when the ID is not loaded.
	 */
	int getIndexFromRecordID(int id) {
		int i;
		
		for (i = 0; i < model.size(); i++) {
			if (model.get(i).recordID == id) {
				return i;
			}
		}
		
		return -1;
	}

	/**
	 * Ends picker mode by returning the selection; action 0 means move and 1 means copy. In
	 * multi-select mode the checked rows take priority: their IDs go into
	 * Globals.gTempRecordIDList and recordID is sent as -1. With nothing checked, the single
	 * tapped row is used. Returns false, and stays open, when nothing at all is selected.
	 */
	boolean saveSelection(int action) {
		int id;
		
		id = selectedID;
		Bundle b = new Bundle();
		
		if (gAllowMultiple) {
			int cnt = getCheckedRecordIDList();
			if (cnt <= 0) {
				if (id != -1) {
					Globals.gTempRecordIDList = null;
				} else {
					noPointsSelectedAlert();
					return false;
				}
			} else {
				Globals.gTempRecordIDList = recordIDList;
				id = -1;
			}
		} else {
			if (id == -1) {
				noPointsSelectedAlert();
				return false;
			} else {
				Globals.gTempRecordIDList = null;
			}
		}
		b.putString("returnStatus", "OK");
		b.putString("DBName", gDBName);
		b.putString("DBType", gDBType);
		b.putLong("dbID", mDBID);
		b.putInt("recordID", id);
		b.putInt("action", action);
		// Position and coordinates are added only for a single-record result; the caller reads the
		// ID list for multi-record results.
		if (id != -1) {
			rowID = getIndexFromRecordID(id);
			b.putInt("index", rowID);
			b.putDouble("latitude", model.get(rowID).latitude);
			b.putDouble("longitude", model.get(rowID).longitude);
		}
	    Intent i = new Intent();
	    i.putExtras(b);
	    setResult(RESULT_OK, i);
        Util.closeKeyboard(this);
	    finish();
	    return true;
	}
	
	/**
	 * searchState 1 makes loadRecords pass searchText as the query filter.
	 */
	void doSearch() {
  		searchState = 1;
    	loadRecords(false, false);
	}

	void clearSearch() {
		if (searchState == 1) {
			searchState = 0;
	    	loadRecords(false, false);
		}
	}

	/**
	 * Rebuilds the database spinner and its parallel ID and name lists, then selects the open
	 * database. In direct mode, the rows come from a cursor over every database of this type,
	 * using the subtype for user track types. Labels use the "desc" column, or the name without
	 * its path when the column is empty or missing. A trailing "new" entry is added for routes and
	 * point databases.
	 */
	private void setDatabasesSpinner() {
		ArrayList<CharSequence> list = new ArrayList<CharSequence>();
		list.clear();
		gDBIDList.clear();
		gDBNameList.clear();
		
		int index, NUM, selPos;
    	int i;
    	Cursor dbCursor = null;
		String name;
		String desc = null;
    	String activity;
    	int type = Globals.getTypeIDFromStr(gDBType);
    	int subType = 0;
    	if (type == PathAwayDB.UserTrackDBType) {
    		subType = Globals.getSubTypeIDFromStr(gDBType);
    	}
		if (mLoadFilesDirect) {
    		dbCursor = pathAwayDB.getAllDatabases(getApplicationContext(), type, subType);
			NUM = 0;
			if (dbCursor != null) {
		    	try {
		    		NUM = dbCursor.getCount();
		    	} catch (Exception e) {
		    		Globals.LogException(TAG, "Error getting Database count: ", e);
		    	}
		    	// An empty cursor, or one that cannot move to its first row, gives zero entries.
		    	if (!dbCursor.moveToFirst()) {
		    		NUM = 0;
		    	}
			}
		} else {
			NUM = nativeLib.getDataInfoCount(gDBType);
		}
    	selPos = index = 0;
    	for (i = 0; i < NUM; i++) {
    		if (mLoadFilesDirect) {
        		name = dbCursor.getString(dbCursor.getColumnIndex("name"));
        		long dbID;
        		dbID = dbCursor.getLong(dbCursor.getColumnIndex("id"));
        		// Skipped rows do not advance index, so selPos stays aligned with the spinner
        		// positions and with gDBIDList.
        		if (isSelectingPoint && (selectingPointForDB.equals(name) || selectingPointForDBID == dbID)) {
        			// Do nothing
        		} else {
            		gDBIDList.add(dbID);
            		gDBNameList.add(name);
            		desc = null;
            		// The desc and activity columns are read inside a try, so a missing column
            		// only leaves desc null and falls back to the name.
            		try {
            			if (!Globals.isCrawfisher()) {
                			desc = dbCursor.getString(dbCursor.getColumnIndex("desc"));
                			activity = dbCursor.getString(dbCursor.getColumnIndex("activity"));
            			}
            		} catch (Exception e) {
            		}
            		if (desc == null || desc.length() <= 0) {
            			desc = Globals.stripPathFromName(name);
            		}
            		if (dbID == mDBID) {
            			selPos = index;
            		}
                	list.add(desc);
                	index++;
        		}
    		} else {
        		name = nativeLib.getDataInfoString(gDBType, null, i, 0, "name", 0);
        		activity = nativeLib.getDataInfoString(gDBType, null, i, 0, "activity", 0);
    			// In name mode the native index and the spinner position are the same, so i is
    			// used directly as the selection.
    			if (name.equals(gDBName)) {
        			selPos = i;
    			}
            	list.add(Globals.stripPathFromName(name));
    		}
    		if (mLoadFilesDirect) {
    			dbCursor.moveToNext();
    		}
    	}
		// Closes the cursor and the SQL database once every row has been read.
		if (mLoadFilesDirect) {
			dbCursor.close();
			pathAwayDB.closeSQLDatabase();
		}
		if (gDBType.equals("route")) {
	    	list.add(getResources().getString(R.string.pw42newroutestring));
		} else if (gDBType.equals("pointdb")) {
	    	list.add(getResources().getString(R.string.pointeditnewdatabase));
		} else {
			// Other types have no creation entry; the spinner listener reads this flag to know
			// whether the last position is special.
			hasNewDatabaseOption = false;
		}
    	
		Spinner ad = (Spinner) findViewById(R.id.databasesID);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ad.setAdapter(adapter);
		// setSelection also triggers the spinner listener, which reloads only if the selected
		// database differs from the open one.
		ad.setSelection(selPos);
	}

	/**
	 * Returns the first spinner entry whose database ID differs from selfDBID, or -1 when every
	 * entry is that database.
	 */
	int getFirstPointIndex(long selfDBID) {
		
		for (int i = 0; i < gDBIDList.size(); i++) {
			if (gDBIDList.get(i) != selfDBID) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Showing the bar focuses the field and asks for the keyboard; hiding it first hides the
	 * keyboard, then the bar.
	 */
	public void showSearchBar(boolean onShow) {
        LinearLayout LL;
		
		EditText et = (EditText) findViewById(R.id.search);		        	
		if (onShow) {
			et.requestFocus();
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
		} else {
			// Hide the Keyboard
            View view1 = getCurrentFocus();
            if (view1 != null) {
                IBinder tok = view1.getWindowToken();
                if (tok != null) {
                	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(tok, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
		}
		
		LL = (LinearLayout) findViewById(R.id.searchBar);
		if (onShow) {
			LL.setVisibility(View.VISIBLE);
		} else {
			LL.setVisibility(View.GONE);
		}
	}
	
	public void showDatabasesBar(boolean onShow) {
        LinearLayout LL;
		
		LL = (LinearLayout) findViewById(R.id.databasesBar);
		if (onShow) {
			LL.setVisibility(View.VISIBLE);
		} else {
			LL.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Counts "true" flags and also stores the result in checkedFileTotal.
	 */
	private int getCheckedFileTotal(){
	    checkedFileTotal = 0;
	    for(int i = 0; i < checkedAlerts.size(); i++){
	      if(checkedAlerts.get(i).equals("true")){
	        checkedFileTotal++;
	      }
	    }
	    return checkedFileTotal;
	}
	  	
	//all this to iterate over the entire listview
	protected void showOrHideBulkCheckBoxes(){
	    ListView listV = listView;
	    int childCount = listV.getChildCount();
	    for(int i = 0; i < childCount; i++){
	      View listItemView = listV.getChildAt(i);
	      RelativeLayout relativeLayout = (RelativeLayout) listItemView.findViewById(R.id.bulkEditGroup);
	      if(inModeration){
	        showBulkCheckBoxes(relativeLayout);
	      }else{
	        hideBulkCheckBoxes(relativeLayout);
	      }
	    }
    }
	  
  	/**
  	 * The moderation bar changes only when the checked count crosses zero. For example, going from
  	 * 2 to 3 does nothing, and going from 1 to 0 hides the bar.
  	 */
  	protected void showOrHideModerateButtons(){ 
	  	int prevTotal = checkedAlertTotal;
	  	checkedAlertTotal = getCheckedFileTotal();
      	if(checkedAlertTotal > 0 && prevTotal == 0){
      		showModerationBar();
      	}
      	if(checkedAlertTotal == 0 && prevTotal > 0){
      		hideModerationBar();
      	}
    }

  	/**
  	 * Fades the checkbox group out while it slides one width to the right over 500 ms. Visibility
  	 * is set to GONE right after the animation starts.
  	 */
  	protected void hideBulkCheckBoxes(RelativeLayout bulkEditGroup) {
    	AnimationSet set = new AnimationSet(true);
    	Animation animation = new AlphaAnimation(1.0f, 0.0f);
    	animation.setDuration(500);
    	set.addAnimation(animation);
    	animation = new TranslateAnimation(
    		Animation.RELATIVE_TO_SELF, 0.0f, 
    		Animation.RELATIVE_TO_SELF, 1.0f, 
    		Animation.RELATIVE_TO_SELF, 0.0f, 
    		Animation.RELATIVE_TO_SELF, 0.0f
    	);
    	animation.setDuration(500);
    	set.addAnimation(animation);
    	
    	bulkEditGroup.startAnimation(set);
    	bulkEditGroup.setVisibility(RelativeLayout.GONE);
    	if (checkedAlertTotal > 0){
    		hideModerationBar();
    	}
  	}
  	  
  	/**
  	 * The reverse of hideBulkCheckBoxes: the group becomes visible, then fades in while sliding
  	 * back from the right.
  	 */
  	protected void showBulkCheckBoxes(RelativeLayout bulkEditGroup){
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(500);
		set.addAnimation(animation);
		
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 1.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f
				);
		animation.setDuration(500);
		set.addAnimation(animation);
		bulkEditGroup.setVisibility(RelativeLayout.VISIBLE);
		bulkEditGroup.startAnimation(set);
		if (checkedAlertTotal > 0){
			showModerationBar();
		}                
	}
	
	/**
	 * The shared database helper lives on the application object, so every screen uses the same
	 * instance.
	 */
	private PathAwayDB getPathAwayDB() {
		return ((PathAwayApp) this.getApplicationContext()).getPathAwayDB();
	}
	
	/**
	 * Deletes every checked row from the open database in one open/close, then reloads on the UI
	 * thread, which also resets the checked flags.
	 */
	protected void deleteRecords() {
		  	
		PathAwayDB db1 = pathAwayDB;
	    DBInfoType dbInfo;
	    long storeDBID;
	    int retval;

	    dbInfo = db1.openSortedByName(this, gDBName, mDBID, 0, 0, 0.0, 0.0, 0.0, 0.0, false);
	    storeDBID = dbInfo.id;

	    if(checkedAlerts.size() == 0){
	     	//no entries to delete
	      	return;
	    }
	    for(int i = 0; i < checkedAlerts.size(); i++){
	      	if(checkedAlerts.get(i).toString().equals("true")){
			    // Position i in checkedAlerts matches adapter position i, because loadRecords and
			    // sortByLocation keep both lists in the same order.
			    int recID = ((RecordEntry) listView.getItemAtPosition(i)).recordID;
			    long ret = deleteRecordID(db1, dbInfo.type, dbInfo.subtype, storeDBID, recID);
			    retval = ret < 0 ? -1 : (ret == 0 ? 0 : 1);
	      	}
	    }
	    db1.closeDB(this, dbInfo);
	    gDBModified = true;
	    
	    
	    //display message
	    runOnUiThread(new Thread() {
	      public void run() {
	        if(moderateErrorMsg.equals("")){
	          Toast.makeText(ViewPoints.this, getResources().getString(R.string.pw59deleted), Toast.LENGTH_SHORT).show();
	        }else{
	          AlertDialog.Builder builder = new AlertDialog.Builder(ViewPoints.this);
	          builder.setTitle(R.string.errorstring);
	          builder.setMessage(getResources().getString(R.string.pw59deletefailed));
	          builder.setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	              //do absolutely nothing
	            }
	          });
	          builder.setCancelable(true);
	          //confirm activity still active/visible else crash
	          if(!isFinishing()){
	            AlertDialog confirmAlert = builder.create();
	            confirmAlert.show();
	          }
	        }
	      }
	    });
	    
	    runOnUiThread(new Thread() {
	      public void run() {
	        if(moderateErrorMsg.equals("")){
	          pd = new ProgressDialog(ViewPoints.this);
	          loadRecords(false, true);
	        }
	        // The reload has cleared every checkbox, so the counter is zeroed before the bar is
	        // updated.
	        checkedAlertTotal = 0;
	        if(!isSelectingPoint){
	          showOrHideModerateButtons();
	        }
	      }
	    });
  	}
	
	/**
	 * Passes the current time in seconds as the deletion time.
	 */
	private int deleteRecordID(PathAwayDB db, int type, int subtype, long storeDBID, long recID) {
		return db.deleteDBRecord(this, type, subtype, storeDBID, recID, System.currentTimeMillis()/1000, false);
	}

	/**
	 * Deletes a single record by ID in its own open/close of the database and returns the native
	 * result code.
	 */
	private int deleteDBRecord(long ID) {
		
		PathAwayDB db1 = pathAwayDB;
	    DBInfoType dbInfo;
	    long storeDBID;
	    int rc;

	    dbInfo = db1.openSortedByName(this, gDBName, mDBID, 0, 0, 0.0, 0.0, 0.0, 0.0, false);
	    storeDBID = dbInfo.id;
	    rc = deleteRecordID(db1, dbInfo.type, dbInfo.subtype, storeDBID, ID);
	    db1.closeDB(this, dbInfo);
	    gDBModified = true;
	    
	    return rc;
	}

	/**
	 * Appends the record to the end of the named route in native code and returns its result code.
	 */
	private int addToRoute(int id) {
        int rc = nativeLib.addPointToEndOfRoute(gDBType, gDBName, id);
        
        return rc;
	}

	private Context dbContext() {
		return getApplicationContext();
	}

	/**
	 * Rebuilds the rows from the database and binds a new adapter and new listeners. With
	 * freshDLAfterMod, the existing model list is cleared in place; otherwise a new list is made.
	 * Returns false only when the database cannot be opened; an empty database gives one
	 * placeholder row.
	 */
	private boolean loadRecords(boolean moreResults, boolean freshDLAfterMod) {
	    numRecords = 0;
	    
	    if(freshDLAfterMod){
	      if(model != null){
	        model.clear();
	      }
	    }else{
	      model = new ArrayList<RecordEntry>();
	    }
	    
	    String READ_FLAG = "false";
	    
	    // A new flags vector means every reload drops the checkbox selection.
	    checkedAlerts = new Vector<String>();

	    int count = 0;
	    PathAwayDB pathAwayDB1 = pathAwayDB; 
	    DBInfoType dbInfo = null;
	    if (pathAwayDB1 != null) {
		    int cat = 0;
	    	
	    	int dbSortBy;
	    	// Point databases map the sort mode to the query codes 0, 3, 4 or 14 (none, name,
	    	// date, location). Every other type is always queried with code 2.
	    	if (gDBType.startsWith("point")) {
		    	dbSortBy = 0;
				if (gSortBy == SORTBY_NAME) {
					dbSortBy = 3;
				} else if (gSortBy == SORTBY_DATE) {
					dbSortBy = 4;
				} else if (gSortBy == SORTBY_LOCATION) {
					dbSortBy = 14;
				}
	    	} else {
		    	dbSortBy = 2;
	    	}
			
	    	// The search text goes to the query only while a search is active.
	    	dbInfo = pathAwayDB1.openSortedByName(this, gDBName, mDBID, cat, dbSortBy, false, searchState == 1 ? searchText : null, false, 0, 0, 0, 0);
			if (dbInfo == null) {
				Globals.Log(TAG, "View Points: Failed to open database " + gDBName);
				return false;
			}

	    	if (dbInfo.ptCursor != null) {
	    		count = dbInfo.ptCursor.getCount();
	    	}		    		
		}

	    Log.d(TAG, "Point count: " + count);	
	    // Sized to at least one so the placeholder label fits when there are no records.
	    String loadRecords[] = new String[count <= 0 ? 1 : count];

	    if(model == null){
	      model = new ArrayList<RecordEntry>();
	    }

	    // Shows one placeholder row with recordID -1 and a "false" flag. itemCount stays 0, so
	    // taps and menus ignore the row. count becomes 1 so the scroll clamp below stays in range.
	    if (count <= 0) {
	    	itemCount = 0;
	    	if (searchState == 1) { 
	    		loadRecords[0] = "No Records Found";
	    	} else {
	    		loadRecords[0] = getResources().getString(R.string.pw41emptystring);
	    	}
	        model.add(new RecordEntry(-1, 0, loadRecords[0], 0, 0, "", "", "", loadRecords[0], "", "", null, null, null, -1, null, -1));
	        checkedAlerts.add(0, READ_FLAG);
	        count = 1;
	    } else {
	    	itemCount = 0;
	  		// seekPointFirst returns 0 on success; on failure, model stays empty even though count
	  		// is positive.
	  		if (pathAwayDB1.seekPointFirst(this, dbInfo) == 0) {
	            for (int i = 0; i < count; i++) {
	            	int recordID = pathAwayDB1.getPointID(dbInfo);
	            	checkedAlerts.add(i, READ_FLAG);
	            	itemCount++;

	            	loadRecords[i] = pathAwayDB1.getPointName(dbInfo);

	            	int linkRecordID = -1;
	            	DBInfoType linkDBInfo = null;
	            	// For routes when Globals.isCrawfisher() is true, each stop is matched by name
	            	// to a point in "My Points". When a match is found, its date, notes, icon and
	            	// coordinates are shown, and its ID is kept as linkPointID for MENU_EDIT.
	            	if (Globals.isCrawfisher() && gDBType.equals("route")) {
		            	// Look up linked point
		            	linkDBInfo = pathAwayDB1.findPointByName(this, "My Points", 0, loadRecords[i], true);
	            	}
	            	if (linkDBInfo != null && linkDBInfo.numRecords > 0) {
	            		linkRecordID = pathAwayDB1.getPointID(linkDBInfo);
	            	} else {
	        			linkDBInfo = dbInfo;
	            	}
		            	
	            	long timestamp = pathAwayDB1.getPointTimeStamp(linkDBInfo);
	            	long time = pathAwayDB1.getPointDate(linkDBInfo);
	            	long visitDate = pathAwayDB1.getPointVisitDate(linkDBInfo);
	            	String formattedDate = Globals.getPrettyDateTime(time, false);
	            	String str = pathAwayDB1.getPointDesc(linkDBInfo);
	            	String icon = pathAwayDB1.getPointIcon(linkDBInfo);
	            	CrawfisherInfo crawfisherInfo = null;
	            	if (str != null) {
	              	// Notes may carry an embedded block starting at "?xml?". For Trap icons it is
	              	// parsed into CrawfisherInfo first, and then it is always cut from the shown
	              	// text.
	              	int at = str.indexOf("?xml?");
	              	if (at >= 0) {
	              		if (Globals.isCrawfisher() && icon != null && icon.equals("Trap")) {
              				crawfisherInfo = nativeLib.getCrawfisherInfo(str);
              				if (crawfisherInfo != null) {
                  				crawfisherInfo.lastVisitDate = visitDate;              					
              				}
	              		}
	              		// Drop the embedded XML part from the description
	              		str = str.substring(0, at);
	              	}
	            	}
	            	double latitude = pathAwayDB1.getPointLatitude(linkDBInfo);
	            	double longitude = pathAwayDB1.getPointLongitude(linkDBInfo);
	            	// Each real row gets the same non-null URI; populateFrom checks it only for
	            	// null before drawing the icon from iconStr.
	            	URI url = URI.create("http://gravatar.com/avatar/");
	            	// Remembers where the previously selected record landed, in load order, so the
	            	// list can scroll back to it.
	            	if (selectedID == recordID) {
	            		lastTopVisItem = i;
	            	}
	              model.add(new RecordEntry(i, recordID, loadRecords[i], latitude, longitude, formattedDate, str, "", loadRecords[i], "", "", icon, "1", url, timestamp, crawfisherInfo, linkRecordID));
	            	
	            	// A nonzero return ends the loop early, so model can hold fewer rows than
	            	// count.
	            	if (pathAwayDB1.seekPointNext(this, dbInfo, 1) != 0) {
	            		// Error, exit loop
	            		break;
	            	}
	  			}
	            
	            // Only proximity needs sorting in memory; the other modes were already ordered by
	            // the query.
	            sortList();
	  		}
	    }
	    
	    // Both the record set and the SQL connection are closed before any rows are drawn, so rows
	    // read only from model.
	    if (pathAwayDB1 != null) {
			pathAwayDB1.closeDB(this, dbInfo);
			pathAwayDB1.closeSQLDatabase();
	    }
	    
		//this removes the "load more" footer from the list
		ListView lv = listView; 
	    lv.removeFooterView(switcher);
	    
		if (lastTopVisItem >= 0) {
            lv.setSelection(lastTopVisItem);    		
		}

	    // A new cache and adapter are made on every load; if building them throws, thumbs keeps
	    // the adapter from the previous load.
	    try {
	      	ThumbnailBus bus = new ThumbnailBus();
	      	AlertAdapter adapter = new AlertAdapter();
	      	SimpleWebImageCache cache;
	      	cache =
	      	new SimpleWebImageCache(null, null,
	      	    101, bus);
	      	thumbs =
	      		    new ThumbnailAdapter(this, adapter, cache,IMAGE_IDS);
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    
	    //also runs notifyDatasetChanged
	    setListAdapter(thumbs);
	    
	    //Setup Listeners
		listView.setOnItemClickListener(
				  new AdapterView.OnItemClickListener() {
				    public void onItemClick(AdapterView<?> parent,
				                            View item, 
				                            int position,
				                            long id) {
				    	if (itemCount <= 0) {
				            return;
				    	}
				    	int recID = -1;
				    	RecordEntry t; 
				    	try {
				    		// A position outside model is logged and the tap is ignored.
				    		t = model.get(position);
				    		recID = t.recordID;
				    	} catch (Exception e) {
				    		Log.e("PointsDialog", "itemClick: " + e.getMessage());
					    	e.printStackTrace();
				    		return;
				    	}
				    	if (recID == -1) {
				    		return;
				    	}
				    	
						int firstVis = parent.getFirstVisiblePosition();
						
				    	// In picker mode a tap selects the row: it highlights the tapped row and
				    	// clears the old highlight if that row is on screen. Child index is
				    	// position minus first visible; for example, rowID 12 with first visible
				    	// 10 and 8 children clears child 2. Off-screen rows are reset by getView,
				    	// which compares each position with rowID.
				    	if (isSelectingPoint) {
				            selectedID = recID;				            
				    		RelativeLayout layoutContainer = (RelativeLayout) item.findViewById(R.id.commentWrapper);
				            layoutContainer.setBackgroundResource(R.drawable.list_selected_background);
				    		if (rowID >= 0) {
					    		if (position != rowID) {
					    			int fv = parent.getFirstVisiblePosition();
					    			int cc = parent.getChildCount();
					    			if (rowID >= fv && rowID < fv + cc) {
					    				item = parent.getChildAt(rowID - fv);
					    				if (item != null) {
						    				layoutContainer = (RelativeLayout) item.findViewById(R.id.commentWrapper);
						    		        layoutContainer.setBackgroundResource(0);		    		    		
					    				}
					    			}
					    		}
				    		}

                            rowID = position;
				    	} else {
							// Outside picker mode, a plain tap opens the same context menu as a
							// long press.
							parent.showContextMenuForChild(item);
				    	}
				    }
				  }
				);
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

				AdapterView.AdapterContextMenuInfo info;
				try {
					info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				} catch (ClassCastException e) {
					return;
				}

				if (itemCount <= 0) {
					return;
				} else {
			        // Setup the menu header
			        selectedID = info.targetView.getId();
					if (selectedID == 0) {
				        // Handle default entry when there are no records.
				        selectedID = -1;
					}
			    	if (selectedID == -1) {
			    		return;
			    	}

			    	if (isSelectingPoint) {
			    		return;
			    	}
			        rowID =  info.position;
			    	
			        menu.setHeaderTitle(getResources().getText(R.string.optionsstring));

					// The icon decides the navigate label: Trap rows get a different wording when
					// Globals.isCrawfisher() is true.
					String iconStr = ((RecordEntry) listView.getItemAtPosition(rowID)).iconStr;
		    	    int navStrID = R.string.navigatetostring;
		    	    if (Globals.isCrawfisher()) {
		    	    	if (iconStr != null && iconStr.equals("Trap")) {
		    	    		navStrID = R.string.gotothistargetstring;
		    	    	}
		    	    }

		        	menu.add(0, MENU_NAVIGATETOPOINT, 0, getResources().getText(navStrID));
		        	menu.add(0, MENU_SHOWONMAP, 0, getResources().getText(R.string.pw42showonmapstring));
			    	menu.add(0, MENU_VIEW_DETAILS, 0, getResources().getText(R.string.pointinfoshowdetails));
			    	menu.add(0, MENU_EDIT, 0, getResources().getText(R.string.editpointstring)+"...");
			    	
			    	if (!Globals.isCrawfisher()) {
				    	menu.add(0, MENU_EXPORT, 0, getResources().getText(R.string.sharestring)+"...");
			    	}
			    	menu.add(0, MENU_DELETE, 0, getResources().getText(R.string.pw42deletepointstring) + "...");
			    	if (!Globals.isCrawfisher()) {
				    	menu.add(0, MENU_ADDTOROUTE, 0, getResources().getText(R.string.pointinfoaddtoroutebutton) + "...");
				    	menu.add(0, MENU_MOVE, 0, getResources().getText(R.string.pointdlgmoveto) + "...");
			    	}
					// Move up and down are offered only for routes, where record order matters.
					if (gDBType.equals("route")) {
				    	menu.add(0, MENU_MOVE_UP, 0, getResources().getText(R.string.pointdlgmoveup));
				    	menu.add(0, MENU_MOVE_DOWN, 0, getResources().getText(R.string.pointdlgmovedown));
					}
			    }
			}
		});
		
		// On reload, scroll back to the top visible item
		if (lastTopVisItem >= count) {
			// Clamps the saved position to the new row count; for example, 10 rows with a saved
			// position of 14 scrolls to 9.
			lastTopVisItem = count - 1;
		}
		if (lastTopVisItem >= 0) {
          lv.setSelection(lastTopVisItem);    		
		}
		
	    return true;
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
	    // Hands the loaded rows across a configuration change.
	    return model;
	}

	private void changeAlertStatus(String type, int val, int position) {
	    //do it locally
	    if(type.equals("isread")){
	      	//no longer updating the model to check/uncheck an item.
	      	//instead will use checkedAlerts to toggle checked state
	    }
	}
	
	/**
	 * Simple modal error box with a single OK button.
	 */
	private void errorMessage(String message) {
	    new AlertDialog.Builder(this)
	    	.setTitle("Error")
	    	.setMessage(message)
	    	.setPositiveButton("OK", null)
	    	.show();    	
	}
	
	/**
	 * Logs the exception and also shows its text in a dialog.
	 */
	private void goBlooey(Throwable t) {
	    Log.e("PW", "Exception!", t);

	    new AlertDialog.Builder(this)
	    	.setTitle("Error")
	    	.setMessage(t.toString())
	    	.setPositiveButton("OK", null)
	    	.show();
    }
  	
  	/**
  	 * Only whitespace counts as strippable.
  	 */
  	public static boolean isStrippable(char ch) {
   		boolean a;
  		
  		a = Character.isWhitespace(ch);
  		return a;
  	}

  	/**
  	 * Removes trailing characters. A null stripChars removes trailing whitespace, and an empty
  	 * stripChars returns str unchanged; otherwise any trailing character found in stripChars is
  	 * removed. Null or empty str is returned as is. Examples: ("ab \n", null) gives "ab", and
  	 * ("xyyx", "xy") gives "".
  	 */
  	public static String stripEnd(String str, String stripChars) {
  	  int end;
  	  
  	  if (str == null || (end = str.length()) == 0) {
  	    return str;
  	  }

  	  if (stripChars == null) {
  	    while ((end != 0) && isStrippable(str.charAt(end - 1))) {
  	      end--;
  	    }
  	  } else if (stripChars.length() == 0) {
  	    return str;
  	  } else {
  	    while ((end != 0) && (stripChars.indexOf(str.charAt(end - 1)) != -1)) {
  	      end--;
  	    }
  	  }
  	  str = str.substring(0, end);
  	  return str;
  	}
  	
  	/**
  	 * Renders HTML markup to plain text and trims the whitespace the rendering leaves at the end.
  	 */
  	String htmlToText(String html) {
  		String s;
  		
  		s = Html.fromHtml(html).toString();
  		
  		// Get rid of any trailing whitespace
  		s = stripEnd(s, null);
  		return s;
  	}
  	
	/**
	 * Only the location mode reorders here: it fills proximityNM with each row's distance from the
	 * current position, then sorts ascending. Any exception is logged and leaves the order as
	 * loaded. Returns the active sort mode.
	 */
	int sortList() {
		
		RecordEntry t;
		
		try {
			switch (gSortBy) {
				case SORTBY_LOCATION:
				    for (int i = 0; i < model.size(); i++) {
						t = (RecordEntry) model.get(i);
						t.proximityNM = nativeLib.calcDistOnlyFromCurrentLocation(t.latitude, t.longitude, 0);
				    }
					
					Collections.sort(model, LOCATION_ORDER1);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			Globals.LogException(TAG, "ViewTracks sortList sortBy: " + gSortBy, e);
		}
		
		return gSortBy;
	}
	
	/**
	 * One displayed row. index is the load-order position (-1 for the placeholder), and recordID
	 * is the database record (-1 for the placeholder). linkPointID is a matched "My Points" record
	 * or -1. proximityNM is valid only after a location sort.
	 */
	class RecordEntry {
		int index;
		int recordID;
		String name;
		double latitude;
		double longitude;
		double proximityNM;
		String dateCreated;
		String comment;
		String status;
		String postTitle;
		String emailURL;
		String authorURL;
		String authorEmail;
		URI profileImageUrl;
		String isRead;
		String iconStr;
		long timeStamp;
		CrawfisherInfo cfInfo;
		int linkPointID;

		RecordEntry(int index, int recordID, String name, double latitude, double longitude, String dateCreated, String comment, String status, String postTitle, String authorURL, String emailURL, String iconStr, String isRead, URI profileImageUrl, long timeStamp, CrawfisherInfo cfInfo, int linkPointID) {
			super();
			this.index = index;
			this.recordID = recordID;
			this.name = name;
			this.latitude = latitude;
			this.longitude = longitude;
			this.emailURL = emailURL;
			this.status = status;
			this.comment = comment;
			this.postTitle = postTitle;
			this.authorURL = authorURL;
			// authorEmail gets the same value as emailURL.
			this.authorEmail = emailURL;
			this.profileImageUrl = profileImageUrl;
			this.dateCreated = dateCreated;
			this.isRead = isRead;
			this.iconStr = iconStr;
			this.timeStamp = timeStamp;
			this.cfInfo = cfInfo;
			this.linkPointID = linkPointID;
		}
	}

	/**
	 * Array adapter over model itself, so changing model and then calling notifyDataSetChanged
	 * updates the list.
	 */
	class AlertAdapter extends ArrayAdapter<RecordEntry> {
    	AlertAdapter() {
    		super(ViewPoints.this, R.layout.row, model);
    	}
    
    	@Override
    	public View getView(int position, View convertView,
    			ViewGroup parent) {
    		RecordEntryWrapper wrapper;
    		
    		View row=convertView;
    		
    		// Reuses a recycled row's wrapper stored in its tag, so its view lookups are cached.
    		if (row == null) {
    			LayoutInflater inflater = getLayoutInflater();
    			row = inflater.inflate(R.layout.row, null);
            	wrapper=new RecordEntryWrapper(row);
            	row.setTag(wrapper);
        	} else {
            	wrapper=(RecordEntryWrapper)row.getTag();
        	}
        
        	RecordEntry alerts = (RecordEntry) getItem(position);
        
    		RelativeLayout rl=(RelativeLayout)row.findViewById(R.id.commentWrapper);
    		// Recycled rows must clear the highlight too, or a reused view would keep the selected
    		// background of a different row.
    		if (isSelectingPoint) {
    			if (position == rowID) {
    				rl.setBackgroundResource(R.drawable.list_selected_background);
    			} else {
    				rl.setBackgroundResource(0);
    			}
    		}
    		
    		wrapper.populateFrom(alerts, position);
    		return row;
    	}
	}

	class RecordEntryWrapper {
	    private TextView postAuthor=null; 
	    private TextView comment=null;
	    private TextView categories=null;
	    private TextView timeLabel=null;
	    private TextView status=null;
	    private TextView postTitle=null;
	    private ImageView avatar=null;
	    private CheckBox bulkCheck=null;
	    private RelativeLayout bulkEditGroup=null;
	    private View row=null;
	    
	    RecordEntryWrapper(View row) {
	      this.row=row;
	    }
	    
	    /**
	     * Fills a row from its entry. Notes are cut to 128 characters before HTML conversion. The
	     * status line shows only for rows that have both notes and trap info; gone becomes 2 only
	     * in that case. The details line, checkbox and icon are set only for real records.
	     */
	    void populateFrom(RecordEntry a, final int position) {
	    	int gone = 1;
	    	String status = null;
	
	    	if (a.comment != null && a.comment.length() > 0) {
    			getComment().setVisibility(View.VISIBLE);
    			String s = a.comment;
    			final int MAXLEN = 128;
    			if (s.length() > MAXLEN) {
    				getComment().setText(htmlToText(s.substring(0, MAXLEN)) + "...");
    			} else {
    				getComment().setText(htmlToText(s));
    			}
	    	
		    	if (a.cfInfo != null) {
		    		status = Globals.getPrettyDateTime(a.cfInfo.lastVisitDate, false);
		    		status += " | " + a.cfInfo.formattedTrapStatus;
		    		// Trap quality is appended unless it is 0 or 3.
		    		if (a.cfInfo.trapQuality != 0 &&
		    				a.cfInfo.trapQuality != 3) {		    			
		    			status += " | " + a.cfInfo.trapQuality;
		    		}
		    		status += " | " + a.cfInfo.formattedCatchInfo;
		    		getStatus().setText(status);
	    			gone++;
		    	}
	    	} else {
	    		getComment().setVisibility(View.GONE);
	    	}
    		getStatus().setVisibility(gone > 1 ? View.VISIBLE : View.GONE);	    	
		    
	    	getPostTitle().setText(a.postTitle);
	    	
	    	// The context menu reads this view ID back as the selected record.
	    	row.setId(a.recordID);
	    	if (itemCount > 0) {
			    String coord = nativeLib.getFormattedLocStrSingleLine(0, a.latitude, a.longitude);
				// Builds "position | date | coordinates", numbered from 1; the first row starts
				// with "1 | ".
				String s = Integer.toString(position+1) + " | "+a.dateCreated + " | " + coord;
				if (Globals.DEBUG) {
					s += " D("+ a.timeStamp + ")";
				}
				getTimeLabel().setText(s);
			    
			    if (inModeration) {
			    	getBulkEditGroup().setVisibility(View.VISIBLE);
			    } else {
			    	getBulkEditGroup().setVisibility(View.GONE);
			    }
			
			    // The checkbox mirrors checkedAlerts for this position. The click listener
			    // captures the position and writes the new state back, then updates the moderation
			    // bar outside picker mode.
			    if (position < checkedAlerts.size()) {
					getBulkCheck().setChecked(Boolean.parseBoolean(checkedAlerts.get(position).toString()));
				    getBulkCheck().setTag(position); 
			    	getBulkCheck().setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
						  if (position < checkedAlerts.size()) {
						    checkedAlerts.set(position, String.valueOf(getBulkCheck().isChecked()));
						    if (!isSelectingPoint) {
						    	showOrHideModerateButtons();
						    }
						  }
						}
			    	});
			    }
			    if (a.profileImageUrl != null) {
          		try {
          			// The icon resource comes from the record's icon string; any failure is shown
          			// through goBlooey.
          			int iconResourceRefID = Util.getPOIResID(a.iconStr);
          			getAvatar().setImageResource(iconResourceRefID);
    			} catch (Throwable t) {
    				goBlooey(t);
    			}
			    }
    		} else {
    			getBulkEditGroup().setVisibility(View.GONE);
    		}
	    }
	    //convenience method for getting timeLabel text view
	    TextView getTimeLabel() {
	    	if (timeLabel==null) {
	          timeLabel=(TextView)row.findViewById(R.id.timeLabel);
	        }
	        return timeLabel;
	    }
	    //convenience method for getting comment text view
	    TextView getComment() {
	      if (comment==null) {
	        comment=(TextView)row.findViewById(R.id.comment);
	      }
	      return comment;
	    }
	    //convenience method for getting status text view
	    TextView getStatus() {
	      if (status==null) {
	        status=(TextView)row.findViewById(R.id.status);
	      }
	      // The text size is set again on every call, scaled by Globals.gFontMulFactor, in pixels.
	      status.setTextSize(TypedValue.COMPLEX_UNIT_PX, Globals.gFontMulFactor * 10);
	      return status;
	    }
	    //convenience method for getting postTitle text view
	    TextView getPostTitle() {
	      if (postTitle==null) {
	        postTitle=(TextView)row.findViewById(R.id.postTitle);
	      }
	      return postTitle;
	    }
	    ImageView getAvatar() {
	      if (avatar==null) {
	        avatar=(ImageView)row.findViewById(R.id.avatar);
	      }
	      return avatar;
	    }
	    CheckBox getBulkCheck() {
	    	if(bulkCheck==null) {
	    		bulkCheck=(CheckBox)row.findViewById(R.id.bulkCheck);
	    	}
	    	return bulkCheck;
	    }
	    RelativeLayout getBulkEditGroup() {
	    	if (bulkEditGroup==null) {
	    		bulkEditGroup =(RelativeLayout)row.findViewById(R.id.bulkEditGroup);
	    	}
	    	return bulkEditGroup;    
	    }
	}
	
	/**
	 * Swaps the moderation bar for the new-item section. It returns early when the bar is not
	 * visible, so repeated calls do nothing.
	 */
	public void hideModerationBar() {
	    LinearLayout moderationLayout = (LinearLayout) findViewById(R.id.moderationBar);
	    LinearLayout newLayout = (LinearLayout) findViewById(R.id.newSection);
	    if (moderationLayout.getVisibility() != LinearLayout.VISIBLE){
	      return;
	    }
	    moderationLayout.setVisibility(LinearLayout.INVISIBLE);
	    newLayout.setVisibility(LinearLayout.VISIBLE);
	}
	  
	/**
	 * Shows the moderation bar and removes the new-item section. It returns early when the bar is
	 * already visible.
	 */
	public void showModerationBar() {
	    final LinearLayout moderationLayout = (LinearLayout) findViewById(R.id.moderationBar);
	    LinearLayout newLayout = (LinearLayout) findViewById(R.id.newSection);
	    if (moderationLayout.getVisibility() == LinearLayout.VISIBLE){
	      return;
	    }
	    moderationLayout.setVisibility(LinearLayout.VISIBLE);
	    newLayout.setVisibility(LinearLayout.GONE);
	}
  
  	/**
  	 * Only ID_DIALOG_DELETING is built here: an indeterminate progress dialog that cannot be
  	 * cancelled. Other IDs go to the superclass.
  	 */
  	@Override
  	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		if (id == ID_DIALOG_DELETING) {
			ProgressDialog pDialog = new ProgressDialog(this);
			pDialog.setMessage(getResources().getText(R.string.deletingstring) + "...");
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
	
			dialog = pDialog;
		} else {
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
  	}
  	
  	@Override
  	public void onConfigurationChanged(Configuration newConfig) {
  		super.onConfigurationChanged(newConfig);
  	}
  	
  	// Launch Edit Point Dialog  
  	private void iEditPointDialogParam(long dbID, String PointName, String Notes, String iconStr, String gridStr, String northingStr, String eastingStr, 
  			String eleStr, String datumName, String imagesList, boolean isGrid, String Units, String CoordName, int pointStorage, boolean isNew) {
  		Bundle e = new Bundle();

  		e.putString("accountName", "");
  		e.putBoolean("isNew", isNew);
  		nativeLib.editPointSetFormattedLocation(0);
  		e.putString("PointName", PointName);
  		e.putLong("dbID", dbID);
  		e.putString("notes", Notes);
  		e.putString("iconStr", iconStr);
  		e.putString("datumName", datumName);
  		e.putString("gridStr", gridStr);
  		e.putString("northingStr", northingStr);
  		e.putString("eastingStr", eastingStr);
  		e.putString("eleStr", eleStr);
  		e.putString("images", imagesList);
 		e.putBoolean("isGrid", isGrid);
  		e.putString("eleUnits", Units);
  		e.putString("CoordName", CoordName);
        e.putInt("EditScope", 0);
        e.putInt("pointType", pointStorage);

  		Intent i = new Intent(getBaseContext(),Globals.getClass("EditPoint"));
  		i.putExtras(e);
  		startActivityForResult(i, MENU_EDIT);

  	}
  	// Edit/Create a point ====================================================
  	private void editPoint(boolean isNew, String gDBType, String gDBName, long selectedDBID, long piid, String pointicon) {

      	nativeLib.editPointInfo(gDBType, gDBName, selectedDBID, isNew ? -1 : (int) piid);
      	
      	if (isNew) {
      		if (pointicon != null) {
      			nativeLib.editPointSetIconStr(pointicon);
      		} else {
	      		String iconStr = nativeLib.editPointGetIconStr();
        		if (iconStr.equals("Trap")) {
        			nativeLib.editPointSetIconStr("GRM:18");
        		}
      		}
      	}
        // Sets the location format in the edit buffer before the coordinate strings below are read
        // from it.
        nativeLib.editPointSetFormattedLocation(0);

        String PointName = nativeLib.editPointGetName();
        String Notes = nativeLib.editPointGetDesc();
        String iconStr = nativeLib.editPointGetIconStr();
        
        boolean isGrid = nativeLib.isGridFormat(0);
        String CoordName = nativeLib.getCoordNameStr(0);
        String Units = nativeLib.getElevationUnitsFullStr();

        String gridStr = nativeLib.editPointGetGridStr();
        String eastingStr = nativeLib.editPointGetEastingStr();
        String northingStr = nativeLib.editPointGetNorthingStr();

        String eleStr = nativeLib.editPointGetElevationStr();
        
        String datumName = nativeLib.getCoordDatumName(0);
        String w = nativeLib.editPointGetImagesListStr();

      	iEditPointDialogParam(selectedDBID, PointName, Notes, iconStr, gridStr, northingStr, eastingStr, 
      			eleStr, datumName, w, isGrid, Units, CoordName, 0, isNew);
  	}
    
  	// Export
    private void exportPointDialog(int destType, String exportDest, int checkedFileTotal, int recordID) {
    	if(checkedFileTotal < 0){
      		checkedFileTotal = getCheckedFileTotal();
    		if(checkedFileTotal == 1){
    		    for(int j = 0; j < checkedAlerts.size(); j++){
    		    	if(checkedAlerts.get(j).toString().equals("true")){
    		    		recordID = model.get(j).recordID;
    		    	}
    		    }
    		}
    	}
    	
        Intent i = new Intent(getBaseContext(), ExportFormatDialog.class);
        i.putExtra("folder", Globals.gExportFolder);
        i.putExtra("typeDest", destType);	
        i.putExtra("dbType", gDBType);	
        i.putExtra("dbID", mDBID);
        i.putExtra("name", gDBName);
        i.putExtra("count", checkedFileTotal);
        i.putExtra("recordID", recordID);
        if (recordID != 0 && checkedFileTotal == 1) {
        	i.putExtra("pointName", model.get(getIndexFromRecordID(recordID)).name);        	
        }
        i.putExtra("exportPoints", true);
        i.putExtra("format", Globals.gExportFmt);
        if (exportDest == null) {
        	i.putExtra("dest", Globals.gExportDest);
        } else {
            i.putExtra("dest", "share");
        }
        i.putExtra("dbType", gDBType);	
        i.putExtra("zipAllFiles", Globals.gExportZipAllFiles);
        startActivityForResult(i, EXPORT_REQUEST_SAVE);
    }

    
    /**
     * Moves the selected route record one place: -1 up, 1 down. The list reloads only when native
     * code returns 0.
     */
    private void movePoint(int direction) {
    	int rc;
    	
    	rc = nativeLib.routeMoveRecord(gDBType, gDBName, selectedID, direction);
    	if (rc == 0) {
			gDBModified = true;
			loadRecords(false, true);    		
    	}
    }
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Saves the scroll position so the reload after any action comes back near it.
    	lastTopVisItem = listView.getFirstVisiblePosition();
	    switch (item.getItemId()) {
	      case MENU_VIEW_DETAILS:
              {
          		Intent i = new Intent(getBaseContext(), ViewHtml.class);
          		i.putExtra("index", (long) selectedID);
          		i.putExtra("DBType", gDBType);
          		i.putExtra("DBName", gDBName);
          		i.putExtra("dbID", mDBID);
          		i.putExtra("infoType", "point");
          		if (!Globals.isCrawfisher()) {
	          		Globals.saveMapScreen(gDBName, gDBType, mDBID, 0, null, selectedID);
          		}
          		// Request code 1 equals MENU_VIEW_DETAILS, which onActivityResult ignores.
          		startActivityForResult(i, 1);
          		return true;
              }   
	      case MENU_SHOWONMAP:
	      case MENU_NAVIGATETOPOINT:
	    	  try {
              int menuItem = item.getItemId(); 
              Bundle b = new Bundle();
              // Show-on-map and navigate close this screen and hand the targeted row's record,
              // position and coordinates to the caller. Errors such as a stale rowID are logged
              // instead.
              b.putString("returnStatus", menuItem == MENU_SHOWONMAP ? "POINTS_SHOWONMAP" : "POINTS_NAVIGATETO");
              b.putInt("index", rowID);
              b.putInt("recordID", selectedID);
              b.putBoolean("modified", gDBModified);
              b.putString("dbType", gDBType);	
              b.putString("dbName", gDBName);	
              b.putLong("dbID", mDBID);	
              if (!Globals.isCrawfisher()) {
	              b.putString("desc", model.get(rowID).name);
              }
              b.putDouble("latitude", model.get(rowID).latitude);
              b.putDouble("longitude", model.get(rowID).longitude);

              Intent i = new Intent();
              i.putExtras(b);              
              setResult(RESULT_OK, i);
              Util.closeKeyboard(this);
              finish();
          	  } catch (Exception e) {
        		  Log.e("PointsDialog", "contextMenu: " + e.getMessage());
        		  e.printStackTrace();
	    	  }
	        break;
	      case MENU_ADDTOROUTE:
              {
	        	// Marks the record as the native selected point; the NewRouteDialog result then
	        	// acts on it in onActivityResult.
	        	nativeLib.setSelectedPoint(gDBType, gDBName, selectedID, false, false);
	        	
	            Intent i = new Intent(this, NewRouteDialog.class);
	            i.putExtra("hasCurrentPosition", false);
	            startActivityForResult(i, MENU_ADDTOROUTE);    		
	    		return true;
              }
	      case MENU_EDIT:
              {
          		if (Globals.isCrawfisher() && gDBType.equals("route")) {
              		// A route stop linked to a "My Points" record edits that point instead of the
              		// route record.
              		int linkIDPoint = model.get(rowID).linkPointID;
              		if (linkIDPoint != -1) {
              			editPoint(false, "pointdb", "My Points", 0, linkIDPoint, null);
              			return true;
              		}
          		}
	                editPoint(false, gDBType, gDBName, mDBID, selectedID, null);
	                return true;
              }   
	      case MENU_EXPORT:
	        exportPointDialog(0, null, 1, selectedID);
	        return true;
	      case MENU_MOVE:
	    	  moveToOtherDatabase();
	    	  return true;
	      case MENU_MOVE_UP:
	    	  movePoint(-1);
	    	  // Move up and down break out of the switch, so they return false after running.
	    	  break;
	      case MENU_MOVE_DOWN:
	    	  movePoint(1);
	    	  break;
	      case MENU_DELETE:
	        confirmDelete(selectedID);
	        return true;
	      default:
	        break;
	    }
	    return false;
    }
    
    /**
     * Marks the selected point in native code and opens SelectMoveToDialog; the result arrives as
     * MENU_MOVE. Any exception, such as an out-of-range rowID, is logged and false is returned.
     */
    private boolean moveToOtherDatabase() {
        try {
	    	//show dialog listing other databases
        	nativeLib.setSelectedPoint(gDBType, gDBName, selectedID, false, false);
	        Intent i = new Intent(this, SelectMoveToDialog.class);
	        i.putExtra("dbName", gDBName);
	        i.putExtra("dbType", gDBType);
	        i.putExtra("dbID", mDBID);
	        i.putExtra("movePoints", model.get(rowID).name);
	        startActivityForResult(i, MENU_MOVE);    		
	    	
			return true;
	    	
        } catch (Exception e) {
      		Log.e("PointsDialog", "contectMenu: " + e.getMessage());
      		e.printStackTrace();
        }    	
        
		return false;
    }
    
	/**
	 * Deletes one record, then reloads on the UI thread; it can be called from a background
	 * thread, as the MENU_DELETE result does.
	 */
	private void deleteRecord(int selID) {

		deleteDBRecord(selID);
	    runOnUiThread(new Thread() {
	      	public void run() {
	    		pd = new ProgressDialog(ViewPoints.this);
	    		loadRecords(false, true);
	    		gDBModified = true;
	      	}
	    });
	}

    /**
     * Sorts by distance in memory, then reorders the checked flags to match. Each flag is moved by
     * finding its row object's old position. For example, rows [A, B, C] with flags [true, false,
     * false] sorted to [C, A, B] give [false, true, false].
     */
    void sortByLocation() {
    	gSortBy = SORTBY_LOCATION;
        saveSortPrefs();
        ArrayList<RecordEntry> before = new ArrayList<RecordEntry>(model);
        sortList();
        Vector<String> reordered = new Vector<String>();
        for (int i = 0; i < model.size(); i++) {
            int j = before.indexOf(model.get(i));
            reordered.add(j >= 0 && j < checkedAlerts.size() ? checkedAlerts.get(j) : "false");
        }
        checkedAlerts = reordered;
        refreshList();
        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setSelection(0);
    }
    
    void refreshList() {	
    	// thumbs must already exist, which loadRecords ensures unless building the adapter failed
    	// the first time.
    	thumbs.notifyDataSetChanged();
	}
	
    /**
     * Saves the sort mode synchronously so the next screen start restores it in onPostCreate.
     */
    void saveSortPrefs() {
     	SharedPreferences p=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (p != null) {
    	    SharedPreferences.Editor editor = p.edit();
    	    editor.putInt("pointlistsortby", gSortBy);
    	    editor.commit();
        } 
	}

    /**
     * Sets every flag, then updates the checkboxes of the visible rows and shows their groups;
     * off-screen rows pick up the flags in populateFrom. cnt ends up equal to the number of flags.
     */
    private void setAllSelectedState(boolean onSelect) {
		int i;
		int cnt = 0;
		
	    for(i = 0; i < checkedAlerts.size(); i++){
		      checkedAlerts.set(i, onSelect ? "true" : "false");
		      cnt++;
	    }    	
	    ListView listV = getListView();
	    int childCount = listV.getChildCount();
	    for(i = 0; i < childCount; i++){
	      View listItemView = listV.getChildAt(i);
	      RelativeLayout relativeLayout = (RelativeLayout) listItemView.findViewById(R.id.bulkEditGroup);
	      listItemView.getId();
	      CheckBox cb = (CheckBox) relativeLayout.findViewById(R.id.bulkCheck);
	      cb.setChecked(onSelect);
	      showBulkCheckBoxes(relativeLayout);
	    }
	    checkedFileTotal = 0;
	    if (onSelect) {
	    	checkedFileTotal = cnt;
	    }
    }
    
	/**
	 * Turns on bulk mode and checks every row; showOrHideModerateButtons recounts the flags
	 * itself.
	 */
	private void selectAll() {
    	inModeration = true;
    	showOrHideBulkCheckBoxes();
    	setAllSelectedState(true);
    	checkedFileTotal = 0;
    	if(!isSelectingPoint){
    		showOrHideModerateButtons();
    	}
	}
	/**
	 * Turns on bulk mode with every row unchecked, which hides the moderation bar if it was
	 * showing.
	 */
	private void selectNone(){
    	inModeration = true;
    	showOrHideBulkCheckBoxes();
    	setAllSelectedState(false);
    	if(!isSelectingPoint){
    		showOrHideModerateButtons();
    	}
	}
	
    /**
     * The title and message come from one resource split on '|', using the second and third parts,
     * so the string needs at least three parts. recID -1 deletes every checked row; any other
     * value deletes that record.
     */
    private void confirmDelete(final int recID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ViewPoints.this);
        String buttonStrings[] = getResources().getString(R.string.deleteconfirmalert).split("\\|");        		
		builder.setTitle(buttonStrings[1]);
        builder.setMessage(buttonStrings[2]);
        builder.setPositiveButton(R.string.pw4remindermessageyesbutton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	if(recID == -1){
            		deleteRecords();
            	}else{
            		deleteRecord(recID);
            	}
            }
        });
        builder.setNegativeButton(R.string.pw4remindermessagenobutton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });
        builder.setCancelable(true);
        AlertDialog confirmAlert = builder.create();
        confirmAlert.show();    				
    }

  	/**
  	 * Copies or moves records from a picked database into the open one in native code. idList with
  	 * cnt is used for several records, otherwise PointID. The list reloads on success; otherwise a
  	 * toast is shown.
  	 */
  	void addPointFromOtherDatabase(String pointDBName, String pointDBType, long pointDBID,
  			long PointID, int action, int[] idList, int cnt) {
  		int rc;
  		
  		rc = nativeLib.addPointFromDatabase(gDBName, gDBType, mDBID, pointDBName, pointDBType, pointDBID, PointID, action, idList, cnt);
  		if (rc == 0) {
			gDBModified = true;
			loadRecords(false, true);    		
  		} else {
  			Globals.customToast(this, "Failed adding point");
  		}
  	}
  	
    /**
     * Writes the edited name and coordinate strings back into the native edit buffer, with storage
     * location 0.
     */
    void setEditPointFromExtras(Bundle extras) {
    	
        nativeLib.editPointSetName(extras.getString("PointName"));
        nativeLib.editPointSetGridStr(extras.getString("gridStr"));
        nativeLib.editPointSetNorthingStr(extras.getString("northingStr"));
        nativeLib.editPointSetEastingStr(extras.getString("eastingStr"));
        nativeLib.editPointSetStorageLocation(0);
        nativeLib.editPointSetElevationStr(extras.getString("eleStr"));    	
    }
    
    /**
     * Copies the record IDs of checked rows into recordIDList in list order and returns their
     * count. For example, flags [false, true, true] give the IDs of model rows 1 and 2 and a
     * return of 2.
     */
    private int getCheckedRecordIDList() {
    	int i, x;
    	int cnt = 0;
    	int checked = 0; 
    	RecordEntry t; 
    	
    	cnt = checkedAlerts.size();
    	checked = getCheckedFileTotal();
    	recordIDList = new int[checked];
    	x = 0; 
	    for(i = 0; i < cnt;  i++){
	    	if(checkedAlerts.get(i).equals("true")){
	    		t = model.get(i);
	    		recordIDList[x] = t.recordID;
	    		x++;
	    	}
	    }
	    return checked;
	}

    private void noPointsSelectedAlert() {
    	Globals.customToast(this,  "No points selected.");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    
      super.onActivityResult(requestCode, resultCode, data);
      
      // Results that come back without a data intent are ignored.
      if(data != null){
      	
      	Bundle extras = data.getExtras();
        switch (requestCode) {
          case MENU_VIEW_DETAILS:
          	//no result is expected here
          	break;
         case MENU_DELETE:
            if(resultCode == RESULT_OK){
              // The record ID comes as a string in "comment_id" and is deleted on a new thread.
              final String blogID = extras.getString("comment_id");
              final int position = extras.getInt("position");
              String type = extras.getString("action");
              if(type.equals("delete")){
					final int deleteID = Integer.parseInt(blogID);
					
					new Thread(){
					    public void run(){
							deleteRecord(deleteID);
					    }
					}.start();
					                
                }
              }
            break;
          case MENU_ADDTOROUTE:
            if (resultCode == RESULT_OK) {
                // Maps the route dialog's command to a native route operation; the toast is shown
                // for any command.
                String returnStatus = extras.getString("command");
                if (returnStatus.equals("addToCurrent")) {
					nativeLib.addSelectedPointToCurrentRoute();
                } else if (returnStatus.equals("newRouteToSelected")) {
					nativeLib.newRouteFromCurrentToSelectedPoint();
                } else if (returnStatus.equals("newRouteAtSelected")) {
					nativeLib.newRouteAtSelectedPoint();
                } else if (returnStatus.equals("navigateToPoint")) {
					nativeLib.setNavigateToSelectedPoint();
                }
                
	            Toast.makeText(this, getResources().getString(R.string.pw59pointaddedtoroutestring), Toast.LENGTH_SHORT).show();
  
            }
            break;
          case MENU_EDIT:
        	  if (resultCode == RESULT_OK) {
        		  String status = extras.getString("returnStatus");
        		  // Saves the edited point through the native buffer, then reloads on the UI
        		  // thread.
        		  if (!status.equals("POINTEDIT_CANCELLED")) {
                      String iconStr = extras.getString("iconStr");
                      long pointDBID = extras.getLong("dbID");
                      boolean isNew = extras.getBoolean("isNew");
                      
                      setEditPointFromExtras(extras);
                      
                      nativeLib.editPointSetIconStr(iconStr);
                      nativeLib.editPointSetDesc(extras.getString("notes"));
                      nativeLib.editPointSetImagesListStr(extras.getString("images"));
                      nativeLib.savePointInfo(0, 0);
                      
                      // New Crawfisher trap on a route: also save a new point with the trap stake icon
                      if (Globals.isCrawfisher() && isNew && gDBType.equals("route")) {
                      	// A new Trap added to a route also gets a second new record in the same
                      	// route, built from the same extras but with its own icon.
                      	if (iconStr.equals("Trap")) {
                              nativeLib.editPointInfo(gDBType, gDBName, mDBID, -1);
                              setEditPointFromExtras(extras);

                              // Trap Stake
                              String s = "2";

                              nativeLib.editPointSetIconStr(s);
                              nativeLib.savePointInfo(0, 0);
                      	}
                      }
                      
                      runOnUiThread(new Thread() {
                          public void run() {
             		         pd = new ProgressDialog(ViewPoints.this);
                        	 gDBModified = true;
                        	 loadRecords(false, true);
                          }
                      });
        		  }
        	  }
        	  break;
          case MENU_MOVE:
          {
        	  if (resultCode == RESULT_OK) {
	        	  String dbName = extras.getString("dbName");
	        	  String dbType = extras.getString("dbType");
	        	  long dbID = extras.getLong("dbID", 0);
	        	  String destLabel = extras.getString("result");
	        	  String overWriteAction = extras.getString("overwriteaction");
	        	  int cnt = 0;
	        	  
	        	  // With no single target, the checked rows are moved; none checked shows an alert
	        	  // and stops.
	        	  if (selectedID == -1) {
	      			cnt = getCheckedRecordIDList();
	      			if (cnt <= 0) {
                        noPointsSelectedAlert();
                        return;      				
	      			}
	      		  }
	        	  int fmt = 1;
	                  // The label "Move" gives mode 0; any other label gives 1. The ID list is
	                  // sent only for bulk moves.
	                  int err = nativeLib.MovePointToDatabase(gDBType,
	                	  	gDBName, mDBID, dbType, dbName, dbID, selectedID, (destLabel.equals("Move") ? 0 : 1),
	                                        fmt, selectedID == -1 ? recordIDList : null, cnt);
	                  if (err == 0) {
      			    gDBModified = true;
      			    // The spinner is rebuilt because the databases may have changed.
      			    setDatabasesSpinner();
	                      loadRecords(false, true);
	                  }
        	  }
        	  break;
          }
          case MENU_ADD_POINT:
            if (resultCode == RESULT_OK && !extras.getString("returnStatus").equals("CANCELLED")) {
                String pointDBName = extras.getString("DBName");
                String pointDBType = extras.getString("DBType");
                long pointDBID = extras.getLong("dbID");
                long pointID = extras.getInt("recordID");
                int action = extras.getInt("action");
                int cnt = 0;
                int[] idList = null;
                // recordID -1 means several records, whose IDs the picker left in
                // Globals.gTempRecordIDList.
                if (pointID == -1) {
                    idList = Globals.gTempRecordIDList;
                    if (idList != null && idList.length >= 1) {
                        cnt = idList.length;
                    }
                }
                // Remembers the source database so the next addPointDialog offers it first.
                gLastSelectPointName = pointDBName;
                gLastSelectDBID = pointDBID;
                if (pointID == -1 && cnt < 0) {
                    noPointsSelectedAlert();
                    return;
                }
                addPointFromOtherDatabase(pointDBName, pointDBType, pointDBID, pointID, action, idList, cnt);
                // Clears the shared ID list so a later single-record result cannot reuse it.
                Globals.gTempRecordIDList = null;
            }
            break;
         case MENU_ADD_DATABASE:
        	 if (resultCode == RESULT_OK) {
	            	String action = data.getStringExtra("returnStatus");
	            	String oldName = data.getStringExtra("oldname");
	                String name = data.getStringExtra("name");
	                String iconStr = data.getStringExtra("iconStr");
	                String notes = data.getStringExtra("notes");
	                long dbID;
	                int DBID;
	                boolean storeNewPoints = data.getBooleanExtra("storeNewPoints", false);
	                boolean createRoute = true;
	                boolean isNew = data.getBooleanExtra("isNew", false);	// New Database
	                boolean showOnMap = data.getBooleanExtra("showOnMap", false);
	                String dbName;
	                
	                DBID = data.getIntExtra("ID", -1);
	                dbID = data.getLongExtra("dbID", 0);
	                
	                // A saved database is stored in native code and becomes the open one. A new
	                // database whose edit was not saved is deleted again.
	                if (DBID >= 0) {
	                	if (action.equals("DB_ADDED") || action.equals("DB_SAVED")) {
	                		// Save settings
	                		nativeLib.saveDBInfo(gDBType, oldName, dbID, name, null, iconStr, storeNewPoints, showOnMap, createRoute);
	                		
	                		if (mLoadFilesDirect) {
		                		if (dbID != 0) {
	                				dbName = nativeLib.getDataInfoStringByDBID(gDBType, dbID, "name", 0);
	                				Globals.LogD(TAG, "getDataInfoStringByDBID name: " + dbName);
		            				mDBID = dbID;
		                		} else {
		                			dbName = null;
		                		}
	                		} else {
		        				dbName = nativeLib.getDataInfoString(gDBType, null, DBID, 0, "name", 0);
	                		}
            				
            				if (dbName != null) {
            					gDBName = dbName;
            					loadRecords(false, true);
            				}
	                	} else if (isNew) {
	                		// Undo creation
	                		if (dbID != 0) {
		                		nativeLib.deleteDatabaseByDBID(gDBType, dbID, false, false, false);
	                		}
	                	}
	                }
	            }
            	// The spinner is rebuilt and the creation guard cleared for every
            	// MENU_ADD_DATABASE result that carries data.
            	setDatabasesSpinner();
            	inCreateNewDB = false;
            	break;
          case EXPORT_REQUEST_SAVE:
            if (resultCode == RESULT_OK) {
            	String folder = data.getStringExtra("folder");
            	String format = data.getStringExtra("format");
            	String dbName = data.getStringExtra("name");
            	String dest = data.getStringExtra("dest");
            	int cnt = data.getIntExtra("count", 1);
            	// The record ID and point name come from the extras returned by the export dialog,
            	// falling back to selectedID.
            	int recordID = extras.getInt("recordID", selectedID);
            	final boolean exportPoints = extras.getBoolean("exportPoints", false);
            	String pointName = extras.getString("pointName", null);
            	boolean zipAllFiles = data.getBooleanExtra("zipAllFiles", false);

            	// Stores the chosen folder, format, zip option and destination before exporting.
            	Globals.saveExportSettings(this, folder, format, zipAllFiles, dest);
            	
            	// A count of 1 exports just that record; otherwise the checked rows are gathered
            	// again, and none checked shows an alert.
            	if (cnt == 1) {
                    try {
                    	int []idList = { recordID };
                        Globals.doExportDataFile(this, handler, folder, format, mDBID, dbName, gDBName, gDBType, zipAllFiles, dest, idList, pointName);                        
                    } catch (Exception e) {
                        Globals.LogException(TAG, "Error Exporting " + dbName, e);
                    }
                } else {
                	cnt = getCheckedRecordIDList();
                	if (cnt > 0) {
	                    try {
	                        Globals.doExportDataFile(this, handler, folder, format, mDBID, dbName, gDBName, gDBType, zipAllFiles, dest, recordIDList, null);                        
	                    } catch (Exception e) {
	                        Globals.LogException(TAG, "Error Exporting " + dbName, e);
	                    }
                	} else {
                		noPointsSelectedAlert();
                	}
                }
            }
            break;
          }                   

      }
    }

    @Override
    public void onBackPressed() {
    	 // Back always returns RESULT_OK with returnStatus "OK" and the modified flag, so the
    	 // caller can tell whether to refresh.
    	 Bundle b = new Bundle();
         b.putString("returnStatus", "OK");
         b.putBoolean("modified", gDBModified);
         Intent i = new Intent();
         i.putExtras(b);
         setResult(RESULT_OK, i);
         Util.closeKeyboard(this);
         finish();
    }

	@Override
	public void saveChanges() {
	}
}
