/*
 * Builds the HTML page activity with the privacy policy extras and checks what it reports to its
 * caller. Accept gives RESULT_OK with result ACCEPT, and Decline gives RESULT_CANCELED with result
 * DECLINE.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewHtmlAdTest {

	// the privacy page as showPrivacyPolicyDialog opens it
	private ViewHtmlAd openPrivacy() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Globals.getClass("ViewHtmlAd"))
				.putExtra("edition", "").putExtra("isMarketApp", true).putExtra("title", "Privacy Policy")
				.putExtra("activity", "privacy").putExtra("url", "file:///android_asset/html/privacy.html");
		// setup drives the activity through create, start and resume, so its accept and decline
		// buttons exist for findViewById.
		return Robolectric.buildActivity(ViewHtmlAd.class, intent).setup().get();
	}

	@Test
	public void privacyAcceptedOrDeclined() {
		ViewHtmlAd page = openPrivacy();
		page.findViewById(R.id.accept).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertEquals("ACCEPT", shadowOf(page).getResultIntent().getStringExtra("result"));

		// A fresh page is built so the decline result is not read from the activity that already
		// holds ACCEPT.
		page = openPrivacy();
		page.findViewById(R.id.decline).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
		assertEquals("DECLINE", shadowOf(page).getResultIntent().getStringExtra("result"));
	}
}
