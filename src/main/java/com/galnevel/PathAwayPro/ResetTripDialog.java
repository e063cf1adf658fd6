package com.galnevel.PathAwayPro;

import android.widget.Button;
import android.widget.TextView;

/**
 * Resets the trip (the engine's callback iResetTripDialog, request 11): the new trip dialog with
 * the track log left as it is unless its box is ticked.
 */
public class ResetTripDialog extends NewTripDialog {

	@Override
	void initDialog(TextView message, Button okButton, Button cancelButton) {
		setTitle("Reset Trip");
		message.setText("Reset the trip values?");
		okButton.setText("Reset");
		cancelButton.setText(android.R.string.cancel);
	}
}
