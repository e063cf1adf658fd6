package com.galnevel.PathAwayPro;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import androidx.appcompat.view.ContextThemeWrapper;
import java.util.ArrayList;
import java.util.Vector;

public class ViewTracks extends PWListActivity {
	private static int MODE_SELECT = 1;
	private ArrayList<FileEntry> model = null;
	private ArrayList<FileEntry> gDBRecords = null;
	/**
	 * Each entry is the text "true" when the row at the same position in gDBRecords is checked.
	 */
	private Vector<String> checkedFiles;
	private String id = "";
	private String moderateErrorMsg = "";
	public int selectedID = 0;
	String gDBType = "track";
	int gDBTypeID = 0;
	int gDBSubTypeID = 0;
	private int checkedFileTotal = 0;
	private boolean inModeration = false;
	private boolean inShowOnMap = false;
	/**
	 * A value of -1 means no scroll position has been recorded yet.
	 */
	private int lastTopVisItem = -1;

	private String searchText = null;
	private String gLocDistUnits;
	private String gSpeedUnits;
	private double gDistUnitsMultiplier = 1.0;
	private int gShowDisabledDatabases = 1;
	private ViewSwitcher switcher;
	private boolean mProcessingSummaryThread = false;
	private String deviceName = null;
	private int gMode = MODE_MANAGE;
	private boolean mIsRegistered = false;
	PathAwayDB pathAwayDB;
    NativeLib nativeLib;
    String[] gRecentList = null;
	/**
	 * This is read from the native library only in edition 17. Every other edition keeps 3.
	 */
	private int gOperatorMode = 3;
	/**
	 * The values are 0 for no sort, 1 for name, 2 for area and 3 for proximity, matching the menu
	 * check marks below.
	 */
	int gSortBy = 0;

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
				// The footer switches from its button to the progress view.
				switcher.showNext();
			}
		});
		View view = View.inflate(ViewTracks.this, R.layout.list_footer_progress, null);
		switcher.addView(button);
		switcher.addView(view);

		initListView();
	    showDataBaseList();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {
                String newGBType;
                // Spinner positions 0 to 3 map to map, route, track and pointdb. Any other
                // position returns and leaves the current type unchanged.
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
                // Reselecting the type already shown does not reload the list.
                if (!newGBType.equals(gDBType)) {
					gDBType = newGBType;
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

        final ToggleButton moderateButton = (ToggleButton) findViewById(R.id.bulkEdit);
        moderateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                inModeration = !inModeration;
                // Moderation and show-on-map are mutually exclusive, so turning one on turns the
                // other off.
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
        
        if (gMode == MODE_SELECT) {
        	RelativeLayout bottomBar = (RelativeLayout) findViewById(R.id.bottombar);
        	bottomBar.setVisibility(View.GONE);
        } else {
			if (Globals.edition == 17) {
				showOnMapButton.setVisibility(View.GONE);
			} else {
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

            ImageButton deleteCommentButton = (ImageButton) findViewById(R.id.deleteComment);
            deleteCommentButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	ListView lv = getListView();
					// The first visible row is stored before the delete confirmation, because
					// confirmDelete is given -1 and acts on the checked rows.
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

            ImageButton searchIcon = (ImageButton) findViewById(R.id.searchIcon);
            searchIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    View view = getCurrentFocus();
                    if (view != null) {
                        IBinder binder = view.getWindowToken();
                        if (binder != null) {
                            // The keyboard is hidden only when a focused view with a window token
                            // exists. The search runs either way.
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

                // The checked count is recounted every time the menu opens, and it enables or
                // disables delete, export, share and upload.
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

					// In edition 17, operator modes above 1 expose the hidden-database options,
					// but only on the PRO build.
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
						// In other cases on the PRO build, the local flag is forced to 0. This is
						// not passed to the native library.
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
					// In edition 17 the sort items appear only for routes.
					if (!gDBType.equals("route")) {  // sorting is only for routes
						popupMenu.findItem(R.id.sortbynone).setVisible(false);
						popupMenu.findItem(R.id.sortbyname).setVisible(false);
						popupMenu.findItem(R.id.sortbyarea).setVisible(false);
						popupMenu.findItem(R.id.sortbyproximity).setVisible(false);
					}
				} else {
					popupMenu.findItem(R.id.sortbyarea).setVisible(false);  // area sorting only in edition 17
				}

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
                            case R.id.downloadcloud: {

                                String deviceNameFilter = ViewTracks.this.deviceName;
                                Intent intent = new Intent(getBaseContext(), RemoteFileSelector.class);
							// The remote browser starts at "/<deviceName>/<dbType>" when a device
							// name is set, and at the root otherwise. The result comes back with
							// request code 18.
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
        
        final EditText searchTextField = (EditText) findViewById(R.id.search);
		searchTextField.addTextChangedListener(new android.text.TextWatcher() {

				public void onTextChanged(CharSequence s, int start, int before, int count) { }

				public void beforeTextChanged(CharSequence s, int start, int count,	int after) { }

				public void afterTextChanged(Editable s) {
                    // Every edit to the field starts a new search, not only the search icon.
                    searchText = s.toString();
					doSearch();
				}
			});

		Globals.getExportSettings(this);
	}

	void sortByLocation() {
		// While the summary thread is still running the proximity sort is refused. No sort mode is
		// saved and the list is not refreshed.
		if (mProcessingSummaryThread) {
			Toast.makeText(this, "Please wait until all details have been processed", Toast.LENGTH_LONG).show();
		} else {
			gSortBy = 3;
			saveSortPrefs();
			refreshList();
			ListView lv = (ListView) findViewById(android.R.id.list);
			// After re-sorting by proximity, the list scrolls back to the top, where the nearest
			// entry sits.
			lv.setSelection(0);
		}
	}

	// hide / show disabled databases
	void toggleDisabledDatabases() {
		// The flag only ever holds 0 or 1. It is handed to the native library before the list is
		// reloaded.
		gShowDisabledDatabases = (gShowDisabledDatabases == 0) ? 1 : 0;
		nativeLib.setShowDisabledDatabases(gShowDisabledDatabases);
		refreshList();
	}

	// set the isDisabled status of the checked items in the list
	void setDisabled(boolean disabled) {
		getListView();
		FileEntry entry;
		int numChecked = 0;

		int listSize = checkedFiles.size();
		for (int pos = 0; pos < listSize; pos++) {
			// checkedFiles is read in step with gDBRecords, so both lists must share the same
			// order and length. Only entries whose text is exactly "true" count as checked.
			if ((checkedFiles.get(pos)).toString().equals("true")) {
				entry = gDBRecords.get(pos);
				String dtype = gDBType;
				// The native library is asked first. A nonzero rc means it failed, and the
				// attribute word is then written through pathAwayDB instead.
				int rc = nativeLib.setDatabaseDisabledState(dtype, entry.dbID, disabled ? 1 : 0);

				if (rc != 0) { // native lib was not able to update the DB
					// Bit 4 of DBattributes is the disabled flag, and the other bits are kept as
					// they are. For example, with attributes 5, disabling gives (5 & ~4) | 4 = 5
					// and enabling gives 5 & ~4 = 1.
					rc = pathAwayDB.updateDBAttributes(this, gDBTypeID, gDBSubTypeID,
							entry.dbID,
							(entry.DBattributes & ~4) | ((disabled) ? 4 : 0));
				}

				if (rc != 0) {
					// This keeps only the latest failure and reports how many entries had
					// succeeded so far, out of the whole list size. The loop does not stop, so
					// later checked entries are still tried.
					moderateErrorMsg = "Set " + numChecked + " of " + listSize;
				} else {
					// The in-memory flag changes only after one of the two stores has succeeded,
					// so a failed entry keeps its old state.
					entry.isDisabled = disabled ? 1 : 0;
					numChecked++;
				}
			}
		}

		// The list is redrawn only if at least one entry changed. When every attempt fails, the
		// list is left as it was.
		if (numChecked > 0) {
			refreshList();
		}
	}

	private void toggleSelectedDisabled(final int position) {
		try {
			
			// This indexes model, not gDBRecords. An out-of-range position throws here and is only
			// logged by the catch below.
			FileEntry entry = model.get(position);
			long DBid = entry.dbID;
			int isDisabled = entry.isDisabled == 0 ? 1 : 0;
			String dtype = gDBType;
			
			// Same two-step update as setDisabled: the native library first, then the attribute
			// bit 4 through pathAwayDB.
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
			// The list is refreshed even when both updates failed.
			refreshList();

		} catch (Exception e) {
			Log.e("TracksDialog", "toggleSelectedDisabled: " + e.getMessage());
			e.printStackTrace();
		}
	}

	int getDBRecordID(int position) {
		// Any position outside model gives -1 rather than throwing.
		return ((position >=0 && position < model.size()) ? model.get(position).index : -1);
	}
	
	void exitAndShowPurchase(int edition) {
		Util.closeKeyboard(this);
    	// selectedID may not point at a row, in which case -1 is sent back as dbIndex.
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

}
