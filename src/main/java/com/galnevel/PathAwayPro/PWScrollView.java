package com.galnevel.PathAwayPro;

import android.content.Context;
import android.widget.ScrollView;

/**
 * The weather toolbar's scroll view: it shows one line of controls at a time, and its owner snaps
 * it to a line when the finger lifts and steps it a line per menu tap.
 */
public class PWScrollView extends ScrollView {

	public PWScrollView(Context context) {
		super(context);
	}

	// No fling: a fling would come to rest between two lines, after the snap has been decided.
	@Override
	public void fling(int velocityY) {
	}
}
