package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Edits a point's formatted coordinates (grid, northing, easting and elevation strings in the
 * engine's current coordinate format). The main activity opens it to set a calibration point
 * (request 23), to move a point (action "move", request 46), to divert the route (action
 * "divert", request 49) and, in some editions, as the point editor (action "edit", request 2).
 * The result holds every extra it was given, with the edited strings, "coordsChanged" and a
 * "returnStatus" other than POINTEDIT_CANCELLED.
 */
public class EditCoords extends Activity {

	Bundle gExtras;
	boolean gIsGrid;
	// the coordinates "coordsChanged" compares with: the point's old ones when moving a point
	String gBaseGrid, gBaseNorthing, gBaseEasting;

	EditText nameField, gridField, northingField, eastingField, eleField;
	TextView messageText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editcoords);

		gExtras = getIntent().getExtras();
		if (gExtras == null)
			gExtras = new Bundle();
		String action = gExtras.getString("action", "");
		gIsGrid = gExtras.getBoolean("isGrid", false);
		gBaseGrid = gExtras.getString("oldGridStr", gExtras.getString("gridStr"));
		gBaseNorthing = gExtras.getString("oldNorthingStr", gExtras.getString("northingStr"));
		gBaseEasting = gExtras.getString("oldEastingStr", gExtras.getString("eastingStr"));

		String coordName = gExtras.getString("CoordName", "");
		String datumName = gExtras.getString("datumName", "");
		((TextView) findViewById(R.id.editcoordsformat)).setText(datumName.length() > 0 ? coordName + " (" + datumName + ")" : coordName);
		String title = gExtras.getString("PointDisplayName", gExtras.getString("PointName", ""));
		setTitle(title.length() > 0 ? title : "Coordinates");

		messageText = (TextView) findViewById(R.id.editcoordsmessage);
		nameField = (EditText) findViewById(R.id.editcoordsname);
		gridField = (EditText) findViewById(R.id.editcoordsgrid);
		northingField = (EditText) findViewById(R.id.editcoordsnorthing);
		eastingField = (EditText) findViewById(R.id.editcoordseasting);
		eleField = (EditText) findViewById(R.id.editcoordsele);

		// the name is edited only by the point editor; the elevation only when one was given
		nameField.setText(gExtras.getString("PointName", ""));
		nameField.setVisibility(action.equals("edit") ? View.VISIBLE : View.GONE);
		gridField.setVisibility(gIsGrid ? View.VISIBLE : View.GONE);
		String eleStr = gExtras.getString("eleStr");
		eleField.setVisibility(eleStr != null ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.editcoordseleunits)).setText(eleStr != null ? gExtras.getString("eleUnits", "") : "");
		setFields(gExtras.getString("gridStr"), gExtras.getString("northingStr"), gExtras.getString("eastingStr"));
		eleField.setText(eleStr);

		Button revertButton = (Button) findViewById(R.id.editcoordsrevert);
		revertButton.setVisibility(gExtras.containsKey("oldNorthingStr") ? View.VISIBLE : View.GONE);
		revertButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setFields(gBaseGrid, gBaseNorthing, gBaseEasting);
			}
		});
		((Button) findViewById(R.id.editcoordsok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveCoords();
			}
		});
		((Button) findViewById(R.id.editcoordscancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("returnStatus", "POINTEDIT_CANCELLED");
				setResult(RESULT_CANCELED, data);
				finish();
			}
		});
	}

	void setFields(String gridStr, String northingStr, String eastingStr) {
		gridField.setText(gridStr);
		northingField.setText(northingStr);
		eastingField.setText(eastingStr);
	}

	void saveCoords() {
		String gridStr = gIsGrid ? gridField.getText().toString().trim() : gExtras.getString("gridStr");
		String northingStr = northingField.getText().toString().trim();
		String eastingStr = eastingField.getText().toString().trim();
		if (northingStr.length() == 0 || eastingStr.length() == 0 || (gIsGrid && gridStr.length() == 0)) {
			messageText.setText("Enter both coordinates");
			return;
		}
		boolean coordsChanged = !northingStr.equals(gBaseNorthing) || !eastingStr.equals(gBaseEasting)
				|| (gIsGrid && !gridStr.equals(gBaseGrid));

		Bundle bundle = new Bundle(gExtras);
		bundle.putString("returnStatus", "POINTEDIT_OK");
		bundle.putString("gridStr", gridStr);
		bundle.putString("northingStr", northingStr);
		bundle.putString("eastingStr", eastingStr);
		bundle.putBoolean("coordsChanged", coordsChanged);
		if (nameField.getVisibility() == View.VISIBLE)
			bundle.putString("PointName", nameField.getText().toString().trim());
		if (eleField.getVisibility() == View.VISIBLE)
			bundle.putString("eleStr", eleField.getText().toString().trim());
		Intent data = new Intent();
		data.putExtras(bundle);
		setResult(RESULT_OK, data);
		finish();
	}
}
