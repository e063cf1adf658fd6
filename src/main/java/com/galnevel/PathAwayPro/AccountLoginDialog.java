/*
 * Collects the user name and password and returns the chosen button's action to the caller through
 * setResult. Each action button is wired to returnChoice by setChoice. returnChoice checks the
 * fields and builds the reply. The reply also echoes the caller's service type and login reason,
 * so the caller can act on it without keeping its own state.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The account screen (showPathAwayLoginDialog, request 36): user name and password for the
 * account server, and the choice the main activity carries out, returned as "result": login,
 * newaccount, forgotPassword or, while logged in, logout. Skipping returns no result. The
 * account's service ("serviceType", e.g. PW) goes back as "loginType", with the login reason.
 */
public class AccountLoginDialog extends Activity {

	EditText userField, passwordField;
	CheckBox autoSignInCheckBox;
	TextView messageText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_login_dialog);
		setTitle("Account");

		Intent intent = getIntent();
		String reason = intent.getStringExtra("loginReason");
		String detail = intent.getStringExtra("loginReasonDetail");
		((TextView) findViewById(R.id.accountreason)).setText((reason != null ? reason : "") + (detail != null && detail.length() > 0 ? "\n" + detail : ""));
		userField = (EditText) findViewById(R.id.accountusername);
		passwordField = (EditText) findViewById(R.id.accountpassword);
		autoSignInCheckBox = (CheckBox) findViewById(R.id.accountautosignin);
		messageText = (TextView) findViewById(R.id.accountmessage);
		userField.setText(intent.getStringExtra("username"));
		// The auto sign-in box starts from the stored "autosignin" preference, or false if none is
		// stored. This dialog never writes that preference; it only returns the box's state.
		autoSignInCheckBox.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("autosignin", false));
		// The logout button shows only when "loginState" is 0. A missing extra reads as -1, which
		// hides it.
		findViewById(R.id.accountlogout).setVisibility(intent.getIntExtra("loginState", -1) == 0 ? View.VISIBLE : View.GONE);

		setChoice(R.id.accountlogin, "login");
		setChoice(R.id.accountnew, "newaccount");
		setChoice(R.id.accountforgot, "forgotPassword");
		setChoice(R.id.accountlogout, "logout");
		((Button) findViewById(R.id.accountskip)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Binds one button to returnChoice with a fixed result string. The string is final so the
	 * anonymous listener can capture it.
	 */
	void setChoice(int buttonID, final String result) {
		((Button) findViewById(buttonID)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnChoice(result);
			}
		});
	}

	void returnChoice(String result) {
		String username = userField.getText().toString().trim();
		String password = passwordField.getText().toString();
		if (!result.equals("logout") && username.length() == 0) {
			messageText.setText("Enter your user name (email)");
			return;
		}
		if ((result.equals("login") || result.equals("newaccount")) && password.length() == 0) {
			messageText.setText("Enter your password");
			return;
		}
		Intent data = new Intent();
		data.putExtra("result", result);
		data.putExtra("username", username);
		data.putExtra("password", password);
		// These are copied as given from the opening intent; each is null if the caller did not
		// send it.
		data.putExtra("loginType", getIntent().getStringExtra("serviceType"));
		data.putExtra("loginReason", getIntent().getStringExtra("loginReason"));
		data.putExtra("loginReasonID", getIntent().getStringExtra("loginReasonID"));
		data.putExtra("autosignin", autoSignInCheckBox.isChecked());
		setResult(RESULT_OK, data);
		finish();
	}
}
