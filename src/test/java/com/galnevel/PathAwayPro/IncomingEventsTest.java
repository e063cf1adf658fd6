/*
 * Each test starts the app through StartedApp with ShadowEventsEngine recording engine calls,
 * clears that record so startup calls do not count, then feeds one kind of outside event. The main
 * looper is run so the events are handled, and the recorded calls, printed as a list, must match
 * exactly, which also checks their order and that nothing else reached the engine.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** What reaches the open app from outside: map files in its folder, SMS positions, mobility broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEventsEngine.class)
public class IncomingEventsTest {
	private PathAwayPro activity;

	@After
	public void end() {
		StartedApp.end();
	}

	@Before
	public void start() {
		activity = StartedApp.start();
		// Cleared after start, so only the calls caused by each test's events are compared.
		ShadowEventsEngine.calls.clear();
	}

	@Test
	public void mapFileAddedToTheMassFolderReachesTheEngine() throws Exception {
		File map = new File(Globals.getMassDirNBS(), "chart.kap");
		assertTrue(map.createNewFile());
		// A non-map file is added too; the exact expected list shows only chart.kap is reported.
		new File(Globals.getMassDirNBS(), "notes.txt").createNewFile();
		// The folder is watched off the main thread, so this polls up to 50 times at 100 ms (about
		// 5 s), stopping at the first recorded call.
		for (int i = 0; i < 50 && ShadowEventsEngine.calls.isEmpty(); i++) {
			Thread.sleep(100);
			StartedApp.run(activity, 1);
		}
		assertEquals("[[notifyFileChange, " + Globals.getMassDirNBS() + ", chart.kap, addmap]]", ShadowEventsEngine.calls.toString());
	}

	@Test
	public void smsPositionReachesTheEngine() {
		// commit writes the setting before the broadcast is sent, so the receiver sees monitoring
		// on.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("monitorSMSInbox", true).commit();
		activity.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { SMSReceiverTest.pdu("+15551234567", "at $PWS,43.6532,-79.3832") }), null);
		StartedApp.run(activity, 1);
		assertEquals("[[SMSReceivedLocation, +15551234567, $PWS,43.6532,-79.3832]]", ShadowEventsEngine.calls.toString());
	}

	@Test
	public void mobilityBroadcastsReachTheEngine() {
		String fenronor = "fenronor.pd.service.intent.";
		activity.sendBroadcast(new Intent(fenronor + "META_STATE_CHANGED").putExtra("MetaState", "WALKING")
				.putExtra("IsEnter", true).putExtra("Time", 100L).putExtra("Duration", 60L));
		activity.sendBroadcast(new Intent(fenronor + "META_STATE_CHANGED").putExtra("MetaState", "STILL"));
		activity.sendBroadcast(new Intent(fenronor + "DEPART_EVENT").putExtra("Lat", 43.6));
		activity.sendBroadcast(new Intent(fenronor + "PARKING_UPDATE").putExtra("Lat", 43.6).putExtra("Long", -79.4)
				.putExtra("Accuracy", 5f).putExtra("Duration", 30L));
		// A position of -1000 on both axes is reported with -1 as its first value, where a real
		// position gave 1.
		activity.sendBroadcast(new Intent(fenronor + "PARKING_UPDATE").putExtra("Lat", -1000.0).putExtra("Long", -1000.0));
		activity.sendBroadcast(new Intent(fenronor + "PARKING_EVENT").putExtra("Lat", 43.6));
		StartedApp.run(activity, 1);
		// WALKING becomes "Walk"; STILL becomes an empty name with false; DEPART_EVENT becomes
		// "Auto" entering; absent extras arrive as 0 or 0.0.
		assertEquals("[[notifyActivityStateChange, Walk, true, 100, 60], [notifyActivityStateChange, , false, 0, 0], "
				+ "[notifyActivityStateChange, Auto, true, 0, 0], [setSearchParkedCarUpdate, 1, 43.6, -79.4, 5.0, 30], "
				+ "[setSearchParkedCarUpdate, -1, -1000.0, -1000.0, 0.0, 0]]", ShadowEventsEngine.calls.toString());
	}
}
