package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Chooses how to calibrate the shown map (request 22): by known points ("calByKnown") or by
 * nudging it ("calByNudge"), returned as "command", with "recenter" to recentre the map first.
 * Cancelling returns no result, which ends calibration.
 */
public class CalibrateOptionsDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calibrateoptions_dialog);
		setTitle("Calibrate Map");

		final RadioGroup methodGroup = (RadioGroup) findViewById(R.id.calibratemethod);
		final CheckBox recenterCheckBox = (CheckBox) findViewById(R.id.calibraterecenter);
		((Button) findViewById(R.id.calibrateok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int checkedID = methodGroup.getCheckedRadioButtonId();
				if (checkedID == View.NO_ID) {
					((TextView) findViewById(R.id.calibratemessage)).setText("Choose a calibration method");
					return;
				}
				Intent data = new Intent();
				data.putExtra("command", checkedID == R.id.calibratebyknown ? "calByKnown" : "calByNudge");
				data.putExtra("recenter", recenterCheckBox.isChecked());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		((Button) findViewById(R.id.calibratecancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
