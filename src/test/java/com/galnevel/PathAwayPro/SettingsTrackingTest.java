/*
 * Drives the tracking settings screen's change handler directly. It switches recording from
 * distance to time, picks a time interval and turns recording on, then closes the screen. The test
 * checks the flags and precision the screen computed and the summary shown for the chosen
 * interval.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTrackingTest {

	@Test
	public void choicesBecomeTheFlagsSavedOnClose() {
		ActivityController<SettingsTracking> controller = Robolectric.buildActivity(SettingsTracking.class).setup();
		SettingsTracking screen = controller.get();
		PreferenceCategory interval = (PreferenceCategory) screen.getPreferenceScreen().findPreference("trackingPrefIntervalCat");
		// Recording by distance is the starting state, so the distance field is present.
		assertNotNull(interval.findPreference("trackingPrefDistIntervalTextField"));

		// recording by time swaps the distance field for the time list
		ListPreference by = (ListPreference) screen.getPreferenceScreen().findPreference("prefstrackingintervaltypes");
		// The handler is called directly, so it rearranges the category without the framework
		// storing the value.
		screen.onPreferenceChange(by, "0");
		assertNull(interval.findPreference("trackingPrefDistIntervalTextField"));
		ListPreference every = (ListPreference) interval.findPreference("prefstrackingtimeintervallist");
		// "3" is the fourth entry of the time list, shown below as "10 seconds".
		screen.onPreferenceChange(every, "3");
		((CheckBoxPreference) screen.getPreferenceScreen().findPreference("recordtrack_preference")).setChecked(true);

		// closing the screen saves: record on, by time, the fourth interval
		screen.finish();
		// Finishing and then pausing is what makes the screen work out and save its values.
		controller.pause();
		// Recording on and recording by time are separate bits combined with OR.
		assertEquals(SettingsTracking.TRACKRECORD_ON | SettingsTracking.TRACKRECORD_BYTIME, screen.gTrackRecordBy);
		assertEquals(3, screen.gTrackPrecision);
		assertEquals("10 seconds", every.getSummary());
	}
}
