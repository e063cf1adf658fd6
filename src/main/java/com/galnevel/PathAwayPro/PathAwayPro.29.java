package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Activity hosting the map view, drawer, popup menu, toolbars and tiled dash. Methods that change
 * views return early when Globals.gInJNIBackgroundThread is set.
 */
public class PathAwayPro 
extends Activity
implements
View.OnTouchListener, 
ExpandableListView.OnGroupClickListener,
ExpandableListView.OnChildClickListener,
SharedPreferences.OnSharedPreferenceChangeListener,
PWListener

{
	public NativeLib nativeLib;

	private PathAwayView mView;
	LinearLayout mainLayout;

	private DrawerLayout mDrawerLayout;
	private ExpandableListView mDrawerList;
	private PopupWindow mPopupMenu;

	private LinearLayout toolBarLayout;
	private LinearLayout modeCommandBarLayout;
	private RelativeLayout topBarMainLayout;

	private RelativeLayout interactiveHelpMainLayout = null;
	private RelativeLayout centerGPSMainLayout = null;  // top-level layout for center/GPS buttons
	private RelativeLayout zoomToolbarMainLayout = null;
	private RelativeLayout topRightToolbarMainLayout = null;

	private LinearLayout centerGPSLayout = null;  // layout with center/GPS buttons
	private LinearLayout zoomToolbarLayout = null;  // layout with zoom buttons
	HorizontalScrollView tiledDashScrollView = null;  // displays whole tiled dash, scrolling it to see if required
	ScrollView tiledDashLandscapeScrollView = null;
	private TiledDashView tiledDashView = null;
	public int tiledHelpHeight = 0;
	public int tiledHelpWidth = 0;

	private LinearLayout rightToolbarLayout = null;
	private LinearLayout bottomRightToolbarLayout = null;

	private Handler mHandler = new Handler();

	private boolean mMapLayerReady = false;  // true if map layer proportions available
	private boolean mDashLayerReady = false;  // true if dash proportions available

	boolean mToolbarsAreHidden = false;  // true if toolbar is hidden
	boolean mDashboardIsHidden = false;  // true if dash is hidden

	boolean showingZoomControls = true;		// true if zoom controls are showing
	int gViewMode = 0;

	/**
	 * Static so the menu ID chosen in showDropDownMenu is still there when onCreateContextMenu
	 * runs.
	 */
	static int mContextMenuID = 0;

	/*
	 *  Context menu of available SL's
	 * 	Click on context menu item causes onContextItemSelected() to be called 
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		PWSLInfo items[] = nativeLib.getSLInfo(mContextMenuID);
		for (PWSLInfo item: items) {
			// Each item is added with its commandID as the menu item ID, so onContextItemSelected
			// receives the command directly.
			menu.add(0, item.commandID, 0, iLoadResString(item.stringID));
		}
	}

	private void iCreateDragObject(int groupId, int groupPos, int childPos, int x, int y, int wd, int ht) {
		tiledDashView.createDragObject(groupId, groupPos, childPos, x, y, wd, ht);
	}

	private void iMoveDragObject(int x, int y) {
		tiledDashView.moveDragObject(x, y);
	}

	private void iRemoveDragObject() {
		tiledDashView.removeDragObject();
	}


	private void addDetailToContextMenu(PWSLInfo[] items, int menuID) {

		String selText;
		String text;
		for (PWSLInfo item: items) {
			if (item.commandID == 1537) {
				String activityIconImage = nativeLib.getActivityIconImage();
				// With no activity icon, the detail falls back to the undefined string and the
				// bitmap ID is cleared to 0.
				if (activityIconImage == null) {
					selText = getResources().getString(R.string.undefinedstring);
					item.bitmapNormalDirectID = 0;
				}
				else {
					text = getResources().getString(Util.getActivityIconTitle(activityIconImage));
					item.bitmapNormalDirectID = Util.getActivityIconResID(activityIconImage);
					selText = text;
				}
				item.detailText = selText;
			}
			else if ((item.commandID == 1538) || (item.commandID == 1530)) {
				selText = nativeLib.getRouteNameLabel();
				// A null or empty route name is shown as the none string.
				if ((selText == null) || (selText.length() <= 0)) {
					selText = getResources().getString(R.string.nonestring);
				}
				item.detailText = selText;
			}
			else if (item.detailStringID != 0) {
				text = getResources().getString(item.detailStringID);
				if (text != null) {
					item.detailText = text;
				}
			}
		}
	}

	private void showDropDownMenu(int menuID, int menuToolID, int groupNr) {

		// Stored before the menu opens because onCreateContextMenu reads this ID to rebuild the
		// same item list.
		mContextMenuID = menuID;

		// display context menu for selected dropdown button 
		PWSLInfo items[];
		View view = findSubViewById(toolBarLayout, menuToolID);
		if (view != null) {

			int location[] = new int[2];
			view.getLocationInWindow(location);
			int btnLeft = location[0];
			int btnTop = location[1];

			items = nativeLib.getSLInfo(menuID);
			addDetailToContextMenu(items, menuID);
			// The menu is anchored just below the button, at its window top plus its height.
			// Nothing is shown if the button is not in toolBarLayout.
			iShowContextSLMenu(items, items.length, btnLeft, btnTop+view.getHeight());
		}
	}

	private void showAddPointMenu(int menuToolID, int flag) {
		showDropDownMenu(22301, menuToolID, flag);
	}

	private void showTargetMenu(int menuToolID, int flag) {
		showDropDownMenu(22310, menuToolID, flag);
	}

	private void showRouteMenu(int menuToolID, int flag) {
		showDropDownMenu(22998, menuToolID, flag);
	}

	private void showGPSMenu(int menuToolID, int flag) {
		showDropDownMenu(22308, menuToolID, flag);
	}

	private void showActivityMenu(int menuToolID, int flag) {
		showDropDownMenu(22999, menuToolID, flag);
	}

	private void showActivityRunningMenu(int menuToolID, int flag) {
		showDropDownMenu(22302, menuToolID, flag);
	}

	private void showActivityStoppedMenu(int menuToolID, int flag) {
		showDropDownMenu(22300, menuToolID, flag);
	}

	private void relayoutMain() {
		try {
			LinearLayout main = mainLayout;
			if (main != null) {
				main.requestLayout();

				if (mView != null) {
					mView.requestLayout();
					mView.getParent().requestLayout();
					mView.pwInvalidate();
				}
			}
		}
		catch (Exception e) {
			Globals.LogException("PathAway", "relayoutMain : ", e);
		}
	}

	private void relayoutAll() {

		// The dashboard visibility is always set to true here before the repaint.
		setDashboardVisibility(true);

		// try to force a full repaint
		relayoutMain();
	}

	private void resizeView(View v, int wd, int ht) {
		if (v == null) return;
		try {
			android.view.ViewGroup.LayoutParams lpv = v.getLayoutParams();
			lpv.width = wd;
			lpv.height = ht;
			// The view's parameters are replaced with FrameLayout parameters, so the view is
			// expected to sit in a FrameLayout.
			v.setLayoutParams(new FrameLayout.LayoutParams(wd, ht));
			v.requestLayout();
			v.invalidate();
			// Any exception, including one from a null scroll view or dash view, is only logged
			// and skips the remaining steps.
			relayoutAll();
			
			tiledDashScrollView.requestLayout();
			tiledDashLandscapeScrollView.requestLayout();
			tiledDashView.recalc();
			tiledDashView.requestLayout();
		}
		catch (Exception e) {
			Globals.LogException("PathAway", "resizeView : ", e);		
		}
	}

	boolean inIdleMode() {
		// Idle only when no popup menu is showing and the drawer is closed.
		if (mPopupMenu != null) {
			if (mPopupMenu.isShowing()) {
				return false;
			}
		}
		return !mDrawerLayout.isDrawerOpen(mDrawerList);
	}

	void stopTempShowTimer() {
		// Views may only be changed off the JNI background thread. Calls made there are dropped,
		// not deferred.
		if (Globals.gInJNIBackgroundThread) return;  // not suitable thread
		Globals.tempShowToolbarTimerCount = 0;
		nativeLib.tempRestoreToolbar();
	}

	// show temporary toolbar, handleTempShowToolbarTimer runs after 1 second
	void iTempShowToolbar() {

		if (Globals.gInJNIBackgroundThread) return;  // not suitable thread
		Globals.resetIdle();
		iShowToolbar(true);

		// Each call posts another run, and earlier pending runs are not removed.
		mHandler.postDelayed(handleTempShowToolbarTimer, 1000);
	}

	// actual show or hide toolbar
	void iShowToolbar(boolean bShow) {

		if (Globals.gInJNIBackgroundThread) return;  // not suitable thread
		Globals.resetIdle();

		// The hidden flag is recorded first so iSetViewer can restore the same state through
		// showToolbar(!mToolbarsAreHidden).
		mToolbarsAreHidden = !bShow;
		showToolbar(bShow);
		relayoutAll();
	}

	// show hidden dashboard
	void iShowDashboard(boolean bShowDashboard) {
		if (Globals.gInJNIBackgroundThread) return;  // not suitable thread

		mDashboardIsHidden = !bShowDashboard;
		relayoutAll();
	}

	private void resizeTiledHelpView(RelativeLayout view, int wd, int ht) {
		android.view.ViewGroup.LayoutParams lpv = view.getLayoutParams();
		lpv.width = wd;
		lpv.height = ht;
		// The new parameters carry only the bottom alignment. Other rules on the previous
		// parameters are not kept.
		RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(wd, ht);
		relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		view.setLayoutParams(relLayoutParams);
		view.requestLayout();
		view.invalidate();
		relayoutAll();
	}

	public void resizeTiledHelpHeight(int nHt)
	{
		if (Globals.gHasInteractiveHelp) {
			tiledHelpHeight = nHt;
			resizeTiledHelpView(interactiveHelpMainLayout, LinearLayout.LayoutParams.FILL_PARENT, tiledHelpHeight);
		}
	}

	public void resizeTiledHelpWidth(int nWd)
	{
		if (Globals.gHasInteractiveHelp) {
			tiledHelpWidth = nWd;
			resizeTiledHelpView(interactiveHelpMainLayout, tiledHelpWidth, LinearLayout.LayoutParams.FILL_PARENT);
		}
	}

	private void iResizeTiledDashHeight(int nHt)
	{
		resizeView(tiledDashView, LinearLayout.LayoutParams.FILL_PARENT, nHt);			
	}

	private void iFinishResizeTiledDashHeight(int nHt)
	{
		resizeView(tiledDashView, LinearLayout.LayoutParams.FILL_PARENT, nHt);			
	}

	private void iResizeTiledDashWidth(int nWd)
	{
		resizeView(tiledDashView, nWd, LinearLayout.LayoutParams.FILL_PARENT);			
	}

	private void iFinishResizeTiledDashWidth(int nWd)
	{
		resizeView(tiledDashView, nWd, LinearLayout.LayoutParams.FILL_PARENT);			
	}

	void showToolbar(boolean bShow)
	{    		
		if (Globals.gInJNIBackgroundThread) return;  // not suitable thread

		// zoom toolbar and center GPS buttons only show with zoom controls in view modes 2 and 0
		boolean showCrawfisher = false;
		// Zoom and center/GPS bars show only when the toolbar is shown, zoom controls are on and
		// the view mode is 0 or 2. Otherwise they become INVISIBLE and keep their space.
		if (showingZoomControls && bShow) {
			if ((gViewMode == 2) || (gViewMode == 0)) {
				showCrawfisher = true;
			}
			else {
				showCrawfisher = false;
			}
		}

		if (showCrawfisher) {
			// The top-right toolbar is made visible in both branches whenever isCrawfisher() is
			// true and the layout exists.
			if (Globals.isCrawfisher() && (topRightToolbarMainLayout != null)) {
				topRightToolbarMainLayout.setVisibility(View.VISIBLE);
			}

			// Main zoom toolbar and centergps buttons. 
			if (centerGPSMainLayout != null) {
				centerGPSMainLayout.setVisibility(View.VISIBLE);
			}
			// Main zoom toolbar and centergps buttons. 
			if (zoomToolbarMainLayout != null) {
				zoomToolbarMainLayout.setVisibility(View.VISIBLE);
			}

			Rect zoomRect = iGetZoomBarRect();
			if (zoomRect != null) {
				// The zoom bar size is reported to native code only while the bar is shown and its
				// bounds pass iGetZoomBarRect.
				nativeLib.reportZoomBarSize(zoomRect.left, zoomRect.top, zoomRect.width(), zoomRect.height());
			}
		}
		else {
			if (Globals.isCrawfisher() && (topRightToolbarMainLayout != null)) {
				topRightToolbarMainLayout.setVisibility(View.VISIBLE);
			}

			// Main zoom toolbar and centergps buttons. 
			if (centerGPSMainLayout != null) {
				centerGPSMainLayout.setVisibility(View.INVISIBLE);
			}
			// Main zoom toolbar and centergps buttons. 
			if (zoomToolbarMainLayout != null) {
				zoomToolbarMainLayout.setVisibility(View.INVISIBLE);
			}
		}

		if (topBarMainLayout != null) {
			// Unlike the zoom bars, the top bar uses GONE, so hiding it frees its space.
			int flags = bShow ? View.VISIBLE : View.GONE;
			topBarMainLayout.setVisibility(flags);
		}
	}

	/**
	 * Accepts 0 up to the larger of screenWd - 1 and screenHt, so one bound serves both x and y.
	 * With screenWd 480 and screenHt 800: -1 is rejected, 600 and 800 pass, and 801 is rejected.
	 */
	boolean screenCoordValid(int val) {
		if (val < 0) {
			return false;
		}
		if (val < Globals.screenWd) {
			return true;
		}
		if (val > Globals.screenHt) {
			return false;
		}

		return true;
	}
	private Rect iGetZoomBarRect()
	{
		RelativeLayout curLayout = zoomToolbarMainLayout;
		Rect boundRect = null;

		// Returns null until both layer proportions are known and the zoom layout exists with a
		// positive right and bottom edge. Callers then skip reporting the size.
		if ((curLayout != null) && mMapLayerReady && mDashLayerReady)
		{
			int left = curLayout.getLeft();			
			int top = curLayout.getTop();			
			int right = curLayout.getRight();			
			int bottom = curLayout.getBottom();			

			if ((right > 0) && (bottom > 0) && 
					screenCoordValid(left) && screenCoordValid(top) && screenCoordValid(right) && screenCoordValid(bottom)) {
				boundRect = new Rect(left, top,  right, bottom);
			}
		}  // end: if on map layer and dash layout

		return boundRect;
	}

	void showTopbar(boolean bShow) {
		if (Globals.gInJNIBackgroundThread) return;  // not suitable thread
		topBarMainLayout.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}

	private void iSetViewer(int mainViewerType, int toolbarZoomViewType, int toolbarZoomControlType, boolean recalibrate)
		{
		if (Globals.gInJNIBackgroundThread) return;  // not suitable thread
		// Zoom controls are hidden only when the control type is 0 and the view type is not 2.
		// Control type 0 with view type 2 still shows them.
		if ((toolbarZoomControlType == 0) && (toolbarZoomViewType != 2)) {
			showingZoomControls = false;
		}
		else {
			showingZoomControls = true;
		}
		// gViewMode and showingZoomControls must be set before showToolbar, which reads both to
		// decide whether the zoom and center/GPS bars appear.
		gViewMode = toolbarZoomViewType;

		showToolbar(!mToolbarsAreHidden);  // show unless in hidden (temptoolbar) mode
				
		Globals.gDashSpecialOptions = nativeLib.getDashSpecialOptions();

		int wd = nativeLib.getTiledDashWidth();
		int ht = nativeLib.getTiledDashHeight();

		// force ratio independant of settings file
		if (Globals.gDashSpecialOptions == 1) {
			ht = Globals.restrictTiledDashHeight(ht, Globals.screenWd, Globals.screenHt, 3, 4); // ok to change settings
			nativeLib.setTiledDashHeight(ht);
		}
		else {
			wd = Globals.restrictTiledDashWidth(wd, Globals.screenWd, Globals.screenHt, 3, 4); // ok to change settings
			nativeLib.setTiledDashWidth(wd);
		}

		// Option 1 sizes and shows the dash by height and option 2 by width. Any other value hides
		// the dash in both positions.
		if (Globals.gDashSpecialOptions == 1) { 
			iFinishResizeTiledDashHeight(ht);
			setVisibleDash(nativeLib.isTiledDashVisible(), false);
		}
		else if (Globals.gDashSpecialOptions == 2) { 
			iFinishResizeTiledDashWidth(wd);
			setVisibleDash( false, nativeLib.isTiledDashVisible());
		}
		else {
			setVisibleDash(false, false);
		}
	}
	private View findToolWithTextViewById(int toolID) {

		View view = null;

		// Check for views in different layouts. Will return null if not found.

		// Search for button in CenterGPSLayout
		if (centerGPSLayout != null) {
			view = findSubViewById(centerGPSLayout, toolID);
		}
		// The first match wins. This lookup does not search the zoom toolbar, unlike
		// findToolViewById.
		if (view == null) {
			if (toolBarLayout != null) {
				view = findSubViewById(toolBarLayout, toolID);
			}
		}
		if (view == null) {
			if (rightToolbarLayout != null) {
				view = findSubViewById(rightToolbarLayout, toolID);
			}
		}
		if (view == null) {
			if (bottomRightToolbarLayout != null) {
				view = findSubViewById(bottomRightToolbarLayout, toolID);
			}
		}

		return view;
	}

	private View findToolViewById(int toolID) {

		View view = null;
		// Check for views in different layouts. Will return null if not found.
		// Search for button in ZoomToolbarLayout and CenterGPSLayout
		if (zoomToolbarLayout != null) {
			view = findSubViewById(zoomToolbarLayout, toolID);
		}
		if (view == null) {
			if (centerGPSLayout != null) {
				view = findSubViewById(centerGPSLayout, toolID);
			}
		}
		if (view == null) {
			if (toolBarLayout != null) {
				view = findSubViewById(toolBarLayout, toolID);
			}
		}
		if (view == null) {
			if (rightToolbarLayout != null) {
				view = findSubViewById(rightToolbarLayout, toolID);
			}
		}
		if (view == null) {
			if (bottomRightToolbarLayout != null) {
				view = findSubViewById(bottomRightToolbarLayout, toolID);
			}
		}

		return view;
	}

	private void iShowToolButton(int toolID, boolean bShow) {
		View view = findToolViewById(toolID);
		if (view != null) {
			int flags = bShow ? View.VISIBLE : View.GONE;
			view.setVisibility(flags);
		}
	}

	private void iSetToolItemVisibility(int toolID, int displayMode) {

		// Use alternate method of finding button
		Button imageButton = (Button) findToolWithTextViewById(toolID);

		if (imageButton == null) {
			// Use alternate method of finding button
			imageButton = (Button) findToolViewById(toolID);
		}
		if (imageButton != null) {
			int flags = (displayMode == 0) ? View.GONE : View.VISIBLE;
			imageButton.setVisibility(flags);
		}
	}

	private void iSetCommandBarItemVisibility(int toolID, int displayMode) {
		Button imageButton = (Button) findSubViewById(modeCommandBarLayout, toolID);
		if (imageButton != null) {
			// displayMode 0 hides the button with GONE, and any other value shows it.
			int flags = (displayMode == 0) ? View.GONE : View.VISIBLE;
			imageButton.setVisibility(flags);
		}
	}

	private void iSetToolItemState(int toolID, int enabled, int highlightState, int stateType, int toolBarType)
	{
		// Use alternate method of finding button
		View view = findToolWithTextViewById(toolID);
		if (view != null) {
			// Both lookups may return the same view, which then gets the state twice. Only the
			// second lookup sets the alpha, 0.5 when disabled.
			setToolButtonState(view, highlightState, 2, toolBarType);
		}
		// Use alternate method of finding button
		view = findToolViewById(toolID);

		if (view != null) {
			setToolButtonState(view, highlightState, 2, toolBarType);
			view.setAlpha((enabled != 0) ? 1.0f : 0.5f);
		}
	}

	private void iSetToolEnabled(int toolID, boolean enableFlag)
	{
		// Use alternate method of finding button
		Button imageButton = (Button) findToolWithTextViewById(toolID);
		if (imageButton != null) {
			imageButton.setEnabled(enableFlag);
		}
	}

	private void iSetToolForeColor(int toolID, int foreColor)
	{
		// Use alternate method of finding button
		Button imageButton = (Button) findToolWithTextViewById(toolID);
		if (imageButton == null) {
			// Use alternate method of finding button
			imageButton = (Button) findToolViewById(toolID);
		}
		if (imageButton != null) {
			PWSLInfo info = (PWSLInfo)imageButton.getTag();
			// The raw color, including 0 for unset, is kept in the tag before a system color
			// replaces it for display. The button's tag must hold a PWSLInfo.
			info.foregroundColor = foreColor;
			if (foreColor == 0) {
				// if foreColor not set yet, get system color
				foreColor = nativeLib.getSolidUIForegroundColor();
			}			
			imageButton.setTextColor(foreColor);

			// curState is saved first because the tag's state is overwritten on the next line.
			int curState = info.state;
			info.state = -1;  // force update
			setToolButtonState(imageButton, curState, 2, Globals.TOOLICON_FORTOOLBAR);
		}
	}

	private void iSetToolBackColor(int toolID, int backColor)
	{
		// Use alternate method of finding button
		Button imageButton = (Button) findToolWithTextViewById(toolID);
		if (imageButton == null) {
			// Use alternate method of finding button
			imageButton = (Button) findToolViewById(toolID);
		}
		if (imageButton != null) {

			PWSLInfo info = (PWSLInfo)imageButton.getTag();
			// As with the foreground, 0 is stored as unset and replaced by the system background
			// color only for display.
			info.backgroundColor = backColor;
			if (backColor == 0) {
				// if backColor not set yet, get system color
				backColor = nativeLib.getSolidUIBackgroundColor();
			}			
			imageButton.setBackgroundColor(backColor);
		}
	}

	private void iSetToolItemText(int toolID, String labelText) {

		if (toolID == 1505) {
			// the text of this button is only set on large crawfisher screens in landscape
			boolean dispLandscape = (Globals.screenWd > Globals.screenHt);
			// Large means windowPhysicalSize of at least 700. Landscape means screenWd greater
			// than screenHt.
			if (!Globals.isCrawfisher() || (Globals.windowPhysicalSize < 700) || !dispLandscape) {
				return;	
			}
		}

		Button imageButton = (Button) findToolWithTextViewById(toolID);
		
		
		if (imageButton == null) {
			// Use alternate method of finding button
			imageButton = (Button) findToolViewById(toolID);
		}
		if (imageButton != null) {
			// A null or empty label restores the default text from the tag's stringID. A missing
			// tag is only logged.
			if (labelText != null && labelText.length() != 0) {
				imageButton.setText(labelText);
				return;
			}
			else {
				PWSLInfo info = (PWSLInfo)imageButton.getTag();
				if (info != null) {
					try {
					    String text = iLoadResString(info.stringID);
					    if (text != null) {
							imageButton.setText(text);
						}
					}
					catch (Exception e) {
						Globals.LogException("PathAway", "iSetToolItemText Exception getting stringID: " + info.stringID, e);							
					}
				}
				else {
					Globals.LogD("PathAway", "iSetToolItemText: id not found: " + toolID);
				}
			}
		}
	}


}
