package com.galnevel.PathAwayPro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.commonsware.cwac.thumbnail.ThumbnailAdapter;
import java.util.ArrayList;
import java.util.Vector;

public class ViewTracks extends PWListActivity {

	private Vector<String> checkedFiles;
	private FileAdapter fileAdapter;
	private Vector<Integer> filteredList;
	NativeLib nativeLib;
	private ThumbnailAdapter thumbs = null;
	private ArrayList<FileEntry> model = null;
	private ArrayList<FileEntry> gDBRecords = null;
	private String id = "";
	public int selectedID = 0;

	String gDBType = "track";
	private int checkedFileTotal = 0;

	private boolean inModeration = false;
	private boolean inShowOnMap = false;

	private int TOPBAR_SEARCH = 2;
	private String searchText = null;
	private int searchState = 0; //0 = initial or cancel
								 //1 = search
	private boolean interruptSearch = false;
	private boolean mLoadFilesDirect = true;

	String activityFilterIconStr = "";

	int gSortBy = 0;

    /**
     * Failures while building or showing the dialog are only logged.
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
     * Showing focuses the search field and asks for the keyboard; hiding closes the keyboard only
     * when some view holds focus and has a window token.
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
	 * An empty name means no activity filter and shows the all-activities icon; null is not
	 * accepted.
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

	public void showActivityFilterDialog() {
		Intent selectIntent = new Intent(this, SelectIconGrid.class);
		selectIntent.putExtra("selectedID", activityFilterIconStr);
		selectIntent.putExtra("iconType", 1);
		selectIntent.putExtra("recentList", gRecentList);
		// Request code 20 identifies the activity icon picker result.
		startActivityForResult(selectIntent, 20);
	}

	String[] gRecentList = null;


	void doSearch() {
		searchState = 1;
		fileAdapter.getFilter().filter(searchText);
	}

	/**
	 * Reapplies the current search, or an empty filter when not searching.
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
	 * Refilters only when a search was active; otherwise nothing changes.
	 */
	void clearSearch() {
		if (searchState == 1) {
			searchState = 0;
			fileAdapter.getFilter().filter("");
		}
	}

	int visBar = 0;

