package com.galnevel.PathAwayPro;

import android.os.Bundle;
import android.preference.PreferenceScreen;

/**
 * New points: automatic naming (the engine's naming format number, prefix and start number),
 * prompting for the point's details, the proximity radius, and the view widths of point icons
 * and labels.
 */
public class SettingsPoint extends SettingsBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Points");
	}

	@Override
	void addPrefs(PreferenceScreen root) {
		addNumber(root, "namingformat", "Automatic Naming Format", nativeLib.getAutoPtNamingFormat(), "");
		addText(root, "namingprefix", "Name Prefix", nativeLib.getAutoPtNamingPrefix());
		addText(root, "namingstartnum", "Start Number", nativeLib.getAutoPtNamingStartNum());
		addCheckBox(root, "autoprompt", "Prompt for Point Details", nativeLib.getAutoPromptPointDataSetting() != 0);
		addNumber(root, "proximityradius", "Point Proximity Radius", nativeLib.getPtProximityRadius(), nativeLib.getDistUnitsLabel());
		addNumber(root, "viewwidthicons", "Show Icons Below View Width", nativeLib.getPtViewWidthIcons(), nativeLib.getDistUnitsLabel());
		addNumber(root, "viewwidthtext", "Show Labels Below View Width", nativeLib.getPtViewWidthText(), nativeLib.getDistUnitsLabel());
	}

	@Override
	public void savePrefs() {
		nativeLib.setAutoPromptPointDataSetting(isChecked("autoprompt") ? 1 : 0);
		nativeLib.setPrefsPointPrefs(number("proximityradius"), (int) number("namingformat"), text("namingprefix"),
				text("namingstartnum"), number("viewwidthicons"), number("viewwidthtext"));
	}
}
