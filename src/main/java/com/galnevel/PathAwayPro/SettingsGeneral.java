/*
 * Shows the engine's general settings as lists, check boxes and a number, each seeded from an
 * engine getter, and writes them back through several engine setters on close. The stay-on and
 * startup values are bit fields, so saving re-reads them from the engine and changes only the bits
 * this screen owns. A change to any units list is reported to the caller through the activity
 * result.
 */
package com.galnevel.PathAwayPro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

/**
 * General preferences: units, time format, compass, screen and startup options. A change of units
 * returns "result" = "UNITSCHANGED", so Settings rebuilds its unit labels. Each list's entries
 * are taken to follow the engine's index order (0 is the first entry).
 */
public class SettingsGeneral extends SettingsBase {

	// stay-on flags: the main activity keeps the screen on with 0x2 while the GPS is on, and
	// sends itself to the background on Back with 0x4 while tracking
	static int STAYON_SCREEN = 0x2;
	static int STAYON_BACKGROUND = 0x4;
	// startup flag: ask before exiting
	static int STARTUP_CONFIRMEXIT = 0x10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("General");
	}

	@Override
	void addPrefs(PreferenceScreen root) {
		addList(root, "distunits", "Distance Units", new String[] { "Miles", "Kilometers", "Nautical Miles" }, nativeLib.getPrefsGeneralDistUnits());
		addList(root, "eleunits", "Elevation Units", new String[] { "Feet", "Meters" }, nativeLib.getPrefsGeneralEleUnits());
		addList(root, "volumeunits", "Volume Units", new String[] { "Gallons", "Liters" }, nativeLib.getPrefsGeneralVolumeUnits());
		addList(root, "temperatureunits", "Temperature Units", new String[] { "Fahrenheit", "Celsius" }, nativeLib.getPrefsTemperatureUnits());
		addList(root, "windspeedunits", "Wind Speed Units", new String[] { "mph", "km/h", "Knots", "m/s" }, nativeLib.getPrefsWindSpeedUnits());
		addList(root, "timeformat", "Time Format", new String[] { "12 Hour", "24 Hour" }, nativeLib.getPrefsTimeFormat());
		addList(root, "coursedisplay", "Course Display", new String[] { "True North", "Magnetic North" }, nativeLib.getPrefsGeneralCourseDisplay());
		addList(root, "compasstype", "Compass", new String[] { "GPS Course", "Device Compass" }, nativeLib.getPrefsGeneralCompassType());
		addNumber(root, "compassspeedbelow", "Use Compass Below Speed", nativeLib.getPrefsUseCompassSpeedBelow(), "knots");
		addCheckBox(root, "autorotate", "Auto-Rotate Screen", nativeLib.getPrefsGeneralAutoRotateScreen() != 0);

		// One engine int holds both stay-on flags, and each check box shows one bit: 0x6 checks
		// both boxes, 0x2 only the screen box.
		int stayOn = nativeLib.getPrefsGeneralStayOn();
		addCheckBox(root, "stayonscreen", "Keep Screen On while GPS is On", (stayOn & STAYON_SCREEN) != 0);
		addCheckBox(root, "stayonbackground", "Keep Tracking in Background on Exit", (stayOn & STAYON_BACKGROUND) != 0);
		addCheckBox(root, "confirmexit", "Confirm Exit", (nativeLib.getPrefsGeneralStartupPrefs() & STARTUP_CONFIRMEXIT) != 0);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// When the base class turns the value down, no units change is reported.
		if (!super.onPreferenceChange(preference, newValue))
			return false;
		// Matches all five units keys. Once the result is set it stays set, even if the user picks
		// the old units again.
		if (preference.getKey().endsWith("units")) {
			Intent rtnIntent = new Intent();
			rtnIntent.putExtra("result", "UNITSCHANGED");
			setResult(RESULT_OK, rtnIntent);
		}
		return true;
	}

	@Override
	public void savePrefs() {
		nativeLib.setPrefsGeneral(isChecked("autorotate") ? 1 : 0, listIndex("compasstype"), listIndex("distunits"), listIndex("eleunits"));

		// Only the two stay-on bits are cleared and then set from the boxes, so the other bits
		// survive: a stored 0x7 with only the screen box checked gives 0x1 | 0x2 = 0x3.
		int stayOn = nativeLib.getPrefsGeneralStayOn() & ~(STAYON_SCREEN | STAYON_BACKGROUND);
		if (isChecked("stayonscreen")) stayOn |= STAYON_SCREEN;
		if (isChecked("stayonbackground")) stayOn |= STAYON_BACKGROUND;
		nativeLib.setPrefsGeneralPro(listIndex("coursedisplay"), stayOn, listIndex("volumeunits"));

		nativeLib.setPrefsTemperatureUnits(listIndex("temperatureunits"));
		nativeLib.setPrefsWindSpeedUnits(listIndex("windspeedunits"));
		nativeLib.setPrefsTimeFormat(listIndex("timeformat"));
		nativeLib.setPrefsUseCompassSpeedBelow(number("compassspeedbelow"));

		// Same pattern for the startup value: only the confirm-exit bit 0x10 follows the box, and
		// the other bits stay as the engine holds them.
		int startup = nativeLib.getPrefsGeneralStartupPrefs() & ~STARTUP_CONFIRMEXIT;
		nativeLib.setPrefsStartup(isChecked("confirmexit") ? startup | STARTUP_CONFIRMEXIT : startup);
	}
}
