package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

//*********************************************************************************
//The Android "Activity" for our application
//*********************************************************************************
public class PathAwayPro extends Activity implements View.OnTouchListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, SharedPreferences.OnSharedPreferenceChangeListener, PWListener {

	public static PathAwayPro mainActivity=null;
	private PathAwayView mView;
	private RelativeLayout nudgeItemsMainLayout=null;
	private LinearLayout centerGPSLayout=null;
	private LinearLayout routeDesignerLayout=null;
	private	TiledDashView tiledDashView=null;
	private TiledDashSizerView tiledDashSizerView=null;
	private TiledDashSizerView tiledDashVerticalSizerView=null;
	private ExpandableListView mDrawerList;
	private DrawerLayout mDrawerLayout;
	static int mContextMenuID = 0;
	private PopupWindow mPopupMenu;
	private ExpandableListView mContextExpandableListView;
	private LinearLayout modeCommandBarLayout;
	private TextView modeCommandTV;
	
	// The native method interface
	public NativeLib nativeLib;
	//Our database object
	private PathAwayDB pathAwayDB =null;
		
	public boolean inSubActivity=false;
	ArrayList<Uri> gInputFileArray = null;
	String[] gImportFilesList;
	boolean gImportingAFile=false;
	HorizontalScrollView toolbarScrollView;
	private LinearLayout rightToolbarLayout=null;
	
	//*********************************************************************************
    private void iDBDialog(String dbType, int mode) {
		// The account, id and tab extras are passed as empty strings; only dbType and mode vary.
		Bundle extras = new Bundle();
		extras.putString("accountName", "");
		extras.putString("id", "");
		extras.putString("activateTab", "");
		extras.putString("dbType", dbType);
		extras.putInt("mode", mode);
		Intent i = new Intent(this, Globals.getClass("ViewTracks"));
		i.putExtras(extras);
		inSubActivity=true;
		// Request code 1 is used for maps, tracks and routes; folders use 21, so the result can be
		// told apart.
		startActivityForResult(i, 1);
	}

	private void iMapsDialog() {
		iDBDialog("map", 0);
	}

	private void iTracksDialog() {
		iDBDialog("track", 0);
	}

	private void iRoutesDialog(int mode) {
		iDBDialog("route", mode);
	}

	private void iFoldersDialog() {
		Bundle extras = new Bundle();
		extras.putString("dbType", "");
		Intent i = new Intent(this, Globals.getClass("ViewFolders"));
		i.putExtras(extras);
		inSubActivity=true;
		startActivityForResult(i, 21);
	}

	private void iShowWeatherControls() {
		if (Globals.featureWeather) {
			startWeatherMode();
		}
	}

	private void iHideWeatherControls() {
		if (Globals.featureWeather) {
			endWeatherMode(false);
		}
	}
	
	private void iSetWeatherSubscription(String serviceID, String subID, int startDate, int expiryDate) {
		if (Globals.featureWeather) {
			Globals.mWeatherServiceID = serviceID;
			Globals.mWeatherSubID = subID;
			// The dates are stored as decimal strings before they are saved.
			Globals.mWeatherStartDate = Integer.toString(startDate);
			Globals.mWeatherExpiryDate = Integer.toString(expiryDate);

			saveWeatherSubscriptionData(getBaseContext());
		}
	
	}

