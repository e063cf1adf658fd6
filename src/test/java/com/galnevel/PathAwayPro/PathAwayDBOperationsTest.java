/*
 * Checks the operations of PathAwayDB that act across many records or databases, on a real SQLite
 * file in the app's files folder. setUp points the data folder there and creates the tables. pt
 * writes points with few fields set. count reads row totals through its own read-only connection,
 * after closing the app's connections, so soft-deleted rows and rows written to other files such
 * as Arch.db can be counted directly. The tests cover deleting traps and disabled databases before
 * a purge, recalculating database headers, incremental backup and merge, and archiving tracks.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The database-wide operations of PathAwayDB on a real database file. */
@RunWith(RobolectricTestRunner.class)
public class PathAwayDBOperationsTest {
	/**
	 * The database type used for the track and area databases.
	 */
	static final int TRACK = PathAwayDB.UserTrackDBType;
	Context ctx;
	PathAwayDB db;
	String dir;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// Every file written here, including Op.ibak and Arch.db, is placed in this data folder,
		// read back into dir.
		Globals.setMassDir(ctx.getFilesDir().getAbsolutePath() + "/data");
		dir = Globals.getMassDir();
		db = new PathAwayDB(ctx);
		// initDBTables must return 1 on this fresh folder, which is taken as the tables having
		// been created.
		assertEquals(1, db.initDBTables(ctx));
	}

	/**
	 * Writes a new point with the given name, icon and latitude, fixed longitude -75 and elevation
	 * 0; the value after the elevation is lat cast to long, so for example latitude 45 gives 45.
	 * It returns the new record's ID.
	 */
	long pt(long dbID, String name, String icon, double lat) {
		return db.writePointParam(ctx, new DBInfoType(), dbID, -1, 0, name, icon, "", 1000L, lat, -75.0, 0, (long) lat, 0, 0, 0, 0, 0, 0, 0, 0, null, false);
	}

	/** Rows of a table of file name, read past the app's connection. */
	long count(String name, String table, String where) {
		// The app's connections are closed first so the separate read-only connection sees
		// everything written so far.
		db.closeAllSQLDatabases();
		SQLiteDatabase s = SQLiteDatabase.openDatabase(dir + name, null, SQLiteDatabase.OPEN_READONLY);
		// A null where counts every row of the table.
		long n = DatabaseUtils.queryNumEntries(s, table, where);
		s.close();
		return n;
	}

	@Test
	public void trapsHiddenAreasAndPurge() {
		long area = db.addDatabase(ctx, "Area", TRACK, 1, 1, "", 1000L, 0, 0, "", "");
		long hidden = db.addDatabase(ctx, "Hidden", TRACK, 1, 1, "", 1000L, 0, 0, "", "");
		pt(area, "XX1", "Trap", 45);
		pt(area, "T2", "Trap", 46);
		pt(area, "XX3", "2", 47);
		pt(hidden, "T4", "Trap", 48);
		db.setDatabaseDisabledState(ctx, hidden, 1);

		// Only XX1 goes: XX3 also starts with XX but its icon is "2", and T2 and T4 don't start
		// with XX.
		assertEquals(1, db.deleteAllXXTraps(ctx, false));
		assertEquals(1, db.deleteTrapByName(ctx, area, "T2", false));
		// The only disabled database is Hidden, together with its point T4.
		assertEquals(1, db.deleteAllDisabledDatabases(ctx, TRACK, 1, false));
		// Area is left with just XX3.
		assertEquals(1, db.getNumPointRecords(ctx, TRACK, 1, area, false));
		assertEquals(1, db.getDatabaseIDs(ctx, TRACK, 1).length);
		// soft-deleted rows stay until the purge
		assertEquals(4, count(PathAwayDB.getDatabaseName(), "points", null));
		assertEquals(4, db.purgeDeleted(ctx, dir, PathAwayDB.getDatabaseName()));
		// The purge reports 4 and leaves the single row of XX3.
		assertEquals(1, count(PathAwayDB.getDatabaseName(), "points", null));
	}

	@Test
	public void recalcWritesEveryHeader() {
		long track = db.addDatabase(ctx, "Walk", TRACK, 0, 1, "", 1000L, 0, 0, "", "");
		pt(track, "", null, 45);
		pt(track, "", null, 46);
		long hill = db.addDatabase(ctx, "Hill", TRACK, 0, 1, "", 1000L, 0, 0, "", "");
		// Hill gets two points with elevations 120 and 80, so its header must show a minimum of 80
		// and a maximum of 120.
		for (double ele : new double[] { 120, 80 })
			db.writePointParam(ctx, new DBInfoType(), hill, -1, 0, "", null, "", 1000L, 45.0, -75.0, ele, (long) ele, 0, 0, 0, 0, 0, 0, 0, 0, null, false);
		assertEquals(0, db.recalcAllDatabases(ctx));
		// Walk's two points lie at latitudes 45 and 46, so its header shows 2 records with a
		// top-left latitude of 46 and a bottom-right latitude of 45.
		assertEquals(1, count(PathAwayDB.getDatabaseName(), "databases", "numRecords=2 and latitudeTL=46 and latitudeBR=45"));
		assertEquals(1, count(PathAwayDB.getDatabaseName(), "databases", "eleMin=80 and eleMax=120"));
	}

	@Test
	public void changesGoToTheIncrementalBackupAndMergeBack() {
		long lakes = db.addDatabase(ctx, "Lakes", PathAwayDB.POIListDBType, 0, 1, "", 1000L, 0, 0, "", "");
		long p1 = pt(lakes, "A", null, 45);
		pt(lakes, "B", null, 46);
		assertTrue(db.databaseHasChanges(ctx));
		// Both new points are written to the backup file Op.ibak before their change flags are
		// cleared.
		assertEquals(0, db.backupOnlyChanges(ctx, dir, "Op.ibak", "Op", null, null, 0));
		assertEquals(0, db.clearAllRecordUpdateFlags(ctx, true, true, false));
		assertFalse(db.databaseHasChanges(ctx));

		// Deleting A makes the merge from the backup bring it back as a new record.
		db.deleteDBRecord(ctx, 0, 0, lakes, p1, 1, true);
		long session = db.startMergeSessionDateStamp(ctx);
		assertEquals(0, db.mergeDatabase(ctx, dir, "Op.ibak", "Me", "Op", "0", session, true, true, true, true));
		assertEquals(2, db.getNumPointRecords(ctx, 0, 0, lakes, false));
		// The report counts A as the one new record, and merged count gives 1 for this session.
		assertEquals("New 1, Updated: 0, Tracks: 0", db.mergeReportString);
		assertEquals(1, db.getMergedCount(ctx, session));
		assertTrue(db.getLastMergeDate(ctx) > 0);
		assertEquals(session, db.getMergeSession(ctx));
		// Ending the session sets the stored session back to 0.
		db.finishMergeSession(ctx);
		assertEquals(0, db.getMergeSession(ctx));
	}

	@Test
	public void archiveMovesOldTracksToTheArchiveFile() {
		long track = db.addDatabase(ctx, "Walk", TRACK, 0, 1, "", 1000L, 0, 0, "", "");
		pt(track, "", null, 45);
		pt(track, "", null, 46);
		// written now, so kept when only tracks older than 3 days go
		assertEquals(0, db.archiveTracks(ctx, null, null, dir, "Arch.db", null, true, true, false, 3));
		assertEquals(1, db.getDatabaseIDs(ctx, TRACK, 0).length);
		// With 0 days the same track goes to Arch.db; afterwards getDatabaseIDs returns null, not
		// an empty array, when no database of the type is left.
		assertEquals(0, db.archiveTracks(ctx, null, null, dir, "Arch.db", null, true, true, false, 0));
		assertNull(db.getDatabaseIDs(ctx, TRACK, 0));
		assertEquals(1, count("Arch.db", "databases", "name='Walk'"));
		// Both points of the track are moved with it.
		assertEquals(2, count("Arch.db", "points", null));
	}
}
