package com.galnevel.PathAwayPro;

import android.os.Bundle;

/**
 * The position marker's type, size and color ("dataIndex", "dataSize", "dataColor"), edited and
 * returned as a line style without fill.
 */
public class PositionMarkerDialog extends LineStyleItemDialog {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Position Marker");
	}
}
