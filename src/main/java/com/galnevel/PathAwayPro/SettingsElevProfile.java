package com.galnevel.PathAwayPro;

import android.os.Bundle;
import android.preference.PreferenceScreen;

/**
 * Elevation profile view: what the profile is plotted against, and whether it shows the
 * elevation and the speed.
 */
public class SettingsElevProfile extends SettingsBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Elevation Profile");
	}

	@Override
	void addPrefs(PreferenceScreen root) {
		addList(root, "profiletype", "Profile By", new String[] { "Distance", "Time" }, nativeLib.getPrefsProfileShowType());
		addCheckBox(root, "showelev", "Show Elevation", nativeLib.getPrefsProfileShowElev() != 0);
		addCheckBox(root, "showspeed", "Show Speed", nativeLib.getPrefsProfileShowSpeed() != 0);
	}

	@Override
	public void savePrefs() {
		nativeLib.setPrefsProfile(listIndex("profiletype"), isChecked("showelev") ? 1 : 0, isChecked("showspeed") ? 1 : 0);
	}
}
