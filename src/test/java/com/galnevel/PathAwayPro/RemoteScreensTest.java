/*
 * Opens the ViewRemotes list in its "received" and "sendLocation" uses, and the RemoteSettings
 * preference screen, then checks the results and the native calls they make. setUp gives
 * ShadowNavNativeLib two remotes, Bob with a position and Ann without one, and clears the calls
 * list it records. Each assertion on calls.toString() therefore sees only the calls made in that
 * test, in order. The settings test fixes a minimum interval and one service so both the refusal
 * and the saving on close can be checked.
 */
package com.galnevel.PathAwayPro;

import static com.galnevel.PathAwayPro.NavigationScreensTest.open;
import static com.galnevel.PathAwayPro.NavigationScreensTest.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The remote users list in its three uses, and the remote tracking settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNavNativeLib.class)
public class RemoteScreensTest {

	@Before
	public void setUp() {
		ShadowNavNativeLib.reset();
		// Each row holds a name, a second field, a latitude and a longitude; Ann's second field is
		// "1" and her position is blank.
		ShadowNavNativeLib.remotes = new String[][] { { "Bob", "0", "45.5", "-75.5" }, { "Ann", "1", "", "" } };
	}

	static Bundle remoteType(String type) {
		Bundle b = new Bundle();
		b.putString("remoteType", type);
		return b;
	}

	@Test
	public void receivedRemoteIsShownOnTheMapOnlyWithAPosition() {
		ViewRemotes a = open(ViewRemotes.class, remoteType("received"));
		ListView list = a.getListView();
		// Ann has no position, so clicking her row must not close the list.
		list.performItemClick(null, 1, 1);	// Ann has sent no position yet
		assertFalse(a.isFinishing());
		// Bob's row returns his latitude and longitude with REMOTE_SHOWONMAP.
		list.performItemClick(null, 0, 0);
		Intent result = shadowOf(a).getResultIntent();
		assertEquals("REMOTE_SHOWONMAP", result.getStringExtra("returnStatus"));
		assertEquals(45.5, result.getDoubleExtra("latitude", 0), 0);
		assertEquals(-75.5, result.getDoubleExtra("longitude", 0), 0);
	}

	@Test
	public void sendLocationTicksAddsAndSends() {
		ViewRemotes a = open(ViewRemotes.class, remoteType("sendLocation"));
		ListView list = a.getListView();
		// Ann's row, whose second field is "1", starts ticked.
		assertTrue(list.isItemChecked(1));
		// Ticking Bob's row must reach the engine as setRemoteStateByIndex 0, 1.
		list.performItemClick(list.getChildAt(0), 0, 0);
		// With no name typed, add makes no native call, so only Cy appears in the calls.
		a.findViewById(R.id.remoteadd).performClick();	// no name, nothing added
		type(a, R.id.remotename, "Cy");
		a.findViewById(R.id.remoteadd).performClick();
		assertEquals("[[setRemoteStateByIndex, 0, 1], [addRemote, Cy]]", ShadowNavNativeLib.calls.toString());
		a.findViewById(R.id.remotesend).performClick();
		assertEquals("SENDLOCATION", shadowOf(a).getResultIntent().getStringExtra("returnStatus"));
	}

	@Test
	public void remoteSettingsRefuseAnIntervalBelowTheMinimumAndSaveOnClose() {
		ShadowNavNativeLib.timeIntervalMin = 5;
		ShadowNavNativeLib.services = new String[][] { { "Tracker", "0" } };
		ActivityController<RemoteSettings> c = Robolectric.buildActivity(RemoteSettings.class).setup();
		RemoteSettings a = c.get();
		Preference time = a.getPreferenceScreen().findPreference("remoteTimeInterval");
		assertFalse(a.onPreferenceChange(time, "2"));
		// The minimum is 5, so an interval of 2 is refused and 10 accepted.
		assertTrue(a.onPreferenceChange(time, "10"));
		((CheckBoxPreference) a.getPreferenceScreen().findPreference("remoteService0")).setChecked(true);
		a.finish();
		// The settings go to the engine only on pause after finish: first the interval of 10, then
		// the ticked service, then the save.
		c.pause();
		assertEquals("[[setRemoteSendFrequency, 0, 10.0, 0.0, 0.0], [setRemoteServiceStateByIndex, 0, 1], [saveRemoteServicesPrefs]]",
				ShadowNavNativeLib.calls.toString());
	}
}
