package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Registration (request 15, from the main activity and the settings). The key the user types
 * goes to the engine (register), and the screen closes only once the engine reports the copy
 * registered. In the edition licensed through a company account (isCrawfisherPRO), it names the
 * operator instead and returns the name as "operatorName".
 */
public class RegisterDialog extends Activity {

	NativeLib nativeLib;
	EditText keyField, operatorField;
	TextView messageText;
	boolean gOperatorMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_dialog);
		nativeLib = Globals.getNativeLib();
		nativeLib.setActiveActivity(this);

		gOperatorMode = Globals.isCrawfisherPRO();
		setTitle(gOperatorMode ? "Operator" : "Register");
		keyField = (EditText) findViewById(R.id.registerkey);
		operatorField = (EditText) findViewById(R.id.registeroperator);
		messageText = (TextView) findViewById(R.id.registermessage);
		keyField.setVisibility(gOperatorMode ? View.GONE : View.VISIBLE);
		operatorField.setVisibility(gOperatorMode ? View.VISIBLE : View.GONE);
		if (gOperatorMode)
			operatorField.setText(nativeLib.getOperatorName());
		else if (nativeLib.isRegistered())
			messageText.setText("This copy is registered");

		((Button) findViewById(R.id.registerok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (gOperatorMode)
					returnOperatorName();
				else
					register();
			}
		});
		((Button) findViewById(R.id.registercancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	void register() {
		String key = keyField.getText().toString().trim();
		if (key.length() == 0) {
			messageText.setText("Enter your registration key");
			return;
		}
		nativeLib.register(key, false);
		if (!nativeLib.isRegistered()) {
			messageText.setText("The registration key was not accepted");
			return;
		}
		Toast.makeText(getBaseContext(), "Thank you for registering", Toast.LENGTH_LONG).show();
		setResult(RESULT_OK);
		finish();
	}

	void returnOperatorName() {
		Intent data = new Intent();
		data.putExtra("operatorName", operatorField.getText().toString().trim());
		setResult(RESULT_OK, data);
		finish();
	}
}
