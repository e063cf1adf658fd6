/*
 * Lets the user pick what one dash tile shows and its font sizes, then saves the choice straight
 * into the engine. The item list comes from parallel name and ID arrays in the extras. Changing
 * the spinner updates the shared "setting" field, so OK saves the setting that matches the chosen
 * item. Cancel leaves the engine unchanged.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

/**
 * Chooses what dash tile "dashIndex" shows: one of the engine's items ("dashStringArray" names,
 * "dashIDArray" ids, the first "popupCount" of them offered, "selectedID" chosen) with its
 * setting, and the data and units font sizes. OK saves them in the engine and returns RESULT_OK,
 * so the main activity redraws the dash.
 */
public class DashItemDialog extends Activity {

	NativeLib nativeLib;
	/**
	 * dashType is passed back to the engine unchanged. setting holds the setting of the item
	 * currently selected in the spinner.
	 */
	int dashIndex, dashType, setting;
	int[] itemIDs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dash_item_dialog);
		setTitle("Dashboard Item");

		nativeLib = Globals.getNativeLib();
		// Registers this screen as the engine's active activity while it is open.
		nativeLib.setActiveActivity(this);

		Bundle extras = getIntent().getExtras();
		dashIndex = extras.getInt("dashIndex");
		dashType = extras.getInt("dashType");
		setting = extras.getInt("setting");
		String[] items = extras.getStringArray("dashStringArray");
		itemIDs = extras.getIntArray("dashIDArray");
		// If either array is missing, the list is empty. OK then falls back to selectedID.
		if (items == null || itemIDs == null) {
			items = new String[0];
			itemIDs = new int[0];
		}
		// The list is cut to the shorter array, then to popupCount when that is positive and
		// smaller. For example, 10 names, 10 IDs and popupCount 6 show 6 items; popupCount 0 or 12
		// shows all 10.
		int count = Math.min(items.length, itemIDs.length);
		int popupCount = extras.getInt("popupCount");
		if (popupCount > 0 && popupCount < count) count = popupCount;

		final Spinner itemSpinner = (Spinner) findViewById(R.id.dashitem);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, java.util.Arrays.copyOf(items, count));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		itemSpinner.setAdapter(adapter);
		final int selectedID = extras.getInt("selectedID");
		final int selectedSetting = setting;
		// Selects the entry whose ID is selectedID, the last one if it occurs twice. If selectedID
		// is not among the offered items, the spinner keeps its default selection.
		for (int i = 0; i < count; i++) {
			if (itemIDs[i] == selectedID) itemSpinner.setSelection(i);
		}
		itemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Going back to the item the dialog opened with restores the opening setting rather
			// than asking the engine.
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// another item takes its own setting
				setting = itemIDs[position] == selectedID ? selectedSetting : nativeLib.dashItemGetSetting(dashIndex, itemIDs[position]);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		final EditText dataFont = (EditText) findViewById(R.id.datafont);
		final EditText unitsFont = (EditText) findViewById(R.id.unitsfont);
		dataFont.setText(Integer.toString(extras.getInt("dataFontIndex")));
		unitsFont.setText(Integer.toString(extras.getInt("unitsFontIndex")));

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishing without setResult gives the caller RESULT_CANCELED, so the dash is not
				// redrawn.
				finish();
			}
		});

		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A font size that is not a whole number shows a toast and keeps the dialog open,
				// saving nothing.
				int dataFontIndex, unitsFontIndex;
				try {
					dataFontIndex = Integer.parseInt(dataFont.getText().toString());
					unitsFontIndex = Integer.parseInt(unitsFont.getText().toString());
				} catch (NumberFormatException e) {
					Toast.makeText(DashItemDialog.this, "Enter the font sizes as whole numbers", Toast.LENGTH_SHORT).show();
					return;
				}
				int position = itemSpinner.getSelectedItemPosition();
				// The position is -1 when nothing is selected, for example an empty list; the
				// original selectedID is then saved.
				int itemID = position >= 0 ? itemIDs[position] : selectedID;
				// Saved in the engine before RESULT_OK is returned, so the redraw sees the new
				// values.
				nativeLib.dashItemSetSetting(dashIndex, itemID, setting, dataFontIndex, unitsFontIndex, dashType);
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
