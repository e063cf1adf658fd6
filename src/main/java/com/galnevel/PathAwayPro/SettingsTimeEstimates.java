/*
 * Shows three travel time estimate settings from the engine and writes them back in one setter
 * call when the screen closes.
 */
package com.galnevel.PathAwayPro;

import android.os.Bundle;
import android.preference.PreferenceScreen;

/**
 * Travel time estimates: on or off, from the recorded track's speed, or from a custom speed.
 */
public class SettingsTimeEstimates extends SettingsBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Time Estimates");
	}

	@Override
	void addPrefs(PreferenceScreen root) {
		addCheckBox(root, "etaon", "Estimate Arrival Times", nativeLib.getETAEstimateOn() != 0);
		addCheckBox(root, "usetrackspeed", "Use Recorded Track Speed", nativeLib.getUseRecordedTrackSpeed());
		addNumber(root, "customspeed", "Custom Speed", nativeLib.getETACustomSpeed(), nativeLib.getSpeedUnitsLabel());
	}

	@Override
	public void savePrefs() {
		// The first argument is the inverse of the track speed box. The time format is read back
		// from the engine, so this screen leaves it unchanged.
		nativeLib.setPrefsTime(!isChecked("usetrackspeed"), isChecked("etaon") ? 1 : 0, number("customspeed"), nativeLib.getPrefsTimeFormat());
	}
}
