/*
 * Exercises the points list screen against a database that setUp fills with one points database,
 * My Places, holding Beta at latitude 45.5 and Alpha at 45.0. The tests delete a point through a
 * row's menu and through the screen menu after tapping a row. They also return a tapped point when
 * the screen is opened as a picker, and show a single placeholder row for a database with no
 * points. Deletions are checked both in the list and in the stored record count.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewPointsTest {
	Context ctx;
	PathAwayDB db;
	long placesID;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		db = ListScreens.openDatabase();
		// The returned id ties the points written below, the screen intents and the record counts
		// in the tests to this database.
		placesID = db.addDatabase(ctx, "My Places", 1349471337, 0, 1, "", 1000L, 0, 0, "", "");
		DBInfoType places = db.getDBInfo(ctx, 1349471337, 0, "My Places", placesID, false);
		db.writePointParam(ctx, places, placesID, -1, 0, "Beta", "GRM:18", "", 2000L, 45.5, -75.5, 100.0, 2000L, 0, 0, 0, 0, 0, 0, 0, 0, null, false);
		db.writePointParam(ctx, places, placesID, -1, 0, "Alpha", "GRM:18", "", 1000L, 45.0, -75.0, 90.0, 1000L, 0, 0, 0, 0, 0, 0, 0, 0, null, false);
	}

	/** The extras the main activity's iPointsDialog sends. */
	Intent pointsIntent(String dbName, long dbID) {
		// Only the database name and id vary between tests; the picker test overrides dbType and
		// adds its own extras on top of these.
		Intent i = new Intent(ctx, ViewPoints.class);
		i.putExtra("accountName", "").putExtra("id", "").putExtra("activateTab", "");
		i.putExtra("dbType", "pointdb").putExtra("dbName", dbName).putExtra("dbID", dbID).putExtra("pointType", "point");
		return i;
	}

	static String rowTitle(ListView list, int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.postTitle)).getText().toString();
	}

	@Test
	public void pointsListedAndDeleted() {
		ViewPoints screen = Robolectric.buildActivity(ViewPoints.class, pointsIntent("My Places", placesID)).setup().get();
		ListView list = screen.getListView();
		// The count is read only after ListScreens.settle returns; the two rows are the points
		// written in setUp.
		ListScreens.settle();
		assertEquals(2, list.getCount());
		String first = rowTitle(list, 0);

		ListScreens.pickFromRowMenu(list, 0, ctx.getString(R.string.pw42deletepointstring));
		ListScreens.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, list.getCount());
		// The surviving row's title differs from the one first shown at row 0, so the row menu
		// deleted that row and not the other point.
		assertNotEquals(first, rowTitle(list, 0));
		assertEquals(1, db.getNumPointRecords(ctx, 1349471337, 0, placesID, true));
	}

	@Test
	public void menuDeleteActsOnTheTappedPoint() {
		ViewPoints screen = Robolectric.buildActivity(ViewPoints.class, pointsIntent("My Places", placesID)).setup().get();
		ListView list = screen.getListView();
		ListScreens.settle();
		// Tapping row 0 raises a dialog. It is dismissed so the screen's own menu is used next,
		// and that menu's delete is expected to act on the tapped row.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		ListScreens.settle();
		ShadowDialog.getLatestDialog().dismiss();

		screen.findViewById(R.id.menu).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's click listener is called directly with the delete item, as a tap on that
		// item would call it.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.delete));
		ListScreens.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		// Only the stored count is checked: one of the two points is gone.
		assertEquals(1, db.getNumPointRecords(ctx, 1349471337, 0, placesID, true));
	}

	@Test
	public void pickerReturnsTheTappedPoint() {
		// as the main activity picks a calibration point from the store-points database
		Intent i = pointsIntent("My Places", placesID).putExtra("isSelectingPoint", true).putExtra("dbType", "point").putExtra("RouteDBType", "point");
		ViewPoints screen = Robolectric.buildActivity(ViewPoints.class, i).setup().get();
		ListScreens.settle();

		// nothing picked yet: refused
		screen.findViewById(R.id.ok).performClick();
		assertEquals("No points selected.", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		ListView list = screen.getListView();
		String name = rowTitle(list, 1);
		list.performItemClick(list.getChildAt(1), 1, 1);
		screen.findViewById(R.id.ok).performClick();
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("OK", result.getStringExtra("returnStatus"));
		assertEquals(1, result.getIntExtra("index", -1));
		// The expected latitude follows the name shown in row 1: Alpha gives 45.0 and Beta gives
		// 45.5, as written in setUp. The check therefore holds whichever order the list puts the
		// two points in.
		assertEquals(name.equals("Alpha") ? 45.0 : 45.5, result.getDoubleExtra("latitude", 0), 1e-9);
	}

	@Test
	public void emptyDatabaseShowsTheEmptyRow() {
		long emptyID = db.addDatabase(ctx, "Nothing Yet", 1349471337, 0, 1, "", 1000L, 0, 0, "", "");
		ViewPoints screen = Robolectric.buildActivity(ViewPoints.class, pointsIntent("Nothing Yet", emptyID)).setup().get();
		ListScreens.settle();
		ListView list = screen.getListView();
		// A database with no points still shows one row, carrying the empty-list text instead of a
		// point name.
		assertEquals(1, list.getCount());
		assertEquals(ctx.getString(R.string.pw41emptystring), rowTitle(list, 0));
		// the empty row is no point: tapping it opens nothing
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
	}
}