	/**
	 * Reopening the bar filters at once on whatever text is still in the field.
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
	 * Returns 1 for an "a:" prefix, 2 for "b:", 3 for any other input of 1 to 3 characters, else
	 * 0. Prefixes count only from length 3: "a:x" gives 1, "a:" gives 3, "abcd" gives 0.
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
	 * Filters the list on a new background thread; any exception ends the pass silently, leaving
	 * entries already visited re-flagged but the visible list unchanged.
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

						if (searchType == 1 || searchType == 2)
							lstr = lstr.substring(2);

						int searchCharCount = lstr.length();
						interruptSearch = false;
						if (searchCharCount < 1)
							return;

						// Setting interruptSearch stops the scan early; filteredList is then
						// rebuilt from the partial result.
						for (int i = 0; i < totalCount && !interruptSearch; i++) {
							mustAddItem = true;
							FileEntry rowEntry = model.get(i);
							if (searchType == 1) {    //a:
								String ls = model.get(i).activity.toLowerCase();

								// "a:" mode keeps an entry only when it has a non-empty activity
								// and the typed text starts with that activity's first
								// searchCharCount characters.
								mustAddItem = ls.length() > 0 && lstr.startsWith(ls.substring(0, searchCharCount));
							} else if (searchType == 2) //b:
							{
								String[] coordinateStrings = lstr.split(" ");
								String firstArg = coordinateStrings[0];
								String secArg = "";
								if (coordinateStrings.length > 1)
									secArg = coordinateStrings[1];

								// In direct-file mode the typed coordinates are not used; the
								// entry's stored bounding box is tested against the screen bounds
								// instead.
								if (mLoadFilesDirect) {
									mustAddItem = nativeLib.locInScreenBounds(rowEntry.iTLLatitude, rowEntry.iTLLongitude, rowEntry.iBRLatitude, rowEntry.iBRLongitude);
								} else
									mustAddItem = nativeLib.isDBInBounds(gDBType, rowEntry.name, rowEntry.dbID, Double.parseDouble(firstArg), secArg);


							} else {
								// Entries with an empty activity always pass this check; the rest
								// must equal the selected activity icon name.
								String ls = model.get(i).activity.toLowerCase();
								if (ls.length() > 0 && !activityFilterIconStr.equals(ls))
									mustAddItem = false;

								if (mustAddItem) {
									//Filter by name
									String ln = rowEntry.name;
									if (ln.length() > 0) {
										// Short searches match on a name prefix, or on the text
										// after the first dash when the name has one past position
										// 0.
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

							// isHidden is written only when it changes, so changedHideInfo tells
							// whether the adapter needs a refresh.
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
						// Clearing the search unhides every entry but leaves changedHideInfo
						// false.
						for (int i = 0; i < totalCount; i++) {
							if (model.get(i).isHidden)
								model.get(i).isHidden = false;
						}
					}

					if (changedHideInfo) {
						int totalIncluded = tempFilteredList.size();

						// An empty result is stored as null rather than an empty vector.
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
	 * A single checked file is exported directly using the gDBRecords entry at the same index as
	 * its "true" flag; any other count opens the export dialog.
	 */
	void doStartExport(int exportTarget, String destFilePath) {
		checkedFileTotal = getCheckedFileTotal();
		if (checkedFileTotal == 1) {
			for (int idx = 0; idx < checkedFiles.size(); idx++) {

				if (checkedFiles.get(idx).toString().equals("true")) {
					try {
						String filename1 = gDBRecords.get(idx).name;
						exportSingleFile(filename1, gDBRecords.get(idx).dbID, exportTarget);
					} catch (Exception ex) {
					}

					break;
				}
			}
		} else {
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

			// Request code 33 identifies the export format dialog result.
			startActivityForResult(iExport, 33);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		nativeLib.getSolidUIForegroundColor();
		getMenuInflater().inflate(R.menu.databasemenu, menu);
		return true;
	}

	private PathAwayDB getPathAwayDB() {
		return ((PathAwayApp) getApplicationContext()).getPathAwayDB();
	}


	/**
	 * A negative handle means creation failed. A missing dbID string leaves the id at 0.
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
			// -1 means no list row is selected for the new database.
			selectedID = -1;
			editDBInfo(-1, dbIdVal, namstr, null, actstr, "", true, true);
			loadFiles(false, true);

		} else
			Globals.messageBoxOK(this, getResources().getString(R.string.errorstring), "Failed creating new database");
	}

	/**
	 * checkedFiles is indexed by each entry's index, not by its list position; only the row views
	 * on screen are updated, since the others are built later.
	 */
	private void setAllSelectedState(boolean checkedState) {
		int wTotalChecked = 0;
		for (int wCount = 0; wCount < model.size(); wCount++)
		{
			FileEntry checkedEntry = model.get(wCount);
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

		// Every model entry is counted, so selecting all gives model.size().
		checkedFileTotal = checkedState ? wTotalChecked : 0;
	}

	private void selectAll() {
		if (inShowOnMap) {
			confirmShowAll();
		} else {
			inShowOnMap = false;
			inModeration = true;
			toggleModeButtons();
			showOrHideBulkCheckBoxes();
			setAllSelectedState(true);

			// Resetting to 0 makes showOrHideModerateButtons see a change from 0 to the new count,
			// so the moderation bar is shown when anything is selected.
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
	 * Walks checkedFiles.size() entries but reads model, so model must be at least that long.
	 */
	void setShowAllOnMap(boolean showOnMap) {
		int i;
		int listTotal = checkedFiles.size();

		for (i = 0; i < listTotal; i++) {
			FileEntry rowEntry = model.get(i);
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


	private void confirmShowNone() {
		checkedFileTotal = getCheckedFileTotal();
		int warnThreshold = 10;
		// Asks for confirmation only from 10 checked files upward.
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

	private void confirmShowAll() {

		// This threshold counts all entries, not the checked ones: 20 or more triggers the prompt.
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

	private void toggleModeButtons() {
		ToggleButton EditToggle = (ToggleButton) findViewById(R.id.bulkEdit);
		EditToggle.setChecked(inModeration);

		ToggleButton mapToggle = (ToggleButton) findViewById(R.id.bulkShowOnMap);
		mapToggle.setChecked(inShowOnMap);
	}

	/**
	 * Each row's view id is taken as its model position; if that lookup fails the checkbox keeps
	 * its state but is still shown.
	 */
	protected void showOrHideBulkCheckBoxes() {
		ListView lv = getListView();

		int lastpos = lv.getChildCount();
		int wInnerCount;
		for (wInnerCount = 0; wInnerCount < lastpos; wInnerCount++) {
			View o = lv.getChildAt(wInnerCount);
			RelativeLayout bulkedit = (RelativeLayout) o.findViewById(R.id.bulkEditGroup);

			// In map mode the checkbox mirrors showOnMap; in moderation mode it starts unchecked.
			if (inModeration || inShowOnMap) { //Only show the checkboxes in these modes
				try {
					int pos = o.getId();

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
		// The fade-out starts before the view is set to GONE.
		bulkeditLayout.startAnimation(set);
		bulkeditLayout.setVisibility(View.GONE);

		// Uses the cached checkedFileTotal, not a fresh count.
		if (checkedFileTotal > 0) {
			hideModerationBar();
		}
	}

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

	private int getCheckedFileTotal() {
		checkedFileTotal = 0;

		for (int i = 0; i < checkedFiles.size(); i++) {
			if (checkedFiles.get(i).equals("true"))
				checkedFileTotal++;
		}

		return checkedFileTotal;
	}

	protected void showOrHideModerateButtons() {
		int lastCheckedFileTotal = checkedFileTotal;

		checkedFileTotal = getCheckedFileTotal();

		if (inModeration) {

			// The bar reacts only to transitions: it appears when the count goes from 0 to above 0
			// and hides when it drops back to 0.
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
			// Map databases cannot be exported, are loaded through the database rather than
			// directly from files, and always use sort order 0.
			if (gDBType.equals("map") == false) {
				exportButton.setVisibility(View.VISIBLE);
			} else {
				exportButton.setVisibility(View.GONE);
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

	private void setDatabasesSpinner() {
		ArrayList<String> dbSpinArray = new ArrayList<String>();
		dbSpinArray.clear();

		dbSpinArray.add(getResources().getString(R.string.mapsstring));
		dbSpinArray.add(getResources().getString(R.string.routesstring));
		dbSpinArray.add(getResources().getString(R.string.tracksstring));
		dbSpinArray.add(getResources().getString(R.string.pointdatabasesstring));

		// Indices must follow the order entries are added above: 0 maps, 1 routes, 2 tracks, 3
		// point databases. Any unknown type selects 3.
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


	boolean newDatabaseVisible = false;

}
