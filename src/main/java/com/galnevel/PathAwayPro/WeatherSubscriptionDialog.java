/*
 * Offers the weather subscription choices and returns the one picked as a result Intent. onCreate
 * reads the caller's extras to set the subscription state line, the prices on the buttons, and
 * whether the credential fields and the unsubscribe button show. setChoice then gives each choice
 * button the same handler, differing only in the result and subscription type it sends back.
 * Cancel returns RESULT_CANCELED with no data.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The weather subscription screen (showWeatherSubscriptionDialog, request 36, like the account
 * screen): a monthly or annual subscription at the store's prices, returned as result "purchase"
 * with its "subscriptiontype", or "unsubscribeWeather" while subscribed. Without a login the
 * account's user name and password go back with the choice.
 */
public class WeatherSubscriptionDialog extends Activity {

	EditText userField, passwordField;
	TextView messageText;
	boolean loggedIn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_subscription_dialog);
		setTitle("Weather");

		Intent intent = getIntent();
		// Only loginState 0 counts as logged in; a missing extra gives -1, so the credential
		// fields show.
		loggedIn = intent.getIntExtra("loginState", -1) == 0;
		String subID = intent.getStringExtra("weatherSubID");
		// An empty weatherSubID counts as not subscribed, the same as none.
		boolean subscribed = subID != null && subID.length() > 0;
		((TextView) findViewById(R.id.weathersubstate)).setText(subscribed
				? "Subscribed until " + intent.getStringExtra("weatherExpiryDate") : "Not subscribed");
		userField = (EditText) findViewById(R.id.weathersubusername);
		passwordField = (EditText) findViewById(R.id.weathersubpassword);
		messageText = (TextView) findViewById(R.id.weathersubmessage);
		// Prefilled even when hidden, so a logged-in user's name still goes back in the result.
		userField.setText(intent.getStringExtra("username"));
		userField.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
		passwordField.setVisibility(loggedIn ? View.GONE : View.VISIBLE);

		setChoice(R.id.weathersubmonthly, "Monthly " + intent.getStringExtra("monthlyPrice"), "purchase", "PWWEAPREMON");
		setChoice(R.id.weathersubannual, "Annual " + intent.getStringExtra("annualPrice"), "purchase", "PWWEAPREANN");
		// Null text keeps the layout's label, and the subscription type sent back is null.
		setChoice(R.id.weathersubunsubscribe, null, "unsubscribeWeather", null);
		findViewById(R.id.weathersubunsubscribe).setVisibility(subscribed ? View.VISIBLE : View.GONE);
		findViewById(R.id.weathersubcancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	void setChoice(int buttonID, String text, final String result, final String subscriptionType) {
		Button button = (Button) findViewById(buttonID);
		if (text != null) button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String username = userField.getText().toString().trim();
				String password = passwordField.getText().toString();
				// Credentials are required only when not logged in; the user name is trimmed, the
				// password is sent as typed.
				if (!loggedIn && (username.length() == 0 || password.length() == 0)) {
					messageText.setText("Enter your account's user name and password");
					return;
				}
				Intent data = new Intent();
				data.putExtra("result", result);
				data.putExtra("subscriptiontype", subscriptionType);
				data.putExtra("username", username);
				data.putExtra("password", password);
				// loginType is copied unchanged from the starting Intent.
				data.putExtra("loginType", getIntent().getStringExtra("loginType"));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
