/*
 * Starts the app with ShadowDataEngine recording data-engine calls, then drives each backup path
 * and checks the database file on disk. restoredFrom copies the live file to a backup location,
 * changes the live database by adding "Lakes", runs the restore and settles the worker threads.
 * The live file must then match the copy byte for byte and "Lakes" must be gone. The recorded
 * calls check that the engine is told to reload or that the backup finished.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDataEngine.class)
public class MainBackupsTest {
	PathAwayPro a;
	PathAwayDB db;
	File dbFile;

	@After
	public void end() {
		StartedApp.end();
	}

	@Before
	public void setUp() {
		// Reset before start, so calls made at startup are recorded and nothing from earlier tests
		// remains.
		ShadowDataEngine.reset();
		a = StartedApp.start();
		db = ((PathAwayApp) a.getApplication()).getPathAwayDB();
		dbFile = new File(PathAwayDB.getDatabaseFullName());
	}

	/** Copies the database, then changes it; checks the copy came back in its place. */
	private void restoredFrom(File copy, Runnable restore) throws Exception {
		copy.getParentFile().mkdirs();
		// The copy is taken before "Lakes" is added, so a byte match afterwards proves the restore
		// replaced the live file.
		Files.copy(dbFile.toPath(), copy.toPath());
		db.addDatabase(a, "Lakes", 1, 0, 1, "", 0L, 0, 0, "", "");
		restore.run();
		ListScreens.settle();
		assertArrayEquals(Files.readAllBytes(copy.toPath()), Files.readAllBytes(dbFile.toPath()));
		assertFalse(db.dbNameExists(a, "Lakes", 1, 0));
	}

	@Test
	public void backupChosenInViewBackupsIsRestoredAndReloaded() throws Exception {
		MainDatabaseTest.call(a, "iViewBackups");
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(".ViewBackups", started.getComponent().getShortClassName());
		restoredFrom(new File(Globals.getMassDir(), "Saved.bak"), () -> shadowOf(a).receiveResult(started, Activity.RESULT_OK,
				new Intent().putExtra("returnStatus", "RESTOREBACKUP").putExtra("folder", Globals.getMassDir()).putExtra("fileName", "Saved.bak")));
		// The restore reloads all data and then reports the backup completed with 0.
		assertEquals("[reloadAllData, backupCompleted 0]", ShadowDataEngine.calls.toString());
	}

	@Test
	public void backupBeforeExitWritesTheBackupAndLeaves() throws Exception {
		ShadowDataEngine.backupSettings = 3;
		MainDatabaseTest.call(a, "iDoubleBackupAllData", 2);
		ListScreens.settle();
		// The backup goes to the backup folder under the database file's name plus ".bak",
		// byte-identical to the live file.
		assertArrayEquals(Files.readAllBytes(dbFile.toPath()), Files.readAllBytes(new File(Globals.getBackupFolder() + dbFile.getName() + ".bak").toPath()));
		assertEquals("[backupCompleted 0]", ShadowDataEngine.calls.toString());
		// The activity finishes after the backup.
		assertTrue(a.isFinishing());
	}

	@Test
	public void deleteBackupsLeavesTheLiveDatabase() throws Exception {
		db.addDatabase(a, "Lakes", 1, 0, 1, "", 0L, 0, 0, "", "");
		// Two backup copies, .bak1 and .bak2, give the "2 of 2" in the message checked below.
		File[] backups = {new File(Globals.getBackupFolder() + dbFile.getName() + ".bak1"), new File(Globals.getBackupFolder() + dbFile.getName() + ".bak2")};
		for (File backup : backups)
			Files.copy(dbFile.toPath(), backup.toPath());
		// Maintenance: Delete Backups, confirmed
		a.onActivityResult(65, Activity.RESULT_OK, new Intent().putExtra("result", "deleteBackups"));
		assertEquals("2 of 2 Backups deleted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(backups[0].exists() || backups[1].exists());
		// "Lakes" was added to the live database before the deletion and is still there, so only
		// the backups were removed.
		assertTrue(db.dbNameExists(a, "Lakes", 1, 0));
	}

	@Test
	public void databaseComesBackFromTheFlashDrive() throws Exception {
		Context ctx = a.getApplicationContext();
		File root = new File(ctx.getCacheDir(), "drive");
		// Adds a mounted removable volume rooted in the cache folder, with the id ABCD-1234 that
		// shows in the status string checked below.
		shadowOf((StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(new StorageVolume("public:d", root, root,
				"drive", false, true, false, false, false, 0, UserHandle.getUserHandleForUid(0), null, "ABCD-1234", "mounted"));
		Globals.gUSBSupport = new USBSupport(ctx, ctx.getPackageName(), "");
		// The copy is placed under the drive's Android/data/<package>/files folder with the
		// operator-mode-0 database name, where the restore reads it.
		File onDrive = new File(root, "Android/data/" + ctx.getPackageName() + "/files/" + Globals.getDBNameForOperatorMode(0));
		// the support screen's "restore from flash drive"
		restoredFrom(onDrive, () -> a.onActivityResult(62, Activity.RESULT_OK, new Intent().putExtra("returnStatus", "restoreFromUSB")));
		// Android's volume ids have 9 characters
		assertEquals("1. drive (ABCD-1234) FAILED\n", a.getUSBDeviceMergedStr());
		// Destroyed and cleared, so later tests do not see USB support.
		Globals.gUSBSupport.destroy();
		Globals.gUSBSupport = null;
	}
}
