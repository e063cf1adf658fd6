package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Asks whether to start a new trip (the engine's callback iNewTripDialog, request 10; its
 * "connectingGPS" is nonzero when the GPS is being connected). "New Trip" hands the choices to
 * the engine's startNewTrip: start the track log, and export the finished trip first. "Continue"
 * keeps the current trip.
 */
public class NewTripDialog extends Activity {

	NativeLib nativeLib;
	CheckBox trackingCheckBox, exportCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newtrip_dialog);
		nativeLib = Globals.getNativeLib();
		nativeLib.setActiveActivity(this);

		trackingCheckBox = (CheckBox) findViewById(R.id.newtriptracking);
		exportCheckBox = (CheckBox) findViewById(R.id.newtripexport);
		trackingCheckBox.setChecked(getIntent().getIntExtra("connectingGPS", 0) != 0);
		initDialog((TextView) findViewById(R.id.newtripmessage), (Button) findViewById(R.id.newtripok), (Button) findViewById(R.id.newtripcancel));

		((Button) findViewById(R.id.newtripok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nativeLib.startNewTrip(trackingCheckBox.isChecked() ? 1 : 0, exportCheckBox.isChecked() ? 1 : 0, 0, 0);
				setResult(RESULT_OK);
				finish();
			}
		});
		((Button) findViewById(R.id.newtripcancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	void initDialog(TextView message, Button okButton, Button cancelButton) {
		setTitle("New Trip");
		message.setText("Start a new trip?");
	}
}
