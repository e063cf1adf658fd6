package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowListEngine.class)
public class ViewTracksTest {
	Context ctx;
	PathAwayDB db;
	long walkID, lakeID;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		ShadowListEngine.reset();
		db = ListScreens.openDatabase();
		walkID = db.addDatabase(ctx, "Morning Walk", 13360, 0, 1, "Hike", 1000L, 0, 0, "", "");
		lakeID = db.addDatabase(ctx, "Lake Loop", 13360, 0, 1, "Hike", 2000L, 0, 0, "", "");
		db.addDatabase(ctx, "Ridge Route", 13360, 1, 1, "", 3000L, 0, 0, "", "");
		Globals.gAppNeedsAllFilesAccess = true;
	}

	@After
	public void tearDown() {
		Globals.gAppNeedsAllFilesAccess = false;
	}

	/** The tracks list as the main activity's iTracksDialog opens it. */
	ViewTracks openTracks() {
		Intent i = new Intent(ctx, ViewTracks.class);
		i.putExtra("accountName", "").putExtra("id", "").putExtra("activateTab", "").putExtra("dbType", "track").putExtra("mode", 0);
		ViewTracks screen = Robolectric.buildActivity(ViewTracks.class, i).setup().get();
		ListScreens.settle();
		return screen;
	}

	static String rowTitle(ListView list, int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.postTitle)).getText().toString().trim();
	}

	@Test
	public void tracksListedSortedAndSearched() {
		ViewTracks screen = openTracks();
		ListView list = screen.getListView();
		assertEquals(ctx.getString(R.string.tracksstring), screen.getTitle().toString());
		assertEquals(2, list.getCount());
		assertEquals("Morning Walk", rowTitle(list, 0));

		screen.findViewById(R.id.menu).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.sortbyname));
		ListScreens.settle();
		assertEquals("Lake Loop", rowTitle(list, 0));
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(ctx).getInt("dblistsortby", 0));

		((EditText) screen.findViewById(R.id.search)).setText("walk");
		ListScreens.settle();
		assertEquals(1, list.getCount());
		assertEquals("Morning Walk", rowTitle(list, 0));

		// switching the list to routes, the search cleared
		((EditText) screen.findViewById(R.id.search)).setText("");
		((Spinner) screen.findViewById(R.id.databasesID)).setSelection(1);
		ListScreens.settle();
		assertEquals(ctx.getString(R.string.routesstring), screen.getTitle().toString());
		assertEquals(1, list.getCount());
		assertEquals("Ridge Route", rowTitle(list, 0));
	}

	@Test
	public void deleteAsksTheEngineAndReportsARefusal() {
		ViewTracks screen = openTracks();
		ShadowListEngine.answer = -1;
		ListScreens.pickFromRowMenu(screen.getListView(), 0, ctx.getString(R.string.pw42deletestring));
		ListScreens.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("delete track " + walkID, ShadowListEngine.requests.get(0));
		assertEquals(ctx.getString(R.string.pw59deletefailed), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void exportThroughTheExportDialog() {
		ViewTracks screen = openTracks();
		ListScreens.pickFromRowMenu(screen.getListView(), 1, ctx.getString(R.string.pw55exportstring));
		Intent toDialog = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(ExportFormatDialog.class.getName(), toDialog.getComponent().getClassName());
		assertEquals("Lake Loop", toDialog.getStringExtra("name"));

		ExportFormatDialog dialog = Robolectric.buildActivity(ExportFormatDialog.class, toDialog).setup().get();
		dialog.findViewById(R.id.ok).performClick();
		shadowOf(screen).receiveResult(toDialog, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		ListScreens.settle();
		assertEquals("export track " + lakeID + " Lake Loop " + Globals.getMassDirNBS() + "/Lake Loop gpx 0", ShadowListEngine.requests.get(0));
		assertEquals(ctx.getString(R.string.completedstring), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}
}
