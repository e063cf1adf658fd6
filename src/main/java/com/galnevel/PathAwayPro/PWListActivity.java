package com.galnevel.PathAwayPro;

import android.app.ListActivity;

/**
 * Base of the list screens: saveChanges() runs when the screen closes.
 */
public class PWListActivity extends ListActivity {

	public void saveChanges() {
	}

	/** The screen's title, shown in its title bar. */
	public void setBarTitle(String title) {
		setTitle(title);
	}

	@Override
	protected void onPause() {
		if (isFinishing()) saveChanges();
		super.onPause();
	}
}