	private void initDrawer() {
		mDrawerList.setOnChildClickListener(this);
		mDrawerList.setOnGroupClickListener(this);
	}
	
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
			long id) {
		try {
			PWSLInfo selSLInfo = (PWSLInfo) v.getTag();
			if (selSLInfo == null)
				return false;
			Globals.resetIdle();
			// Returning false lets ExpandableListView do its own expand or collapse for this
			// group.
			if ((selSLInfo.flags & 0x200) != 0) {
				//Items with flag 0x200 are left to the list's default handling
				return false;
			}
			// Without flag 0x4000 the drawer closes before the command runs; with it, the drawer
			// stays open.
			if ((selSLInfo.flags & 0x4000) == 0) {
				//The group is not expandable. 
				// Close the drawer
				mDrawerLayout.closeDrawer(mDrawerList);
				mDrawerLayout.destroyDrawingCache();
				
				//Execute the desired command
				nativeLib.executeCommand(selSLInfo.commandID);
			} else {
				//The group is expandable: run the command but keep the drawer open
				nativeLib.executeCommand(selSLInfo.commandID);
			}
			// True marks the click as handled, so the list does not also expand or collapse the
			// group.
			return true;
		} catch (Exception e) {
			Globals.LogException("PathAway", "Error OnGroupClick", e);
		}
		return false;

	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
	try {
		
		Globals.resetIdle();
		PWSLInfo selSLInfo = (PWSLInfo) v.getTag();
		if (selSLInfo == null)
			return false;
		
		if ((selSLInfo.flags & 0x4000) == 0 ) {
			//Close the drawer
			mDrawerLayout.closeDrawer(mDrawerList);	
			mDrawerLayout.destroyDrawingCache();
			
			//Execute the desired command
			nativeLib.executeCommand(selSLInfo.commandID);
		} else {
			//Expandable item: run the command, keep the drawer open and refresh it
			nativeLib.executeCommand(selSLInfo.commandID);
			((ExpandableDrawerAdapter) mDrawerList.getExpandableListAdapter()).notifyDataSetChanged();
		}
	} catch (Exception e) {
		Globals.LogException("PathAway", "Error OnChildClick", e);
	}

		// The click is reported as handled even when the command threw.
		return true;
	}
	
	void iShowMainMenu( int x, int y) {
		
		// Acts as a toggle: an open drawer is closed, otherwise the items are fetched again and
		// the drawer opens.
		if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);	
			mDrawerLayout.destroyDrawingCache();
		} else {
			nativeLib.getSolidUIBackgroundColor();
			nativeLib.getUIBackgroundColor();
			PWSLInfo[] sLInfo;
			// The items are fetched each time the drawer opens, so they reflect the state at that
			// moment.
			sLInfo = nativeLib.getSLInfo(22942);
			
			((ExpandableDrawerAdapter) mDrawerList.getExpandableListAdapter()).setSLInfo(sLInfo);
			mDrawerLayout.openDrawer(mDrawerList);
		}
		
	}
	
