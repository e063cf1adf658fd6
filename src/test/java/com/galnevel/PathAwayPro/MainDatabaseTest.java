/*
 * Drives the main activity's database callbacks by reflection, with the ShadowDataEngine shadow in
 * place of the engine. It checks that points written through the activity come back in name order
 * and can be deleted, and that a confirmed split reaches the engine. setUp resets the shadow's
 * recorded calls before StartedApp.start brings the activity up, and end closes it after each
 * test, so every test starts with an empty call list.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDataEngine.class)
public class MainDatabaseTest {
	PathAwayPro a;

	/** Calls the activity's method as the engine calls its callbacks. */
	static Object call(PathAwayPro a, String name, Object... args) throws Exception {
		for (Method m : PathAwayPro.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(a, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@After
	public void end() {
		StartedApp.end();
	}

	@Before
	public void setUp() {
		ShadowDataEngine.reset();
		a = StartedApp.start();
	}

	/**
	 * Writes one point into the database that info describes, passing -1L as the record id. It
	 * returns the Long the activity reports, which the seek assertions then compare against.
	 */
	private long write(DBInfoType info, String name) throws Exception {
		return (Long) call(a, "iDBWriteRecord", info, -1L, name, "Icons:Airport", "", 1000L, 45.5, -75.5, 100.0, 1000L, 0, 0, 0, 0, 0, 0, 0, 0, null, false);
	}

	@Test
	public void engineWritesSeeksAndDeletesPoints() throws Exception {
		long dbID = (Long) call(a, "iCreateDatabaseType", null, "Lakes", 1, 0, 1, "", 1000L, 0, "", "");
		assertEquals(true, call(a, "iDBNameExists", "Lakes", 1, 0));
		DBInfoType info = (DBInfoType) call(a, "iGetDBInfo", 1, 0, "Lakes", dbID, false);
		// Beta is written before Alpha, so the name-sorted open has to reorder them: the first
		// seek gives alpha, the next gives beta, and one more next returns -1L past the end.
		long beta = write(info, "Beta");
		long alpha = write(info, "Alpha");

		DBInfoType open = (DBInfoType) call(a, "iOpenSortedByName", "", "Lakes", dbID, 1, 3, 0.0, 0.0, 0.0, 0.0, false);
		assertEquals(2, call(a, "iDBGetNumRecords", open));
		assertEquals(alpha, call(a, "iDBSeekFirstRecord", open));
		assertEquals(beta, call(a, "iDBSeekNextRecord", open, 1));
		assertEquals(-1L, call(a, "iDBSeekNextRecord", open, 1));
		call(a, "iDBClose", open);

		// After beta is deleted, the point count for the database must drop from two to one.
		call(a, "iDeletePoint", info, 0L, beta, 1L, true);
		assertEquals(1, call(a, "iDBGetNumPointRecords", 1, 0, dbID));
	}

	@Test
	public void confirmedSplitGoesToTheEngine() throws Exception {
		// The split is not sent at once but waits for a confirmation dialog. Clicking its positive
		// button and letting ListScreens.settle drain pending work must produce the split call and
		// then its finished call, in that order.
		call(a, "iConfirmSplitDatabase", "Walk", 7L, 13360, 0, 5L, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ListScreens.settle();
		assertEquals("[splitDatabase Walk, splitDatabaseFinished Walk]", ShadowDataEngine.calls.toString());
	}
}
