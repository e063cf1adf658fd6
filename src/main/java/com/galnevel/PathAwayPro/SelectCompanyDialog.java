package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Lets a super user choose the company whose data to work on (selectCompanyDialog, request 52):
 * "companyID" in and out, and "offlineMode" as given. Online the main activity loads the
 * company's data by its id; offline it takes the numeric id and the company name typed here.
 */
public class SelectCompanyDialog extends Activity {

	EditText idField, nameField;
	TextView messageText;
	boolean gOfflineMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectcompany_dialog);
		setTitle("Select Company");

		gOfflineMode = getIntent().getBooleanExtra("offlineMode", false);
		idField = (EditText) findViewById(R.id.selectcompanyid);
		nameField = (EditText) findViewById(R.id.selectcompanyname);
		messageText = (TextView) findViewById(R.id.selectcompanymessage);
		idField.setText(getIntent().getStringExtra("companyID"));
		nameField.setVisibility(gOfflineMode ? View.VISIBLE : View.GONE);

		((Button) findViewById(R.id.selectcompanyok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectCompany();
			}
		});
		((Button) findViewById(R.id.selectcompanycancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	void selectCompany() {
		String companyID = idField.getText().toString().trim();
		if (companyID.length() == 0 || (gOfflineMode && !companyID.matches("\\d+"))) {
			messageText.setText(gOfflineMode ? "Enter the company number" : "Enter the company ID");
			return;
		}
		Intent data = new Intent();
		data.putExtra("companyID", companyID);
		data.putExtra("companyName", nameField.getText().toString().trim());
		data.putExtra("offlineMode", gOfflineMode);
		setResult(RESULT_OK, data);
		finish();
	}
}
