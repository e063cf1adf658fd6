package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * The trial notice (showTrialDialog, request 18): the days of the trial used, as the engine
 * counts them, and the choices the main activity acts on, returned as "result" (Register,
 * Purchase, Rate, Newsletter, Help). Continuing returns no "result", only "showagain": whether to
 * show the notice at the next start, which is offered only when "showAds" is false.
 */
public class TrialDialog extends Activity {

	CheckBox showAgainCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trial_dialog);
		setTitle("Trial");
		NativeLib nativeLib = Globals.getNativeLib();
		nativeLib.setActiveActivity(this);

		TextView daysText = (TextView) findViewById(R.id.trialdays);
		if (nativeLib.isExpired())
			daysText.setText("The trial has expired");
		else
			daysText.setText("Trial day " + nativeLib.getDaysUsed() + " of " + nativeLib.getTotalTrialDays());
		showAgainCheckBox = (CheckBox) findViewById(R.id.trialshowagain);
		showAgainCheckBox.setChecked(true);
		showAgainCheckBox.setVisibility(getIntent().getBooleanExtra("showAds", false) ? View.GONE : View.VISIBLE);

		setChoice(R.id.trialregister, "Register");
		setChoice(R.id.trialpurchase, "Purchase");
		setChoice(R.id.trialrate, "Rate");
		setChoice(R.id.trialnewsletter, "Newsletter");
		setChoice(R.id.trialhelp, "Help");
		setChoice(R.id.trialcontinue, null);
	}

	void setChoice(int buttonID, final String result) {
		((Button) findViewById(buttonID)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnChoice(result);
			}
		});
	}

	void returnChoice(String result) {
		Intent data = new Intent();
		if (result != null)
			data.putExtra("result", result);
		data.putExtra("showagain", showAgainCheckBox.isChecked());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		returnChoice(null);
	}
}
