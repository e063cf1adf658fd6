/*
 * Opens each settings sub-screen and changes one preference the way the framework does: the
 * listener is asked first, and the value is stored only if it accepts. The screen is then finished
 * and paused so it saves, and the test checks the engine calls recorded by ShadowSettingsNativeLib
 * and any result intent. Every test uses change and close, and the cases table runs the same steps
 * over seven screens. The recorded calls are static and cleared before each test.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The settings sub-screens: each reads the engine, takes the user's change and saves it on closing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSettingsNativeLib.class)
public class SettingsScreensTest {

	@Before
	public void clearCalls() {
		ShadowSettingsNativeLib.calls.clear();
	}

	// a change as the user makes it: the item takes the value only when its listener accepts it
	static boolean change(SettingsBase screen, String key, Object value) {
		Preference p = screen.findPreference(key);
		// A refusal leaves the stored value unchanged, as the framework does when the listener
		// returns false.
		if (!p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) return false;
		// Dispatches by preference type: lists take a String, checkboxes a Boolean, anything else
		// is treated as a text field. A value of the wrong type throws ClassCastException.
		if (p instanceof ListPreference) ((ListPreference) p).setValue((String) value);
		else if (p instanceof CheckBoxPreference) ((CheckBoxPreference) p).setChecked((Boolean) value);
		else ((EditTextPreference) p).setText((String) value);
		return true;
	}

	static <T extends SettingsBase> T close(ActivityController<T> controller) {
		// The activity is marked finishing, then driven to paused, which is when these screens
		// save.
		controller.get().finish();
		controller.pause();
		return controller.get();
	}

	@Test
	public void generalSavesUnitsAndReportsTheChange() {
		ActivityController<SettingsGeneral> c = Robolectric.buildActivity(SettingsGeneral.class).setup();
		// A speed that is not a number is refused and the stored text stays "0".
		assertFalse(change(c.get(), "compassspeedbelow", "fast"));
		assertEquals("0", c.get().text("compassspeedbelow"));
		assertTrue(change(c.get(), "distunits", "1"));
		SettingsGeneral s = close(c);
		// A change of distance units is reported to the caller as UNITSCHANGED.
		assertEquals("UNITSCHANGED", shadowOf(s).getResultIntent().getStringExtra("result"));
		assertTrue(ShadowSettingsNativeLib.calls.contains("[setPrefsGeneral, 0, 0, 1, 0]"));
	}

	@Test
	public void coordsSavesTheSlotItWasOpenedFor() {
		Intent intent = new Intent().putExtra("coordIndex", 1);
		ActivityController<SettingsCoords> c = Robolectric.buildActivity(SettingsCoords.class, intent).setup();
		assertTrue(change(c.get(), "datum", "1"));
		close(c);
		// The coordIndex the screen was opened with, 1, is the second argument of the save.
		assertTrue(ShadowSettingsNativeLib.calls.contains("[setPrefsCoords, 0, 1, 1, 0]"));
	}

	@Test
	public void mapDisplayKeepsRadioGroupsAndNestingAndSavesFlags() {
		ActivityController<SettingsMapDisplay> c = Robolectric.buildActivity(SettingsMapDisplay.class).setup();
		SettingsMapDisplay s = c.get();
		// item_1 and item_2 act as a radio group: checking item_2 unchecks item_1, and unchecking
		// the checked one is refused so one always stays on.
		assertTrue(change(s, "item_2", true));
		assertFalse(((CheckBoxPreference) s.findPreference("item_1")).isChecked());
		assertFalse(change(s, "item_2", false));
		// item_2 is nested under item_0, so turning item_0 off disables it.
		assertTrue(change(s, "item_0", false));
		assertFalse(s.findPreference("item_2").isEnabled());
		close(c);
		// the untouched multi-state item keeps its state
		assertEquals("[[setPrefsMapDisplayFlag, 0, 0], [setPrefsMapDisplayFlag, 1, 17], [setPrefsMapDisplayFlag, 2, 4161], [setPrefsMapDisplayState, 3, 2], [setPrefsMapDisplay]]",
				ShadowSettingsNativeLib.calls.toString());
	}

	@Test
	public void alarmsSaveTheChosenSound() {
		ActivityController<SettingsAlarms> c = Robolectric.buildActivity(SettingsAlarms.class).setup();
		// Only one sound slot is listed, with "3" as its starting value.
		assertEquals("3", ((ListPreference) c.get().findPreference("sound_0")).getValue());
		assertNull(c.get().findPreference("sound_1"));
		assertTrue(change(c.get(), "sound_0", "0"));
		close(c);
		// The chosen list value is saved as the engine's sound slot and sound name.
		assertTrue(ShadowSettingsNativeLib.calls.contains("[setPrefsAlarmSound, 7, beephigh1]"));
	}

	@Test
	public void eachScreenSavesItsChangeToTheEngine() {
		// Each row holds the screen class, the preference key, the new value and the expected call
		// as it prints in the recorded list.
		Object[][] cases = {
				{ SettingsElevProfile.class, "showspeed", true, "[setPrefsProfile, 0, 0, 1]" },
				{ SettingsRadials.class, "radialsdist", "1 2 5", "[setRadialsDistStr, 1 2 5]" },
				{ SettingsTimeEstimates.class, "usetrackspeed", true, "[setPrefsTime, false, 0, 0.0, 0]" },	// the recorded speed, not a custom one
				{ SettingsRoute.class, "offtrackthreshold", "0.2", "[setPrefsRouteWarnings, 0, 0.2, 0, 0.0]" },
				{ SettingsPoint.class, "namingprefix", "WP", "[setPrefsPointPrefs, 0.0, 0, WP, , 0.0, 0.0]" },
				{ BackupSettingsDialog.class, "cloudmobiledata", true, "[setCloudBackupSettings, 4, 30, 100]" },
				{ WebMapsSettingsPro.class, "adjustscale", "2", "[setWebMapAdjustScale, 2]" },
		};
		for (Object[] test : cases) {
			@SuppressWarnings("unchecked")
			ActivityController<SettingsBase> c = Robolectric.buildActivity((Class<SettingsBase>) test[0]).setup();
			assertTrue(change(c.get(), (String) test[1], test[2]));
			close(c);
			// The message lists the recorded calls, showing what was saved when a row fails.
			assertTrue(test[0] + ": " + ShadowSettingsNativeLib.calls, ShadowSettingsNativeLib.calls.contains(test[3]));
		}
	}

	@Test
	public void backupDeleteIsReturnedToSettings() {
		BackupSettingsDialog s = Robolectric.buildActivity(BackupSettingsDialog.class).setup().get();
		Preference delete = s.findPreference("deletebackups");
		delete.getOnPreferenceClickListener().onPreferenceClick(delete);
		// Clicking delete finishes the screen at once and hands "deleteBackups" back to its
		// caller.
		assertTrue(s.isFinishing());
		assertEquals("deleteBackups", shadowOf(s).getResultIntent().getStringExtra("result"));
	}
}
