package com.galnevel.PathAwayPro;

import android.os.Bundle;
import android.preference.PreferenceScreen;

/**
 * Primary ("coordIndex" 0) or secondary (1) coordinate format: the engine's position format
 * number, its default datum and whether the map's datum is used instead.
 */
public class SettingsCoords extends SettingsBase {

	int coordIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			coordIndex = extras.getInt("coordIndex");
		}
		super.onCreate(savedInstanceState);
		setTitle(coordIndex == 0 ? "Primary Coordinates" : "Secondary Coordinates");
	}

	@Override
	void addPrefs(PreferenceScreen root) {
		String[] datums = nativeLib.getDatumStringList();
		if (datums == null) datums = new String[0];

		// the engine names the slot's current format
		addNumber(root, "format", "Position Format", nativeLib.getPrefsCoordsLocPositionFormat(coordIndex), "")
				.setDialogMessage(nativeLib.getCoordNameStr(coordIndex));
		addList(root, "datum", "Datum", datums, nativeLib.getPrefsCoordsDefaultDatumIndex(coordIndex));

		int datumInUse = nativeLib.getPrefsCoordsDatumIndexForFormat(coordIndex);
		addCheckBox(root, "usemapdatum", "Use Map Datum", nativeLib.getPrefsCoordsUseMapDatum(coordIndex) != 0)
				.setSummary(datumInUse >= 0 && datumInUse < datums.length ? "Datum in use: " + datums[datumInUse] : "");
	}

	@Override
	public void savePrefs() {
		nativeLib.setPrefsCoords(isChecked("usemapdatum") ? 1 : 0, coordIndex, listIndex("datum"), (int) number("format"));
	}
}
