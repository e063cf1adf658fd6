/*
 * Runs FileDialog over a temporary tree: a maps folder holding area.kml, plus track.gpx, notes.TXT
 * and program.exe at the root. Each test opens the dialog with a start path, a selection mode and
 * a multi-select flag, clicks rows and buttons, and checks the result Intent and
 * Globals.gSelectedFoldersList. In these tests mode 1 returns files and mode 2 returns the folder
 * browsed to. The helpers find rows by the text they list, send clicks through the ListView, and
 * answer the new-folder prompt.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	String root;

	@Before
	public void setUp() throws Exception {
		root = tmp.getRoot().getPath();
		new File(root, "maps").mkdir();
		new File(root, "maps/area.kml").createNewFile();
		new File(root, "track.gpx").createNewFile();
		new File(root, "notes.TXT").createNewFile();
		new File(root, "program.exe").createNewFile();
		// Cleared so a list left by an earlier test can't satisfy this one.
		Globals.gSelectedFoldersList = null;
	}

	FileDialog open(int selectionMode, boolean multiSelect) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDialog.class);
		intent.putExtra(FileDialog.START_PATH, root);
		intent.putExtra(FileDialog.SELECTION_MODE, selectionMode);
		intent.putExtra(FileDialog.MULTI_SELECT, multiSelect);
		return Robolectric.buildActivity(FileDialog.class, intent).setup().get();
	}

	static int row(FileDialog d, String name) {
		ListAdapter adapter = d.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Items are either maps whose "key" entry is the name or objects matched by toString;
			// -1 means the name isn't listed.
			if (name.equals(item instanceof Map ? ((Map<?, ?>) item).get("key") : item.toString()))
				return i;
		}
		return -1;
	}

	static void clickRow(FileDialog d, String name) {
		int position = row(d, name);
		ListView list = d.getListView();
		// Builds the row view and clicks through the ListView so the dialog's item handler runs as
		// for a tap.
		list.performItemClick(d.getListAdapter().getView(position, null, list), position, position);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	@Test
	public void browsesIntoAFolderListingFoldersAndSupportedFiles() {
		FileDialog d = open(1, false);
		assertTrue(row(d, "maps") >= 0);
		// Rows are ordered maps, notes.TXT, track.gpx, and program.exe is not listed at all.
		assertTrue(row(d, "maps") < row(d, "notes.TXT"));
		assertTrue(row(d, "notes.TXT") < row(d, "track.gpx"));
		assertEquals(-1, row(d, "program.exe"));

		clickRow(d, "maps");
		assertTrue(((TextView) d.findViewById(R.id.path)).getText().toString().endsWith(root + "/maps"));
		assertTrue(row(d, "area.kml") >= 0);
		assertEquals(-1, row(d, "track.gpx"));
		// The "../" row goes back up to the parent folder.
		clickRow(d, "../");
		assertTrue(row(d, "track.gpx") >= 0);
	}

	@Test
	public void picksAFile() {
		FileDialog d = open(1, false);
		// Select stays disabled until a file row is clicked.
		assertFalse(d.findViewById(R.id.fdButtonSelect).isEnabled());
		clickRow(d, "track.gpx");
		click(d, R.id.fdButtonSelect);
		assertTrue(d.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		assertEquals(root + "/track.gpx", shadowOf(d).getResultIntent().getStringExtra(FileDialog.RESULT_PATH));
	}

	@Test
	public void selectAllReturnsTheFilesButNotTheFolders() {
		FileDialog d = open(1, true);
		click(d, R.id.toggleselectall);
		// With multi-select, fdButtonCreate confirms: RESULT_PATH is the folder, and the checked
		// file paths go to gSelectedFoldersList, maps left out.
		click(d, R.id.fdButtonCreate);
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		Intent result = shadowOf(d).getResultIntent();
		assertTrue(result.getBooleanExtra(FileDialog.MULTI_SELECT, false));
		assertEquals(root, result.getStringExtra(FileDialog.RESULT_PATH));
		// Sorted copy, since the order of the list isn't asserted.
		String[] selected = Globals.gSelectedFoldersList.clone();
		Arrays.sort(selected);
		assertArrayEquals(new String[] {root + "/notes.TXT", root + "/track.gpx"}, selected);

		// a later confirm with nothing checked hands back none of those files
		click(open(1, true), R.id.fdButtonCreate);
		assertEquals(0, Globals.gSelectedFoldersList.length);
	}

	@Test
	public void selectsTheFolderBrowsedTo() {
		FileDialog d = open(2, false);
		clickRow(d, "maps");
		click(d, R.id.fdButtonCreate);
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		assertEquals(root + "/maps", shadowOf(d).getResultIntent().getStringExtra(FileDialog.RESULT_PATH));
		// Folder mode also puts its one path in gSelectedFoldersList.
		assertArrayEquals(new String[] {root + "/maps"}, Globals.gSelectedFoldersList);
	}

	@Test
	public void createsAFolderAndRefusesAnEmptyName() {
		FileDialog d = open(2, false);
		newFolder(d, "exports");
		assertTrue(new File(root, "exports").isDirectory());
		assertTrue(row(d, "exports") >= 0);

		String[] before = new File(root).list();
		newFolder(d, "");
		// An empty name creates nothing and the dialog stays open.
		assertEquals(before.length, new File(root).list().length);
		assertFalse(d.isFinishing());
		// the alert names the folder that is already there
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("[] " + d.getString(R.string.folderexistsstring), shadowOf(alert).getTitle().toString());
	}

	static void newFolder(FileDialog d, String name) {
		click(d, R.id.fdButtonNewFolder);
		// The prompt's view is the name field; after the positive click the main looper is idled
		// so the handler finishes before the test checks the folder.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText(name);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
