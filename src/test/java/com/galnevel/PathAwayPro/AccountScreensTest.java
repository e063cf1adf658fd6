/*
 * Robolectric tests of the registration, trial and company dialogs, with ShadowNavNativeLib in
 * place of the engine so its recorded calls can be checked and its registered flag set. Each test
 * opens a dialog with the extras its caller would send, clicks its buttons and reads back whether
 * it finished and what result it set.
 */
package com.galnevel.PathAwayPro;

import static com.galnevel.PathAwayPro.NavigationScreensTest.open;
import static com.galnevel.PathAwayPro.NavigationScreensTest.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Registration, the trial notice and the company choice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNavNativeLib.class)
public class AccountScreensTest {

	@Before
	public void setUp() {
		// The shadow keeps static state (calls, registered), so it is cleared before each test.
		ShadowNavNativeLib.reset();
	}

	@Test
	public void registerClosesOnlyWhenTheEngineAcceptsTheKey() {
		RegisterDialog a = open(RegisterDialog.class, new Bundle());
		type(a, R.id.registerkey, " ABC-123 ");
		a.findViewById(R.id.registerok).performClick();
		// The key reaches the engine trimmed, " ABC-123 " arriving as ABC-123, recorded as a
		// bracketed list of call name and arguments.
		assertEquals("[register, ABC-123, false]", ShadowNavNativeLib.calls.get(0));
		assertFalse(a.isFinishing());

		// With the engine now accepting the key, the same click closes the dialog with RESULT_OK.
		ShadowNavNativeLib.registered = true;
		a.findViewById(R.id.registerok).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void trialReturnsTheChoiceAndTheShowAgainFlag() {
		Bundle extras = new Bundle();	// as showTrialDialog sends them
		extras.putBoolean("isMarketApp", false);
		extras.putBoolean("showAds", false);
		TrialDialog a = open(TrialDialog.class, extras);
		// The show-again box starts ticked, as the back-press case shows, so this click makes the
		// result carry false.
		a.findViewById(R.id.trialshowagain).performClick();
		a.findViewById(R.id.trialregister).performClick();
		Intent result = shadowOf(a).getResultIntent();
		assertEquals("Register", result.getStringExtra("result"));
		assertFalse(result.getBooleanExtra("showagain", true));

		// leaving the notice goes on with the start: no choice, but the flag
		a = open(TrialDialog.class, extras);
		a.onBackPressed();
		result = shadowOf(a).getResultIntent();
		assertNull(result.getStringExtra("result"));
		assertTrue(result.getBooleanExtra("showagain", false));
	}

	@Test
	public void selectCompanyOfflineNeedsTheCompanyNumber() {
		Bundle extras = new Bundle();
		extras.putString("companyID", "abc");
		extras.putBoolean("offlineMode", true);
		SelectCompanyDialog a = open(SelectCompanyDialog.class, extras);
		// Offline, the companyID extra alone isn't enough: OK leaves the dialog open until a
		// number is typed.
		a.findViewById(R.id.selectcompanyok).performClick();
		assertFalse(a.isFinishing());

		type(a, R.id.selectcompanyid, "3");
		type(a, R.id.selectcompanyname, "Acme");
		a.findViewById(R.id.selectcompanyok).performClick();
		Intent result = shadowOf(a).getResultIntent();
		// The typed number is returned in place of the extra's value, and offlineMode is passed
		// back.
		assertEquals("3", result.getStringExtra("companyID"));
		assertEquals("Acme", result.getStringExtra("companyName"));
		assertTrue(result.getBooleanExtra("offlineMode", false));
	}
}
