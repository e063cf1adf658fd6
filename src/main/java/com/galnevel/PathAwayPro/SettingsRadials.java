package com.galnevel.PathAwayPro;

import android.os.Bundle;
import android.preference.PreferenceScreen;

/**
 * Radials on the map screen: none, "time to" or "distance from" the position, each drawn at the
 * values of its list as the engine reads it.
 */
public class SettingsRadials extends SettingsBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Radials");
	}

	@Override
	void addPrefs(PreferenceScreen root) {
		addList(root, "radialstype", "Show Radials", new String[] { "None", "Time To", "Distance From" }, nativeLib.getRadialsType());
		addText(root, "radialstime", "Time Radials", nativeLib.getRadialsTimeStr());
		addText(root, "radialsdist", "Distance Radials (" + nativeLib.getDistUnitsLabel() + ")", nativeLib.getRadialsDistStr());
	}

	@Override
	public void savePrefs() {
		nativeLib.setRadialsType(listIndex("radialstype"));
		nativeLib.setRadialsTimeStr(text("radialstime"));
		nativeLib.setRadialsDistStr(text("radialsdist"));
	}
}
