package com.galnevel.PathAwayPro;

import android.os.Bundle;
import android.preference.PreferenceScreen;

/**
 * Route navigation: following routes in sequence, the route point proximity alarm, and the
 * off-track and elevation warnings with their thresholds.
 */
public class SettingsRoute extends SettingsBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Route");
	}

	@Override
	void addPrefs(PreferenceScreen root) {
		String distUnits = nativeLib.getDistUnitsLabel();
		addCheckBox(root, "followinsequence", "Follow Routes in Sequence", nativeLib.getFollowRoutesInSequenceState() != 0);
		addCheckBox(root, "followmanual", "Advance to Next Route Manually", nativeLib.getFollowRoutesInSequenceManualState() != 0);
		addCheckBox(root, "proximity", "Route Point Proximity Alarm", nativeLib.getRoutePtProximityState() != 0);
		addNumber(root, "proximityradius", "Route Point Proximity Radius", nativeLib.getRoutePtProximityRadius(), distUnits);
		addCheckBox(root, "offtrack", "Off-Track Warning", nativeLib.getOffTrackWarningState() != 0);
		addNumber(root, "offtrackthreshold", "Off-Track Distance", nativeLib.getOffTrackWarningThreshold(), distUnits);
		addCheckBox(root, "elevation", "Elevation Warning", nativeLib.getElevationWarningState() != 0);
		addNumber(root, "elevationthreshold", "Elevation Change", nativeLib.getElevationWarningThreshold(), nativeLib.getElevationUnitsFullStr());
	}

	@Override
	public void savePrefs() {
		// each setter takes the values in the order (and of the types) of their getters
		nativeLib.setPrefsRouteNavigationType(isChecked("followinsequence") ? 1 : 0, isChecked("followmanual") ? 1 : 0,
				number("proximityradius"), isChecked("proximity") ? 1 : 0);
		nativeLib.setPrefsRouteWarnings(isChecked("offtrack") ? 1 : 0, number("offtrackthreshold"),
				isChecked("elevation") ? 1 : 0, number("elevationthreshold"));
	}
}
