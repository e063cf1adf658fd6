package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.SkuDetails;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Editions and purchases of a store build whose trial is over; the store can't be reached here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BillingTest.ExpiredStoreBuild.class)
public class BillingTest {
	@Implements(value = NativeLib.class, isInAndroidSdk = false)
	public static class ExpiredStoreBuild extends ShadowNativeLib {
		@Implementation
		protected String getRegistrationType() {
			return "market";
		}

		@Implementation
		protected boolean isExpired() {
			return true;
		}
	}

	@After
	public void tearDown() {
		Globals.billingClient = null;
		Globals.mSkuDetailsList = null;
		Globals.showAds = false;
		StartedApp.end();
	}

	@Test
	public void expiredTrialOffersTheUpgradeWhichNeedsTheStore() throws Exception {
		PathAwayPro app = StartedApp.start();
		// The account screen skipped with the trial over: ads on, then the upgrade page
		app.onActivityResult(36, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Globals.TrialExpiredAd_Delay));
		assertTrue(Globals.showAds);
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals("UPGRADE_TO_LE", page.getStringExtra("section"));

		// Upgrade: the store never listed its subscriptions, so there is nothing to buy
		ViewHtmlAd upgrade = Robolectric.buildActivity(ViewHtmlAd.class, page).setup().get();
		upgrade.findViewById(R.id.ok).performClick();
		shadowOf(app).receiveResult(page, shadowOf(upgrade).getResultCode(), shadowOf(upgrade).getResultIntent());
		assertEquals("No connection to Google Billing", ShadowToast.getTextOfLatestToast());

		// Listed, the offer shows; buying it needs the store's service, whose purchase update is an error
		Globals.mSkuDetailsList = new ArrayList<>();
		Globals.mSkuDetailsList.add(new SkuDetails("{\"productId\":\"lemonthly\",\"type\":\"subs\",\"price\":\"$1\",\"title\":\"Monthly\"}"));
		shadowOf(app).receiveResult(page, shadowOf(upgrade).getResultCode(), shadowOf(upgrade).getResultIntent());
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer instanceof PurchaseSubscriptionDialog);
		offer.findViewById(R.id.psMonthly).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.billing_system_unavailable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(Globals.mBaseEdition, Globals.mEdition);
		assertTrue(Globals.showAds);
	}
}
