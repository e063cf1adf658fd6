package com.galnevel.PathAwayPro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

/**
 * The route and track line styles. Each entry opens LineStyleItemDialog with the style's current
 * and default values, as Settings does for the dashboard, and saves what it returns.
 */
public class LineStyleDialog extends SettingsBase {

	// style names the engine knows the lines by, and their titles
	static String[] STYLE_NAMES = { "routeline", "trackline" };
	static String[] STYLE_TITLES = { "Routes", "Tracks" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Line Styles");
	}

	@Override
	void addPrefs(PreferenceScreen root) {
		for (int i = 0; i < STYLE_NAMES.length; i++) {
			final int index = i;
			Preference style = new Preference(this);
			style.setKey(STYLE_NAMES[i]);
			style.setPersistent(false);
			style.setTitle(STYLE_TITLES[i]);
			style.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference p) {
					showLineStyle(index);
					return true;
				}
			});
			root.addPreference(style);
		}
	}

	void showLineStyle(int index) {
		String name = STYLE_NAMES[index];
		Intent myIntent = new Intent(this, Globals.getClass("LineStyleItemDialog"));
		myIntent.putExtra("dataIndex", nativeLib.getLineStyleType(name, false));
		myIntent.putExtra("dataSize", nativeLib.getLineStyleSize(name, false));
		myIntent.putExtra("dataColor", nativeLib.getLineStyleColor(name, false));
		myIntent.putExtra("dataFillColor", nativeLib.getLineStyleFillColor(name, false));
		myIntent.putExtra("defaultStyle", nativeLib.getLineStyleType(name, true));
		myIntent.putExtra("defaultSize", nativeLib.getLineStyleSize(name, true));
		myIntent.putExtra("defaultColor", nativeLib.getLineStyleColor(name, true));
		myIntent.putExtra("defaultFillColor", nativeLib.getLineStyleFillColor(name, true));
		startActivityForResult(myIntent, index);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null || requestCode < 0 || requestCode >= STYLE_NAMES.length)
			return;
		Bundle extras = data.getExtras();
		// the same argument order as Settings uses for the dashboard and route line styles
		nativeLib.setLineStyleAttr(STYLE_NAMES[requestCode], extras.getInt("dataIndex"), extras.getInt("dataSize"),
				extras.getInt("dataColor"), extras.getInt("dataFillColor"));
	}
}
