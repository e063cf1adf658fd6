/*
 * Opens the top Settings screen as the main activity does, with prefsID 0. It checks that entries
 * handled by the main activity close Settings with a returnStatus in the result. The newsletter
 * entry does so directly. The support entry first starts SupportDialog for result, and its choice
 * is passed on once the dialog's result is delivered back.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	// the settings screen as iSettingsDialog starts it
	private Settings openSettings() {
		// The class is looked up by name through Globals, as the caller does; the activity is
		// still built as Settings.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Globals.getClass("Settings")).putExtra("prefsID", 0);
		return (Settings) Robolectric.buildActivity(Settings.class, intent).setup().get();
	}

	@Test
	public void entryReturnsItsStatus() {
		Settings settings = openSettings();
		Preference newsletter = settings.getPreferenceScreen().findPreference("newsletterScreen");
		newsletter.getOnPreferenceClickListener().onPreferenceClick(newsletter);

		assertTrue(settings.isFinishing());
		ShadowActivity shadow = shadowOf(settings);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals("Newsletter", shadow.getResultIntent().getStringExtra("returnStatus"));
	}

	@Test
	public void supportActionPassesThroughSettings() {
		Settings settings = openSettings();
		Preference support = settings.getPreferenceScreen().findPreference("supportPrefsScreen");
		support.getOnPreferenceClickListener().onPreferenceClick(support);
		// The support entry starts SupportDialog for result with request code 62.
		ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(62, started.requestCode);

		SupportDialog dialog = Robolectric.buildActivity(SupportDialog.class, started.intent).setup().get();
		((Button) dialog.findViewById(R.id.senddiagnostics)).performClick();
		// Hands the dialog's result back to Settings as the system would; Settings then finishes
		// with it.
		shadowOf(settings).receiveResult(started.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

		assertTrue(settings.isFinishing());
		// The dialog's choice, sendDiagnostics, is passed through unchanged as returnStatus.
		assertEquals("sendDiagnostics", shadowOf(settings).getResultIntent().getStringExtra("returnStatus"));
	}
}
