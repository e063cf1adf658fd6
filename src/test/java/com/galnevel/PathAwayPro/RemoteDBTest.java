/*
 * Exercises RemoteDB, the store of remote users' records. A record written with remoteWriteRecord
 * is matched by type and account; the selectRemotes calls read the list as it stood when
 * selectRemotesClose reset it. Records can be looked up by name, account or UUID, have their
 * invite and last known state updated, and be deleted. The check on getRemoteServiceDBInfo shows
 * the "PWGPSTracker" service entry is present on a new store.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteDBTest {

	/**
	 * Writes a record of type 8 for service "PWGPSTracker" with the given name, account, latitude
	 * and invite state, and returns its record ID.
	 */
	private int write(RemoteDB db, Context ctx, String locationname, String accountName, double lat, int inviteState) {
		return db.remoteWriteRecord(ctx, 8, "PWGPSTracker", locationname, accountName, "42", 0, 0, 0, 0, lat, -75.0,
				5, 90, 0, 0, 0, 0, 0, 0, 1, inviteState, 0, 0, 0, null);
	}

	@Test
	public void remotesAreWrittenFoundUpdatedAndDeleted() {
		Context ctx = RuntimeEnvironment.getApplication();
		RemoteDB db = new RemoteDB(ctx);
		int ann = write(db, ctx, "Ann", "ann@mail.test", 45.0, 0);
		int bob = write(db, ctx, "Bob", "bob@mail.test", 46.0, 0);
		assertTrue(ann > 0 && bob > 0 && ann != bob);
		// the same account written again updates its record
		assertEquals(ann, write(db, ctx, "Ann", "ann@mail.test", 45.5, 2));

		assertEquals(2, db.remotesOpen(ctx, 8, 8));
		// No remotes are of type 1, so remotesOpen finds 0.
		assertEquals(0, db.remotesOpen(ctx, 1, 1));
		// Closing the selection first makes the count and index reads below start from the current
		// records.
		db.selectRemotesClose(ctx);
		assertEquals(2, db.selectRemotesGetCount(ctx));
		assertEquals("Bob", db.selectRemotesGetDBInfo(ctx, 1).locationname);
		// Index 1 is Bob, and index 2 is past the two records, so it gives null.
		assertNull(db.selectRemotesGetDBInfo(ctx, 2));

		RemoteDBInfoType found = db.getRemoteDBInfo(ctx, 8, null, "Ann", null, null);
		assertEquals(ann, found.id);
		assertEquals(45.5, found.currentLat, 1e-9);
		assertNotNull(found.recordUUID);
		// The name matches Ann but the account does not, so no record is returned.
		assertNull(db.getRemoteDBInfo(ctx, 8, null, "Ann", "other@mail.test", null));
		assertEquals(ann, db.getRemoteDBInfo(ctx, 8, null, null, null, found.recordUUID).id);

		assertEquals(2, db.getRemoteInviteState(ctx, ann));
		assertEquals(1, db.updateRemoteInviteState(ctx, ann, 3));
		assertEquals(3, db.getRemoteInviteState(ctx, ann));
		assertEquals(1, db.updateRemoteState(ctx, ann, 0));
		assertEquals(0, db.selectRemotesGetDBInfoByRecordID(ctx, ann).lastKnownState);

		assertEquals(1, db.deleteRemote(ctx, ann));
		assertNull(db.selectRemotesGetDBInfoByRecordID(ctx, ann));
		// After deletion, getRemoteInviteState returns -1 for the missing record.
		assertEquals(-1, db.getRemoteInviteState(ctx, ann));
		db.selectRemotesClose(ctx);
		assertEquals(1, db.selectRemotesGetCount(ctx));

		// the tracker service the share and delete requests go to is always there
		assertNotNull(db.getRemoteServiceDBInfo(ctx, "PWGPSTracker").retrieveaddress);
		assertNull(db.getRemoteServiceDBInfo(ctx, "Unknown"));
	}
}
