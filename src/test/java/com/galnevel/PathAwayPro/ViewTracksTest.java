/*
 * Tests the tracks and routes list screen with the engine shadowed by ShadowListEngine, whose
 * requests list and answer field the tests read and set. setUp adds two tracks with the activity
 * Hike and one route. The tests cover sorting, searching and switching the list, a refused delete,
 * exports of one row or two checked rows through ExportFormatDialog, and a bulk delete after a
 * failed export. Globals changed by a test are put back in tearDown.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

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
		// The fourth argument is 0 for the two tracks and 1 for Ridge Route. The assertions find
		// the first two in the tracks list and Ridge Route only after the list switches to routes.
		walkID = db.addDatabase(ctx, "Morning Walk", 13360, 0, 1, "Hike", 1000L, 0, 0, "", "");
		lakeID = db.addDatabase(ctx, "Lake Loop", 13360, 0, 1, "Hike", 2000L, 0, 0, "", "");
		db.addDatabase(ctx, "Ridge Route", 13360, 1, 1, "", 3000L, 0, 0, "", "");
		// All-files access is on by default here. The bulk export tests turn it off to take the
		// scoped-storage path, and tearDown turns it off again.
		Globals.gAppNeedsAllFilesAccess = true;
	}

	@After
	public void tearDown() {
		Globals.gAppNeedsAllFilesAccess = false;
		Globals.gExportFolderUri = null;
		Globals.gExportFolder = "";	// kept by an export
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
		// Sorting by name puts Lake Loop before Morning Walk, L before M, and stores the choice as
		// 1 under dblistsortby.
		assertEquals("Lake Loop", rowTitle(list, 0));
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(ctx).getInt("dblistsortby", 0));

		((EditText) screen.findViewById(R.id.search)).setText("walk");
		ListScreens.settle();
		// The lower-case search walk still matches Morning Walk, so the match ignores case, and
		// Lake Loop is filtered out.
		assertEquals(1, list.getCount());
		assertEquals("Morning Walk", rowTitle(list, 0));

		// an activity search longer than the tracks' activity "Hike" matches neither
		((EditText) screen.findViewById(R.id.search)).setText("a:hikes");
		ListScreens.settle();
		assertEquals(0, list.getCount());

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
		// The engine's answer is set to -1 before the delete, and the screen is then expected to
		// show the delete-failed message.
		ShadowListEngine.answer = -1;
		ListScreens.pickFromRowMenu(screen.getListView(), 0, ctx.getString(R.string.pw42deletestring));
		ListScreens.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("delete track " + walkID, ShadowListEngine.requests.get(0));
		assertEquals(ctx.getString(R.string.pw59deletefailed), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void exportThroughTheExportDialog() {
		ViewTracks screen = openTracks();
		// Row 1 in the default order is Lake Loop. Its menu's export starts ExportFormatDialog for
		// a result, with the track name as the name extra.
		ListScreens.pickFromRowMenu(screen.getListView(), 1, ctx.getString(R.string.pw55exportstring));
		Intent toDialog = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(ExportFormatDialog.class.getName(), toDialog.getComponent().getClassName());
		assertEquals("Lake Loop", toDialog.getStringExtra("name"));

		ExportFormatDialog dialog = Robolectric.buildActivity(ExportFormatDialog.class, toDialog).setup().get();
		dialog.findViewById(R.id.ok).performClick();
		// The dialog's result is handed back to the list screen by hand, as the system would on
		// return from the dialog.
		shadowOf(screen).receiveResult(toDialog, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		ListScreens.settle();
		// The request lists the database id, the name, a path made of getMassDirNBS and the name,
		// then gpx and 0.
		assertEquals("export track " + lakeID + " Lake Loop " + Globals.getMassDirNBS() + "/Lake Loop gpx 0", ShadowListEngine.requests.get(0));
		assertEquals(ctx.getString(R.string.completedstring), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	/** Checks the first two rows in bulk edit and presses Export; returns the export dialog's intent. */
	Intent exportTwoChecked(ViewTracks screen) {
		screen.findViewById(R.id.bulkEdit).performClick();
		ListScreens.settle();
		for (int i = 0; i < 2; i++)
			screen.getListView().getChildAt(i).findViewById(R.id.bulkCheck).performClick();
		screen.findViewById(R.id.exportButton).performClick();
		return shadowOf(screen).getNextStartedActivityForResult().intent;
	}

	/** Waits for the bulk export's result box; returns its message. */
	static String exportResult() throws InterruptedException {
		// The bulk export's result box can appear after the click returns, so it is polled for
		// until the latest dialog is an AlertDialog titled Export Result.
		assertTrue(ServerJobsTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "Export Result".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString())));
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void bulkExportToALocalFileAsksForAFolderFirst() throws Exception {
		Globals.gAppNeedsAllFilesAccess = false;	// scoped storage: exports are copied into a picked folder
		ViewTracks screen = openTracks();
		Intent toDialog = exportTwoChecked(screen);
		ExportFormatDialog dialog = Robolectric.buildActivity(ExportFormatDialog.class, toDialog).setup().get();
		dialog.findViewById(R.id.ok).performClick();
		Intent picker = shadowOf(dialog).getNextStartedActivityForResult().intent;
		// With all-files access off and no export folder kept, OK first starts a tree picker, and
		// the dialog stays open until a folder comes back.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		assertFalse(dialog.isFinishing());

		File folder = new File(ctx.getFilesDir(), "Exports");
		// PickedFolder.serve turns the Exports folder under the files dir into the Uri the picker
		// returns. The dialog then finishes, and its result is passed on to the list screen.
		shadowOf(dialog).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(PickedFolder.serve(folder)));
		assertTrue(dialog.isFinishing());
		shadowOf(screen).receiveResult(toDialog, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		assertEquals("2 " + ctx.getString(R.string.pw59filesexportedsuccessfullystring) + ".\n", exportResult());
		// Each checked track is copied into the picked folder as its name with .gpx appended.
		assertEquals("Morning Walk", new String(Files.readAllBytes(new File(folder, "Morning Walk.gpx").toPath())));
		assertEquals("Lake Loop", new String(Files.readAllBytes(new File(folder, "Lake Loop.gpx").toPath())));
	}

	@Test
	public void bulkDeleteAfterAFailedExportReloadsTheList() throws Exception {
		Globals.gAppNeedsAllFilesAccess = false;
		Globals.gExportFolderUri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AGone");	// a folder no longer there
		ViewTracks screen = openTracks();
		Intent toDialog = exportTwoChecked(screen);
		ExportFormatDialog dialog = Robolectric.buildActivity(ExportFormatDialog.class, toDialog).setup().get();
		dialog.findViewById(R.id.ok).performClick();
		shadowOf(screen).receiveResult(toDialog, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		// With the kept folder unusable, neither of the two files is exported, reported as 0 of 2.
		assertTrue(exportResult().startsWith("0 of 2 "));

		screen.findViewById(R.id.deleteComment).performClick();
		ListScreens.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		// Waits until the engine has logged four requests and no background engine call is
		// running. The empty list then shows that it was reloaded after the deletes.
		assertTrue(ServerJobsTest.waitFor(() -> ShadowListEngine.requests.size() == 4 && !Globals.gInJNIBackgroundThread));
		assertEquals(0, screen.getListView().getCount());
	}
}
