/*
 * Opens the point media list, the video player, the data folder dialogs and the database report
 * with the extras their callers send, then checks what each shows or returns. Activities are built
 * through NavigationScreensTest.open, and outcomes are read from the shadow activity's result
 * intent or its next started activity. Folder and database work happens under a TemporaryFolder,
 * so every test starts from an empty directory. The report test builds a real PathAwayDB, stores
 * it on the application with setPathAwayDB and only then opens ReportsDialog, which reads from it.
 */
package com.galnevel.PathAwayPro;

import static com.galnevel.PathAwayPro.NavigationScreensTest.open;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A point's media, the data folder choice and the database report. */
@RunWith(RobolectricTestRunner.class)
public class MediaAndSetupScreensTest {
	/**
	 * A new empty directory for each test, removed afterwards; it serves as the folder that must
	 * or must not be writable, and as the data folder for the report database.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pointMediaOpensAVideoInThePlayer() {
		Bundle extras = new Bundle();	// as showPointMedia sends them
		extras.putLong("dbID", 0);
		extras.putString("PointName", "Camp");
		// Three comma-separated entries, the middle one blank; the list must show 2 rows, so the
		// blank entry is dropped and the clip ends up at position 1.
		extras.putString("images", "file:///sdcard/a/photo.jpg, ,file:///sdcard/a/clip.mp4");
		ShowPointMedia a = open(ShowPointMedia.class, extras);
		assertEquals(2, a.getListAdapter().getCount());
		// Clicking position 1, the .mp4 entry, must start ShowVideoPlayer with that uri in the
		// "video" extra.
		a.getListView().performItemClick(null, 1, 1);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowVideoPlayer.class.getName(), started.getComponent().getClassName());
		assertEquals("file:///sdcard/a/clip.mp4", started.getStringExtra("video"));

		// The player is opened with exactly the extras the list sent, so the handoff between the
		// two activities is checked end to end.
		ShowVideoPlayer player = open(ShowVideoPlayer.class, started.getExtras());
		assertEquals("file:///sdcard/a/clip.mp4", shadowOf((VideoView) player.findViewById(R.id.videoplayerview)).getVideoURIString());
		// without a video the player closes at once
		player = open(ShowVideoPlayer.class, new Bundle());
		// With no "video" extra the player finishes during setup and reports "CANCELLED" in
		// returnStatus.
		assertTrue(player.isFinishing());
		assertEquals("CANCELLED", shadowOf(player).getResultIntent().getStringExtra("returnStatus"));
	}

	/**
	 * Shared by the app setup and folder picker checks; only privatefolder changes between the
	 * cases.
	 */
	static Bundle setupExtras(String privateFolder) {
		Bundle b = new Bundle();	// as showAppSetupDialog sends them
		b.putString("privatefolder", privateFolder);
		// No picked tree uri yet, so the dialogs must fall back on the private folder.
		b.putParcelable("uri", null);
		b.putString("folder", "/old/data");
		b.putBoolean("canStoreInMainFolder", false);
		b.putBoolean("reload", true);
		return b;
	}

	@Test
	public void appSetupReturnsAWritableFolderOrAPickedOne() throws Exception {
		File notAFolder = tmp.newFile("file");
		// The private folder is set under a regular file, so it can't be created, and pressing OK
		// must leave the dialog open.
		AppSetupDialog a = open(AppSetupDialog.class, setupExtras(new File(notAFolder, "data").getPath()));
		a.findViewById(R.id.appsetupok).performClick();
		assertFalse(a.isFinishing());

		// This path is under the writable temporary root, so OK succeeds and the folder comes back
		// unchanged.
		String privateFolder = tmp.getRoot() + "/private";
		a = open(AppSetupDialog.class, setupExtras(privateFolder));
		a.findViewById(R.id.appsetupok).performClick();
		Intent result = shadowOf(a).getResultIntent();
		assertEquals(privateFolder, result.getStringExtra("folder"));
		assertTrue(result.getBooleanExtra("reload", false));
		// 0 is expected for migratedData; -1 is the default and would mean the extra was never
		// set.
		assertEquals(0, result.getIntExtra("migratedData", -1));

		SelectDataFolderDialog s = open(SelectDataFolderDialog.class, setupExtras(privateFolder));
		// Choosing "pick" and then OK must open the system's folder picker
		// (ACTION_OPEN_DOCUMENT_TREE) rather than finish the dialog.
		s.findViewById(R.id.appsetuppick).performClick();
		s.findViewById(R.id.appsetupok).performClick();
		Intent picker = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMaps");
		// Feeding the picker's result back must make the dialog return the chosen tree uri as its
		// "uri" extra.
		shadowOf(s).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
		assertEquals(tree, shadowOf(s).getResultIntent().getParcelableExtra("uri"));
	}

	@Test
	public void reportShowsTheDatabasesTotals() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Points the database at the temporary folder, so PathAwayDB creates its file there.
		Globals.setMassDir(tmp.getRoot().getAbsolutePath());
		PathAwayDB db = new PathAwayDB(ctx);
		db.initDBTables(ctx);
		long dbID = db.addDatabase(ctx, "Lakes", 1, 0, 1, "Walk", 1000L, 0, 0, "", "");
		// One point named "Dock" is written to "Lakes", so the report must count exactly one
		// record.
		db.writePointParam(ctx, db.getDBInfo(ctx, 1, 0, "Lakes", dbID, false), dbID, -1, 0, "Dock", "", "", 1000L, 45.0, -75.0, 90.0, 1000L, 0, 0, 0, 0, 0, 0, 0, 0, null, false);
		((PathAwayApp) ctx).setPathAwayDB(db);
		Bundle extras = new Bundle();	// as iDataReports sends them
		extras.putString("what", "nothing");
		extras.putLong("dbID", dbID);
		String report = ((TextView) open(ReportsDialog.class, extras).findViewById(R.id.reporttext)).getText().toString();
		// The report begins with the database name and then "Records: 1"; the report itself is
		// passed as the assertion message to show the text on failure.
		assertTrue(report, report.startsWith("Lakes\nRecords: 1\n"));

		// An ID one past the only database matches nothing, so the report must show the empty-data
		// message.
		extras.putLong("dbID", dbID + 1);
		report = ((TextView) open(ReportsDialog.class, extras).findViewById(R.id.reporttext)).getText().toString();
		assertEquals("No data for this database", report);
	}
}
