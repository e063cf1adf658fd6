/*
 * Tests DBFile's copy, backup and restore on a real file in a temporary folder set as the mass
 * directory. setUp writes known contents to PathAwayDB's database path so each test can compare
 * file bytes. Backup and restore report through a PWListener, and the tests wait on a latch for
 * that report instead of relying on the return value.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBFileTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * 99 marks a callback not yet made; each callback stores its status in its own slot.
	 */
	final int[] results = {99, 99, 99};
	/**
	 * Any of the three callbacks counts it down, so a test waits for the first report only.
	 */
	final CountDownLatch done = new CountDownLatch(1);
	PWListener listener = new PWListener() {
		public void databaseBackupCompleted(int status) { results[0] = status; done.countDown(); }
		public void databaseRestoreCompleted(int status) { results[1] = status; done.countDown(); }
		public void databaseDoubleBackupCompleted(int status, String errorMessage) { results[2] = status; done.countDown(); }
	};
	String dir;

	@Before
	public void setUp() throws Exception {
		dir = tmp.getRoot().getAbsolutePath() + "/";
		// Set before writing so getDatabaseFullName resolves inside the temporary folder.
		Globals.setMassDir(dir);
		try (FileOutputStream out = new FileOutputStream(PathAwayDB.getDatabaseFullName())) {
			out.write("database contents".getBytes());
		}
	}

	@Test
	public void copiesAndRefusesMissingSource() throws Exception {
		DBFile f = new DBFile();
		assertEquals(0, f.copyDatabase(PathAwayDB.getDatabaseFullName(), dir + "copy.db"));
		assertEquals("database contents", new String(Files.readAllBytes(new File(dir + "copy.db").toPath())));
		// A missing source returns nonzero and leaves no destination file behind.
		assertNotEquals(0, f.copyDatabase(dir + "missing.db", dir + "copy2.db"));
		assertFalse(new File(dir + "copy2.db").exists());
	}

	@Test
	public void backupReportsToListener() throws Exception {
		DBFile f = new DBFile();
		f.addListener(listener);
		// The immediate return is 0; the status arrives later through the listener, and the copy
		// lands as saved.bak in the mass directory.
		assertEquals(0, f.backupDatabase("saved"));
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(0, results[0]);
		assertEquals("database contents", new String(Files.readAllBytes(new File(dir + "saved.bak").toPath())));
	}

	@Test
	public void restoreReplacesDatabaseKeepingOld() throws Exception {
		try (FileOutputStream out = new FileOutputStream(dir + "old.bak")) {
			out.write("backup contents".getBytes());
		}
		DBFile f = new DBFile();
		f.addListener(listener);
		f.restoreDatabase(dir, "old.bak", dir, PathAwayDB.getDatabaseName());
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(0, results[1]);
		assertEquals("backup contents", new String(Files.readAllBytes(new File(PathAwayDB.getDatabaseFullName()).toPath())));
		// The replaced database is kept beside it with .bak appended.
		assertEquals("database contents", new String(Files.readAllBytes(new File(PathAwayDB.getDatabaseFullName() + ".bak").toPath())));
	}
}
