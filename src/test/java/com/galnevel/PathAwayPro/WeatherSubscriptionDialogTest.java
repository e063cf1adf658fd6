/*
 * Checks that the weather subscription dialog will not complete the annual purchase without
 * account details. With empty username and password, the annual button leaves the dialog open and
 * fills the message view. Once both are entered, it returns RESULT_OK with result purchase, the
 * subscription type and the username entered.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherSubscriptionDialogTest {
	@Test
	public void subscribingNeedsTheAccountThenReturnsThePurchase() {
		Globals.mLoginState = 1;
		Intent intent = Globals.getWeatherSubscriptionDialogIntent(RuntimeEnvironment.getApplication(), false);
		WeatherSubscriptionDialog screen = Robolectric.buildActivity(WeatherSubscriptionDialog.class, intent).setup().get();

		screen.findViewById(R.id.weathersubannual).performClick();
		// The refusal is seen only as the dialog staying open and a non-empty message; no result
		// is checked at this point.
		assertFalse(screen.isFinishing());
		assertTrue(((TextView) screen.findViewById(R.id.weathersubmessage)).getText().length() > 0);

		((EditText) screen.findViewById(R.id.weathersubusername)).setText("me@mail.example");
		((EditText) screen.findViewById(R.id.weathersubpassword)).setText("secret");
		screen.findViewById(R.id.weathersubannual).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent data = shadowOf(screen).getResultIntent();
		assertEquals("purchase", data.getStringExtra("result"));
		// The annual button's subscription type is returned exactly as this string.
		assertEquals("PWWEAPREANN", data.getStringExtra("subscriptiontype"));
		assertEquals("me@mail.example", data.getStringExtra("username"));
	}
}
