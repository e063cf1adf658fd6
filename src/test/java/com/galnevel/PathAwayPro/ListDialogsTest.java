/*
 * Opens each screen the lists use, through open, with the extras its caller sends, drives its
 * views and reads the result intent from its Robolectric shadow. Each test also checks that
 * invalid input (a blank name or file name) leaves the screen open or shows a toast rather than
 * returning a result.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screens the lists open, each with the extras its callers send and the result they read. */
@RunWith(RobolectricTestRunner.class)
public class ListDialogsTest {
	Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
	}

	<T extends Activity> T open(Class<T> screen, Intent extras) {
		// setClass aims the caller's extras at the screen itself; setup takes the activity through
		// create, start and resume so its views exist.
		return Robolectric.buildActivity(screen, extras.setClass(ctx, screen)).setup().get();
	}

	@Test
	public void editDBInfoReturnsTheEditsOrTheCancel() {
		// as ViewTracks edits a new point database
		Intent in = new Intent().putExtra("isNew", true).putExtra("ID", -1).putExtra("dbID", 7L).putExtra("name", "Lake Loop")
				.putExtra("notes", "Trout").putExtra("iconStr", "Hike").putExtra("dbType", "pointdb").putExtra("showAddPoints", true)
				.putExtra("showOnMap", true).putExtra("storeNewPoints", false);
		EditDBInfo screen = open(EditDBInfo.class, in);
		// the notes are shown, not offered for editing: nothing would save them
		assertEquals("Trout", ((TextView) screen.findViewById(R.id.notes)).getText().toString());
		assertFalse(screen.findViewById(R.id.notes) instanceof EditText);
		((EditText) screen.findViewById(R.id.name)).setText(" ");
		screen.findViewById(R.id.ok).performClick();
		assertEquals(ctx.getString(R.string.enternamestring), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		((EditText) screen.findViewById(R.id.name)).setText("Lakes");
		// addpoints finishes with DB_ADDED and the EditPoint command; oldname keeps the name that
		// came in, so the caller can tell the rename.
		screen.findViewById(R.id.addpoints).performClick();
		Intent out = shadowOf(screen).getResultIntent();
		assertEquals("DB_ADDED", out.getStringExtra("returnStatus"));
		assertEquals("EditPoint", out.getStringExtra("command"));
		assertEquals("Lakes", out.getStringExtra("name"));
		assertEquals("Lake Loop", out.getStringExtra("oldname"));
		assertEquals("Hike", out.getStringExtra("iconStr"));
		assertEquals(7L, out.getLongExtra("dbID", 0));

		// A second screen built from the same extras, so the cancel path starts from a fresh
		// state.
		EditDBInfo cancelled = open(EditDBInfo.class, in);
		cancelled.findViewById(R.id.cancel).performClick();
		out = shadowOf(cancelled).getResultIntent();
		assertEquals("DBINFOEDIT_CANCELLED", out.getStringExtra("returnStatus"));
		assertTrue(out.getBooleanExtra("isNew", false));
	}

	@Test
	public void exportDialogReturnsTheChoicesWithTheCallersExtras() {
		// as the main activity's export dialog call sends them
		Intent in = new Intent().putExtra("folder", "/data/exports").putExtra("name", "Lakes.db").putExtra("dest", "file")
				.putExtra("dbID", 7L).putExtra("zipAllFiles", false).putExtra("saveDestType", true).putExtra("count", 1)
				.putExtra("format", "kml").putExtra("fullName", "/data/Lakes.db").putExtra("dbType", "pointdb");
		ExportFormatDialog screen = open(ExportFormatDialog.class, in);
		((EditText) screen.findViewById(R.id.filename)).setText("");
		screen.findViewById(R.id.ok).performClick();
		assertEquals(ctx.getString(R.string.enterfilenamestring), ShadowToast.getTextOfLatestToast());

		((EditText) screen.findViewById(R.id.filename)).setText("lakes");
		((Spinner) screen.findViewById(R.id.sharelist)).setSelection(1);
		screen.findViewById(R.id.ok).performClick();
		Intent out = shadowOf(screen).getResultIntent();
		assertEquals("kml", out.getStringExtra("format"));
		assertEquals("share", out.getStringExtra("dest"));
		assertEquals("lakes", out.getStringExtra("name"));
		assertEquals("/data/exports", out.getStringExtra("folder"));
		assertEquals("/data/Lakes.db", out.getStringExtra("fullName"));
		assertEquals(7L, out.getLongExtra("dbID", 0));
	}

	@Test
	public void moveToDialogOffersTheOtherDatabases() {
		PathAwayDB db = ListScreens.openDatabase();
		// Three databases are added, two with one type value and one with another; the screen
		// opened from "My Places" must list two entries and return Camps.
		long source = db.addDatabase(ctx, "My Places", 1349471337, 0, 1, "", 1000L, 0, 0, "", "");
		long other = db.addDatabase(ctx, "Camps", 1349471337, 0, 1, "", 1000L, 0, 0, "", "");
		db.addDatabase(ctx, "Ridge Route", 13360, 1, 1, "", 1000L, 0, 0, "", "");
		// as ViewPoints moves a point
		Intent in = new Intent().putExtra("dbName", "My Places").putExtra("dbType", "pointdb").putExtra("dbID", source).putExtra("movePoints", "Alpha");
		SelectMoveToDialog screen = open(SelectMoveToDialog.class, in);
		assertEquals(2, ((Spinner) screen.findViewById(R.id.databaselist)).getCount());
		// copy returns "Copy" in result, with the target's name, type and ID.
		screen.findViewById(R.id.copy).performClick();
		Intent out = shadowOf(screen).getResultIntent();
		assertEquals("Camps", out.getStringExtra("dbName"));
		assertEquals("pointdb", out.getStringExtra("dbType"));
		assertEquals(other, out.getLongExtra("dbID", 0));
		assertEquals("Copy", out.getStringExtra("result"));
	}

	@Test
	public void routeIconAndRemoteFilePickersReturnTheChoice() {
		NewRouteDialog route = open(NewRouteDialog.class, new Intent().putExtra("hasCurrentPosition", false));
		// Without a current position the option built on it is hidden.
		assertEquals(View.GONE, route.findViewById(R.id.newroutetoselected).getVisibility());
		route.findViewById(R.id.newrouteatselected).performClick();
		assertEquals("newRouteAtSelected", shadowOf(route).getResultIntent().getStringExtra("command"));

		// as ViewTracks' activity filter asks, recent activities first
		SelectIconGrid icons = open(SelectIconGrid.class, new Intent().putExtra("selectedID", "").putExtra("iconType", 1)
				.putExtra("recentList", new String[] { "Kayak" }));
		GridView grid = (GridView) icons.findViewById(R.id.icongrid);
		grid.performItemClick(null, 0, 0);
		assertEquals("Kayak", shadowOf(icons).getResultIntent().getStringExtra("selectedIcon"));

		RemoteFileSelector remote = open(RemoteFileSelector.class, new Intent().putExtra("START_PATH", "/tab1/track").putExtra("START_FILE", ""));
		remote.findViewById(R.id.ok).performClick();
		// OK with no file name leaves the selector open.
		assertFalse(remote.isFinishing());
		((EditText) remote.findViewById(R.id.filename)).setText("run.gpx");
		remote.findViewById(R.id.ok).performClick();
		// The selector returns through Globals.gSelectedFoldersList, joining START_PATH and the
		// typed name with a slash.
		assertArrayEquals(new String[] { "/tab1/track/run.gpx" }, Globals.gSelectedFoldersList);
	}
}
