/*
 * Tests ViewBackups on a fresh mass directory for each test. Files written into its backup folder
 * are filtered down to the database's own .bak backups and listed newest first. A row is deleted
 * from the row menu, and restoring one finishes the screen with a RESTOREBACKUP result naming the
 * folder and the file. A second test checks that a folder with no such backup gives an empty list.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewBackupsTest {
	Context ctx;
	File folder;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// System.nanoTime gives each test its own data folder, so files from an earlier test are
		// not listed.
		File data = new File(ctx.getFilesDir(), "data" + System.nanoTime());
		data.mkdirs();
		Globals.setMassDir(data.getAbsolutePath());
		folder = new File(Globals.getBackupFolder());
	}

	File backup(String name, long modified) throws IOException {
		File f = new File(folder, name);
		FileOutputStream out = new FileOutputStream(f);
		// 1500 zero bytes give each backup a nonzero size.
		out.write(new byte[1500]);
		out.close();
		// The modified time sets the list order; e.g. 2000000 sorts above 1000000.
		f.setLastModified(modified);
		return f;
	}

	/** The backups list as the main activity's iViewBackups opens it. */
	ViewBackups openBackups() {
		Intent i = new Intent(ctx, ViewBackups.class).putExtra("what", "nothing");
		ViewBackups screen = Robolectric.buildActivity(ViewBackups.class, i).setup().get();
		ListScreens.settle();
		return screen;
	}

	static String rowTitle(ListView list, int position) {
		// getChildAt counts visible rows from the top, which equals the position while the short
		// list fits on screen.
		return ((TextView) list.getChildAt(position).findViewById(R.id.postTitle)).getText().toString();
	}

	@Test
	public void backupsListedDeletedAndRestored() throws IOException {
		File older = backup(PathAwayDB.getDatabaseName() + ".bak", 1000000L);
		backup(PathAwayDB.getDatabaseName() + ".2.bak", 2000000L);
		backup("notes.txt", 3000000L);
		backup("Other.bak", 3000000L);
		new File(Globals.getMassDir() + PathAwayDB.getDatabaseName()).createNewFile();	// the live database is no backup
		ViewBackups screen = openBackups();
		ListView list = screen.getListView();
		// notes.txt and Other.bak do not match the database's name, so only the two database
		// backups are listed.
		assertEquals(2, list.getCount());
		// The newer .2.bak (2000000) comes first, so position 1 is the older backup that is
		// deleted next.
		assertEquals(PathAwayDB.getDatabaseName() + ".2.bak", rowTitle(list, 0));

		ListScreens.pickFromRowMenu(list, 1, ctx.getString(R.string.pw42deletestring));
		// Confirming the dialog carries out the delete, which removes the file and the row.
		ListScreens.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(older.exists());
		assertEquals(1, list.getCount());

		ListScreens.pickFromRowMenu(list, 0, ctx.getString(R.string.restorestring));
		ListScreens.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		// After confirming, the screen finishes with RESULT_OK and the backup's folder and name as
		// extras for the caller.
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals("RESTOREBACKUP", result.getStringExtra("returnStatus"));
		assertEquals(Globals.getBackupFolder(), result.getStringExtra("folder"));
		assertEquals(PathAwayDB.getDatabaseName() + ".2.bak", result.getStringExtra("fileName"));
	}

	@Test
	public void noBackupsListNothing() throws IOException {
		backup("notes.txt", 1000000L);
		assertEquals(0, openBackups().getListView().getCount());
	}
}
