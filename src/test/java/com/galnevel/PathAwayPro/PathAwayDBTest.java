/*
 * Covers the basic life of a PathAwayDB: creating the file and tables, adding databases, writing
 * points, reading them back in name order, and updating, deleting and listing. setUp points the
 * data folder at the app's files folder and creates the tables, so each test starts with the file
 * in place. A database added with addDatabase is opened through getDBInfo or openSortedByName, and
 * the DBInfoType returned carries the cursor that the seek and getPoint calls move over. That
 * handle is closed with closeDB.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PathAwayDBTest {
	Context ctx;
	PathAwayDB db;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// The database file is created under this folder, which getDatabaseFullName reflects.
		Globals.setMassDir(ctx.getFilesDir().getAbsolutePath() + "/data");
		db = new PathAwayDB(ctx);
		// 1 is expected from initDBTables on a fresh folder.
		assertEquals(1, db.initDBTables(ctx));
	}

	@Test
	public void newFileGetsTablesAndPointsRoundTrip() {
		assertTrue(new File(PathAwayDB.getDatabaseFullName()).exists());
		long dbID = db.addDatabase(ctx, "Lakes", 1, 0, 1, "Walk", 1000L, 0, 0, "", "");
		assertTrue(dbID > 0);
		// the same name and type gives the same database back
		assertEquals(dbID, db.addDatabase(ctx, "Lakes", 1, 0, 1, "Walk", 1000L, 0, 0, "", ""));

		DBInfoType dbInfo = db.getDBInfo(ctx, 1, 0, "Lakes", dbID, false);
		assertNotNull(dbInfo);
		assertEquals("Lakes", dbInfo.name);
		long p1 = db.writePointParam(ctx, dbInfo, dbID, -1, 0, "Beta", "Icons:Airport", "second", 2000L, 45.5, -75.5, 100.0, 2000L, 0, 0, 0, 0, 0, 0, 0, 0, null, false);
		// Beta is written before Alpha, so reading Alpha first below shows the name sort is
		// applied, not the insertion order.
		long p2 = db.writePointParam(ctx, dbInfo, dbID, -1, 0, "Alpha", "Icons:Bridge", "first", 1000L, 45.0, -75.0, 90.0, 1000L, 0, 0, 0, 0, 0, 0, 0, 0, null, false);
		assertTrue(p1 > 0 && p2 > 0 && p1 != p2);

		DBInfoType open = db.openSortedByName(ctx, "Lakes", dbID, 1, 3, 0, 0, 0, 0, false);
		assertEquals(2, db.getNumRecords(ctx, open));
		// seekPointFirst returns 0 on success and positions the handle on the first record, whose
		// fields the getters read.
		assertEquals(0, db.seekPointFirst(ctx, open));
		String first = db.getPointName(open);
		// Moves one record on, so the getters now read Beta.
		assertEquals(0, db.seekPointNext(ctx, open, 1));
		String second = db.getPointName(open);
		assertEquals("Alpha", first);
		assertEquals("Beta", second);
		// The latitude read is Beta's 45.5, since the handle still sits on the second record.
		assertEquals(45.5, db.getPointLatitude(open), 1e-9);
		db.closeDB(ctx, open);

		// Changing the description leaves the point count at 2; only the delete lowers it.
		assertEquals(0, db.updatePointDesc(ctx, p1, "changed", false));
		assertEquals(2, db.getNumPointRecords(ctx, 1, 0, dbID, false));
		db.deleteDBRecord(ctx, 1, 0, dbID, p1, 1, true);
		assertEquals(1, db.getNumPointRecords(ctx, 1, 0, dbID, false));
	}

	@Test
	public void listsAllDatabasesOfAType() {
		long a = db.addDatabase(ctx, "Track A", 2, 0, 1, "", 1000L, 0, 0, "", "");
		long b = db.addDatabase(ctx, "Track B", 2, 0, 1, "", 2000L, 0, 0, "", "");
		db.addDatabase(ctx, "Route C", 3, 0, 1, "", 3000L, 0, 0, "", "");
		long[] ids = db.getDatabaseIDs(ctx, 2, 0);
		assertEquals(2, ids.length);
		// Both track IDs come back, in either order.
		assertTrue((ids[0] == a && ids[1] == b) || (ids[0] == b && ids[1] == a));
		assertTrue(db.dbNameExists(ctx, "Route C", 3, 0));
		// dbNameExists matches on both name and type, so Route C isn't found among type 2.
		assertFalse(db.dbNameExists(ctx, "Route C", 2, 0));
		// With the null filters only the type and the 0xFFFF argument limit the result, which
		// holds the two type 2 databases.
		DBInfoType[] all = db.getDatabasesDBInfo(ctx, null, null, 2, 0, null, null, 0xFFFF);
		assertEquals(2, all.length);
	}
}
