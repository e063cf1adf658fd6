package com.galnevel.PathAwayPro;

import android.preference.PreferenceActivity;

/**
 * Base of the settings screens: savePrefs() runs when the screen closes.
 */
public class PWPreferenceActivity extends PreferenceActivity {

	public void savePrefs() {
	}

	@Override
	protected void onPause() {
		if (isFinishing()) savePrefs();
		super.onPause();
	}
}