private void iShowContextSLMenu(PWSLInfo[] sLInfo, int slic, int x, int y) {
		
		try { 
			// Only one context popup exists at a time; a second request is ignored until the
			// dismiss paths set mPopupMenu back to null.
			if (mPopupMenu != null) {
				return;
			}
			View tf = getLayoutInflater().inflate(R.layout.expandable_list, null);
			
			// Popup width is in density-scaled units: 300 on windows of 700 or more, else 240. At
			// density 2.0 that is 600 or 480 pixels.
			if (Globals.windowPhysicalSize >= 700) {
				mPopupMenu = new PopupWindow(tf, (int) (300f * Globals.gScreenDensity), ViewGroup.LayoutParams.WRAP_CONTENT , true);
			} else {
				mPopupMenu = new PopupWindow(tf, (int) (240f * Globals.gScreenDensity), ViewGroup.LayoutParams.WRAP_CONTENT , true);
			}
			if (mPopupMenu == null) {
				mContextMenuID = 0;
				return;
			}
			mPopupMenu.setAnimationStyle(android.R.style.Animation_Dialog);
			
			mContextExpandableListView = (ExpandableListView)mPopupMenu.getContentView().findViewById(R.id.lstExpList); 
			nativeLib.getSolidUIBackgroundColor();
			int back = nativeLib.getUIBackgroundColor();
			mContextExpandableListView.setGroupIndicator(null);
			// Keeps the RGB of the UI background and forces the alpha byte to 0x80, so the list is
			// about half transparent. For example, 0xFF336699 becomes 0x80336699.
			final int transBackColor= (back & 0xFFFFFF) | (0x80000000);
			mContextExpandableListView.setBackgroundColor(transBackColor);
			mContextExpandableListView.setCacheColorHint(0);
			mContextExpandableListView.setAlpha(1 );
			mContextExpandableListView.setAdapter(new ExpandableDrawerAdapter(this, sLInfo));
			mPopupMenu.setBackgroundDrawable(getResources().getDrawable(R.drawable.drawer_shadow));
			mPopupMenu.setTouchable(true);
			mPopupMenu.setFocusable(true);
			mPopupMenu.setOutsideTouchable(true);
			mPopupMenu.setTouchInterceptor(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					Globals.resetIdle();
					if (mPopupMenu == null)
						return false;
					
					//check for an outside tap...
					if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			        	mPopupMenu.dismiss();
						mPopupMenu = null;
						mContextMenuID = 0;
			            return true;
			        }
					return false;
				}
			});
			// Every dismissal resets mPopupMenu and mContextMenuID, so the next context menu can
			// open.
			mPopupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				mPopupMenu = null;
				mContextMenuID = 0;
			}
			});
			
			mContextExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					
						Globals.resetIdle();
						if (mPopupMenu == null)
							return false;
						PWSLInfo selSLInfo = (PWSLInfo) v.getTag();
						if ((selSLInfo.flags & 0x4000) == 0 ) {
							mPopupMenu.dismiss();
							mPopupMenu = null;
							nativeLib.executeCommand(selSLInfo.commandID);
						} else {
						//Expandable items keep the popup open and refresh its contents
							nativeLib.executeCommand(selSLInfo.commandID);
							final ExpandableListView evw= mContextExpandableListView;
							ExpandableDrawerAdapter ad = (ExpandableDrawerAdapter) evw.getExpandableListAdapter();
							PWSLInfo[] sLInfoNew = nativeLib.getSLInfo(mContextMenuID);
							if (sLInfoNew != null) {
								addDetailToContextMenu( sLInfoNew,  mContextMenuID);
								ad.setSLInfo(sLInfoNew);
								ad.notifyDataSetChanged();
						}

					}
					
					return true;
				}
			});

			mContextExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
	
				public boolean onGroupClick(ExpandableListView parent, View v,
						int groupPosition, long id) {
					Globals.resetIdle();
					if (mPopupMenu == null)
					return false;
				PWSLInfo selSLInfo = (PWSLInfo) v.getTag();
					if (selSLInfo == null)
						return false;
					
					if ((selSLInfo.flags & 0x200) != 0) {
						//Items with flag 0x200 are left to the list's default handling
						return false;
					}
					if ((selSLInfo.flags & 0x4000) == 0 ) {
						//The group is not expandable
						// Close the popup
						mPopupMenu.dismiss();
						mPopupMenu = null;
						mContextMenuID = 0;
						nativeLib.executeCommand(selSLInfo.commandID);
					} else {
						//The group is expandable: run the command and refresh the popup contents
						nativeLib.executeCommand(selSLInfo.commandID);
						// The popup contents are re-read only when a context menu ID is set;
						// addDetailToContextMenu runs before the adapter gets the new array.
						if (mContextMenuID != 0) {
							final ExpandableListView evw= mContextExpandableListView;
							ExpandableDrawerAdapter ad = (ExpandableDrawerAdapter) evw.getExpandableListAdapter();
							PWSLInfo[] sLInfoNew = nativeLib.getSLInfo(mContextMenuID);
							if (sLInfoNew != null) {
								addDetailToContextMenu( sLInfoNew,  mContextMenuID);
								ad.setSLInfo(sLInfoNew);
								ad.notifyDataSetChanged();
							}
						}
	
					}

					return true;
				}
			});
			
			// Group index i matches sLInfo index i; groups with flag 0x8000 open already expanded.
			for (int i= 0; i < sLInfo.length; i++) {
				if ((sLInfo[i].flags & 0x8000) != 0 ) {
					mContextExpandableListView.expandGroup(i);
				}
			}
		
						
			mPopupMenu.showAtLocation(tf, Gravity.NO_GRAVITY, x, y);
		} catch (Exception pe) {
			Globals.LogException("PathAway", "Show Context Menu", pe);
		}
		
	}

	private void iShowModeCommandBar() {
		// The mode command bar takes the place of the toolbars; rightToolbarLayout may be null and
		// is then skipped.
		toolbarScrollView.setVisibility(View.GONE);
		if (rightToolbarLayout != null) {
			rightToolbarLayout.setVisibility(View.GONE);
		}
		
		modeCommandBarLayout.setVisibility(View.VISIBLE);
	}

	private void iHideModeCommandBar() {
		toolbarScrollView.setVisibility(View.VISIBLE);
		if (rightToolbarLayout != null) {
			rightToolbarLayout.setVisibility(View.VISIBLE);
		}
		modeCommandBarLayout.setVisibility(View.GONE);
		
	}

	private void iSetModeCommandBarText(String s1, String s2) {
		// With a second string, the text is shown on two lines.
		if (s2 != null) {
			modeCommandTV.setText(s1 + "\n" + s2);

		} else {
			modeCommandTV.setText(s1);
			
		}
	}
	
	//ROUTE DESIGNER AND NUDGE SUPPORT!
	//****************************************
	
	private void iShowRouteDesigner(int startRoute, int useNudge) {
		startRouteDesignerMode(startRoute, useNudge);
	}

	private void iRouteDesignerSetStayOnRoads(int id, int flag) {
		// Bit 0 of flag gives the highlighted state; the button is always enabled and its colors
		// always set.
		boolean onCheck = (flag & 0x01) != 0;
		iRouteDesignerSetButtonState(id, true, onCheck, true);
	}

	private void iRouteDesignerSetButtonState(int buttonID, boolean enabledP, boolean highlightedP, boolean setColors) {
		int back = nativeLib.getSolidUIBackgroundColor();
		nativeLib.getSolidUIForegroundColor();
		// An ID not found in the route designer layout leaves nothing to change.
		View view = findSubViewById(routeDesignerLayout,  buttonID);
		if (view == null)
			return;
		if (setColors == true) {
			if (highlightedP) {
				// Highlighting brightens the solid background by 0.15, and a disabled button is
				// drawn at half alpha.
				int brighterBack = Util.adjustColorBrightness(back, 0.15f);
				view.setBackgroundColor(brighterBack);
			} else {
				view.setBackgroundColor(back);
			}
		}
		float enablePercent;
		if (enabledP) 
				enablePercent = 1.f;
			else
				enablePercent = 0.5f;
		
		view.setAlpha(enablePercent);
	}
	
	private void iHideRouteDesigner() {
		endRouteDesignerMode(false);
	}

	
	private void iShowNudgePointControls() {
		// The nudge controls and the center-GPS controls are never shown together.
		centerGPSLayout.setVisibility(View.GONE);
		nudgeItemsMainLayout.setVisibility(View.VISIBLE);
	}
	
	private void iHideNudgePointControls() {
		nudgeItemsMainLayout.setVisibility(View.GONE);
		centerGPSLayout.setVisibility(View.VISIBLE);
	}

	private void saveRouteDesigner(final boolean closeRouteDesigner, final boolean saveRoute, final boolean showEditDetails) {
		// runOnUiThread only calls this Thread's run() as a Runnable on the UI thread; the thread
		// itself is never started.
		runOnUiThread(new Thread() {
			public void run() {
				nativeLib.saveRouteDesigner( closeRouteDesigner, saveRoute, showEditDetails);
			}
		});
	}
	
	//Ask the user whether to save the route designer changes
	private void iConfirmRouteDesignerChanges(final boolean closeRouteDesigner, final boolean showEditDetails) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msgStr = getResources().getString(R.string.saveroutedesignerstring);
		String title = getResources().getString(R.string.routedesignerstring);
		builder.setTitle(title);
		builder.setMessage(msgStr);
		builder.setPositiveButton(R.string.pw4remindermessageyesbutton, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveRouteDesigner(closeRouteDesigner, true, showEditDetails);
				
			}
		});
		builder.setNeutralButton(R.string.pw4remindermessagenobutton, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveRouteDesigner(closeRouteDesigner, false, showEditDetails);
				
			}
		});
		builder.setNegativeButton(R.string.cancelstring, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
				
			}
		});
		
		
		builder.setCancelable(true);
		// inSubActivity is set while the dialog is up; Cancel and back dismiss it without saving.
		inSubActivity=true;
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	// *****************************************
	
	
	
	//Imports the files in gImportFilesList into the native lib on a background thread
	private void doImportMultiple(final boolean saveAsTraps, final boolean makeAreas, final boolean importUri) {
		
		// With nothing to import, no progress dialog is shown and the importing flag is cleared.
		if ((gImportFilesList == null) || (gImportFilesList.length == 0)) {
			gImportingAFile = false;
			return;
		}
		// Counters are reset before the worker starts, so a previous import's values are not
		// reported.
		gImportSuccessCount= 0;
		gImportCurrentIndex = 0;
		gImportingAFile = true;
		PathAwayApp.progressDialog = new ProgressDialog(this);
		PathAwayApp.progressDialog.setMessage("Importing");
		PathAwayApp.progressDialog.setIndeterminate(false);
		PathAwayApp.progressDialog.setCancelable(false);
		
		PathAwayApp.progressDialog.setCanceledOnTouchOutside(false);
		PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		nativeLib.setProgressState(0);// set initial state for running
		PathAwayApp.progressDialog.setMax(100);
		
		//Add a cancel button to the progress dialog
		PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The cancel button only sets state 1 for the native side; this loop has no cancel
				// check of its own and ends when importDataFile returns nonzero or the list runs
				// out.
				nativeLib.setProgressState(1);// set to cancel 
				gInputFileArray = null;
				gImportingAFile = false;
				return;
				
			}
		});
	
		inSubActivity=true;
		PathAwayApp.progressDialog.show();
		// The first update task runs 1000 ms after the dialog appears.
		mHandler.postDelayed(mUpdateTimeTask, 1 * 1000);
	
		// Pause our file observers while importing
		try {
			// The observers stay stopped for the whole import and are restarted only in the final
			// UI-thread block, on both success and failure.
			if (mMainObserver != null)
				mMainObserver.stopWatching();
			if (mExternalObserver != null)
				mExternalObserver.stopWatching();
			
			
		} catch (Exception e) {
			Globals.LogException("PathAway", "Failed MainObserver.stopWatching", e);
		}
		nativeLib.prepareImportDataFiles();
		//Prepare to run in the background...
	
	
		nativeLib.prepareForJNIBackgroundThread();
		Globals.gInJNIBackgroundThread = true;
		
		final Thread backgroundLoadThread= new Thread () {
					public void run() {
						Globals.gInJNIBackgroundThread = true;
						nativeLib.startJNIBackgroundThread(); 
						gImportCurrentIndex = 0;
						
						while (gImportCurrentIndex < gImportFilesList.length) {
							String currentInputFile = gImportFilesList[gImportCurrentIndex];
							if (currentInputFile == null) {
								// A null entry is skipped with -1, but a later importDataFile call
								// overwrites progressErr, so -1 survives only if no file follows.
								progressErr = -1;
								gImportCurrentIndex++;
								continue;
							}
							
							if (importUri) {
								// A Uri is first copied into the mass directory, and the native
								// import is given the copy's absolute path.
								File fl = Globals.copyUriToFolder(getContentResolver(), Uri.parse(currentInputFile), Globals.getMassDirNBS());
								currentInputFile = fl.getAbsolutePath();
							}
							
							Thread updateThread= new Thread () {
								public void run() {
									if (gImportFilesList == null)
										return;
									final int numItems = gImportFilesList.length;
									String mStr;
									if (gImportCurrentIndex < numItems) {
										String mItem = gImportFilesList[gImportCurrentIndex];
										try {
											// The decoded name is used only for the progress
											// message; the undecoded entry is what gets imported.
											mItem= URLDecoder.decode(mItem, "UTF-8");
										} catch (UnsupportedEncodingException e1) {
											e1.printStackTrace();
										}
										int curOne = gImportCurrentIndex;
										
										nativeLib.setProgressState(0);
										File f = new File(mItem);
										mStr = f.getName();
										if (PathAwayApp.progressDialog != null)
											PathAwayApp.progressDialog.setMessage("Importing: " +Integer.toString( curOne  + 1) + " of " + Integer.toString(numItems) + " \n" + mStr); 
										
									}
								}
							};
		
							// The message runnable reads gImportCurrentIndex when it runs, not
							// when it is posted, so it may show a later file. Index 2 of 5 files
							// shows "Importing: 3 of 5".
							mainActivity.runOnUiThread(updateThread);
							
							//Now import the actual data file..
							progressErr = nativeLib.importDataFile("",  currentInputFile, saveAsTraps ? 1 : 0, makeAreas ? 1 : 0, importUri);
							// The first nonzero result stops the loop with gImportCurrentIndex
							// still on the failing file, which the UI block uses to name that file
							// in the report.
							if (progressErr != 0)
								break;
							// Counts only files imported before the loop stopped.
							gImportSuccessCount++;
							gImportCurrentIndex++;
							
						} // while gImportCurrentIndex
						
						// The background JNI session is stopped before the UI-thread block calls
						// attachMainThread.
						nativeLib.stopJNIBackgroundThread();
						//back into the UI thread....
						Thread updateThread = new Thread () {
							public void run() {
								nativeLib.attachMainThread();
								//back in the UI thread...
								Globals.gInJNIBackgroundThread = false;
								boolean mergedP = false;
								// Record update flags are cleared and dbChanged runs only when
								// every file succeeded and isCrawfisherPRO is true.
								if (progressErr == 0) {
									mergedP = Globals.isCrawfisherPRO();
									if (mergedP) {
										pathAwayDB.clearAllRecordUpdateFlags(PathAwayPro.this, true, true, false );
										dbChanged();
									}
									// A single file is reported by its own entry, several files as
									// "Multiple Files".
									if (gImportFilesList.length == 1) {
										reportImportDataFile("", gImportFilesList[0], progressErr);
									} else {
										reportImportDataFile("", "Multiple Files", progressErr);
									}
									nativeLib.centerOnImportBounds();
								} else {
									reportImportDataFile("", gImportFilesList[gImportCurrentIndex], progressErr);
									
								}
	
	
								closeProgressBar(); 
								if (mMainObserver != null)
									mMainObserver.startWatching();
								if (mExternalObserver != null)
									mExternalObserver.startWatching();
								gImportingAFile = false;
								if (mView != null)
									mView.pwInvalidate();
								tiledDashVerticalSizerView.invalidate();
								tiledDashView.pwInvalidate();
								tiledDashSizerView.invalidate();
								// The list is cleared last because the reporting above still reads
								// it; the progress runnable checks it for null.
								gImportFilesList = null;
								
							}
						};
						mainActivity.runOnUiThread(updateThread);
					} // --run()
		};
		
		try {
			// Runs the import thread at the highest Java thread priority; if setting it fails, the
			// import still starts.
			if (backgroundLoadThread.getPriority() < Thread.MAX_PRIORITY)
				backgroundLoadThread.setPriority(Thread.MAX_PRIORITY);
		} catch (Exception e) {
			Globals.LogException("PathAway", "Could not set Thread Priority", e);
		}

		backgroundLoadThread.start();
		
		return;
	}

//*********************************************************************************
		
// Handler used to post mUpdateTimeTask
private Handler mHandler = new Handler();

//The file observers, paused while importing
private Observer mMainObserver;

private Observer mExternalObserver;

//*********************************************************************************
int progressErr = 0;
int gImportCurrentIndex= 0;
int gImportSuccessCount = 0;


}
