/*
 * Opens the coordinate editor, calibration options, address search, offline map download and trip
 * dialogs with their callers' extras and checks what they return or ask of the native library.
 * ShadowNavNativeLib stands in for the engine's native calls: it records each call in the static
 * calls list and serves preset answers such as searchResults and spaceMB. setUp resets that state
 * before every test, since static fields would otherwise carry over between tests. The static
 * helpers open and type are also imported by other screen tests.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The coordinate editor, calibration options, address search, offline maps and trip screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNavNativeLib.class)
public class NavigationScreensTest {
	/**
	 * A new empty directory for each test; the map download uses it as the data folder.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		// Clears the recorded calls and preset answers on ShadowNavNativeLib so that assertions on
		// calls.get(0) see only this test's calls.
		ShadowNavNativeLib.reset();
	}

	/**
	 * Delivers extras through the intent the activity is started with and runs it to the resumed
	 * state, so onCreate reads them just as it would from a caller.
	 */
	static <T extends Activity> T open(Class<T> cls, Bundle extras) {
		Intent intent = new Intent();
		intent.putExtras(extras);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Replaces the text of the EditText with the given ID; an empty string is used to check that a
	 * screen refuses a blank field.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void editCoordsReturnsTheMovedPointsCoordsAndRefusesAnEmptyOne() {
		// The old strings are the point's coordinates before the move, the plain ones the moved
		// position proposed to the user.
		Bundle move = new Bundle();	// as iMoveEditPointDialog sends it (request 46)
		move.putString("action", "move");
		move.putLong("recordID", 5L);
		move.putString("oldNorthingStr", "N 45.1");
		move.putString("oldEastingStr", "W 75.1");
		move.putString("northingStr", "N 45.2");
		move.putString("eastingStr", "W 75.2");
		move.putBoolean("isGrid", false);
		EditCoords a = open(EditCoords.class, move);
		type(a, R.id.editcoordseasting, "");
		a.findViewById(R.id.editcoordsok).performClick();
		// With the easting blank, OK must not finish the editor.
		assertFalse(a.isFinishing());

		type(a, R.id.editcoordseasting, "W 75.3");
		a.findViewById(R.id.editcoordsok).performClick();
		Bundle result = shadowOf(a).getResultIntent().getExtras();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertNotEquals("POINTEDIT_CANCELLED", result.getString("returnStatus"));
		assertEquals("N 45.2", result.getString("northingStr"));
		assertEquals("W 75.3", result.getString("eastingStr"));
		// The easting typed differs from the proposed "W 75.2", so coordsChanged is true and the
		// record ID comes back so the caller knows which point to move.
		assertTrue(result.getBoolean("coordsChanged"));
		assertEquals(5L, result.getLong("recordID"));

		// revert restores the point's old coordinates: nothing changed
		a = open(EditCoords.class, move);
		a.findViewById(R.id.editcoordsrevert).performClick();
		a.findViewById(R.id.editcoordsok).performClick();
		result = shadowOf(a).getResultIntent().getExtras();
		assertEquals("N 45.1", result.getString("northingStr"));
		// After revert the result holds the old coordinates, and coordsChanged is false even
		// though the default passed is true, so the flag is really written.
		assertFalse(result.getBoolean("coordsChanged", true));
	}

	@Test
	public void calibrateOptionsNeedsAMethod() {
		CalibrateOptionsDialog a = open(CalibrateOptionsDialog.class, new Bundle());
		// No calibration method has been chosen yet, so OK must leave the dialog open.
		a.findViewById(R.id.calibrateok).performClick();
		assertFalse(a.isFinishing());
		a.findViewById(R.id.calibratebynudge).performClick();
		a.findViewById(R.id.calibraterecenter).performClick();
		a.findViewById(R.id.calibrateok).performClick();
		Intent result = shadowOf(a).getResultIntent();
		assertEquals("calByNudge", result.getStringExtra("command"));
		// After nudge and recenter are chosen, OK returns "calByNudge" as the command and recenter
		// as true.
		assertTrue(result.getBooleanExtra("recenter", false));
	}

	@Test
	public void findLocationSearchesAndReturnsTheChosenResult() {
		FindLocationDialog a = open(FindLocationDialog.class, new Bundle());
		a.findViewById(R.id.findlocationsearch).performClick();
		// An empty address must not reach the native search at all.
		assertTrue(ShadowNavNativeLib.calls.isEmpty());	// no address, no search

		type(a, R.id.findlocationaddress, "1 Main St");
		a.findViewById(R.id.findlocationsearch).performClick();
		assertEquals("[httpStreetAddressSearch, 1 Main St]", ShadowNavNativeLib.calls.get(0));
		// The answers are set after the search call and before the looper runs, so they are in
		// place when the dialog reads the results that the delayed main looper work delivers.
		ShadowNavNativeLib.searchResults = new String[] { "1 Main St, Town", "1 Main St, City" };
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ListView list = (ListView) a.findViewById(R.id.findlocationresults);
		assertEquals(2, list.getAdapter().getCount());
		// Position 1 picks the second answer, which must come back as the "desc" of a
		// POINTS_SHOWONMAP result.
		list.performItemClick(null, 1, 1);
		Intent result = shadowOf(a).getResultIntent();
		assertEquals("POINTS_SHOWONMAP", result.getStringExtra("returnStatus"));
		assertEquals("1 Main St, City", result.getStringExtra("desc"));
		assertEquals(46.0, result.getDoubleExtra("latitude", 0), 0);
	}

	@Test
	public void downloadMapsStartsOnlyWhenTheSpaceIsFree() throws Exception {
		Globals.setMassDir(tmp.newFolder("data").getAbsolutePath());
		Bundle extras = new Bundle();
		extras.putString("title", "X-Traverse");
		extras.putString("webMapTypeTitle", "XTRAVERSE");
		DownloadMapsDialog a = open(DownloadMapsDialog.class, extras);
		type(a, R.id.downloadmapsstartzoom, "10");
		type(a, R.id.downloadmapsendzoom, "12");
		// A huge spaceMB makes the dialog refuse: no native call is made and the dialog stays
		// open.
		ShadowNavNativeLib.spaceMB = Integer.MAX_VALUE;
		a.findViewById(R.id.downloadmapsok).performClick();
		assertTrue(ShadowNavNativeLib.calls.isEmpty());
		assertFalse(a.isFinishing());

		// With spaceMB at 1 the same click starts the download with the typed zoom range 10 to 12,
		// and the end zoom is returned.
		ShadowNavNativeLib.spaceMB = 1;
		a.findViewById(R.id.downloadmapsok).performClick();
		assertEquals("[startDownloadOfflineMaps, 10, 12]", ShadowNavNativeLib.calls.get(0));
		assertEquals(12, shadowOf(a).getResultIntent().getIntExtra("endZoom", 0));
	}

	@Test
	public void newAndResetTripStartTheEnginesNewTrip() {
		Bundle extras = new Bundle();
		extras.putInt("connectingGPS", 1);
		NewTripDialog a = open(NewTripDialog.class, extras);
		a.findViewById(R.id.newtripok).performClick();
		ResetTripDialog r = open(ResetTripDialog.class, new Bundle());
		r.findViewById(R.id.newtripexport).performClick();
		r.findViewById(R.id.newtripok).performClick();
		// Both dialogs call startNewTrip in order: the new trip passes connectingGPS 1 first, and
		// the reset trip passes 1 second after newtripexport has been clicked.
		assertEquals("[[startNewTrip, 1, 0, 0, 0], [startNewTrip, 0, 1, 0, 0]]", ShadowNavNativeLib.calls.toString());
	}
}
