package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import java.util.List;

public class PathAwayPro  extends Activity implements android.view.View.OnTouchListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, SharedPreferences.OnSharedPreferenceChangeListener, PWListener

{

 public NativeLib nativeLib;					// variable provides access to C library
 private View nudgeRepeatButton;

 //Upgrade/Advertising
 int  offlineAdNumber= 0;
 int offlineAdUpgradeToEdition = 35;
 private Handler mHandler = new Handler(); // Posts the repeating nudge commands

 boolean mWaitingOnExpiredMessage = false;

 private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
     @Override
     public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

         int responseCode = billingResult.getResponseCode();
         // OK with a null list falls through to the final branch and shows the generic billing
         // error.
         if( responseCode == BillingResponseCode.OK && purchases != null) {

             boolean purchaseMade = false;

             // Any entry counts as a purchase; only an empty list reaches the base-edition
             // fallback.
             for (Purchase purchase : purchases) {
                 handlePurchase(purchase);
                 purchaseMade = true;
             }

             // No active purchase: fall back to the base edition
             if (!purchaseMade) {
                 String newEdition = Globals.mBaseEdition;
                 boolean adsOn = true;
                 // Only the free base edition keeps ads, moved to PathAwayLE; any other base
                 // edition turns ads off.
                 if(newEdition.equals("PathAwayFree")) newEdition = "PathAwayLE";
                 else adsOn = false;
                 if(!newEdition.equals(Globals.mEdition) || Globals.showAds != adsOn)
                     setToEdition(newEdition, adsOn);
                 mWaitingOnExpiredMessage = false;

             }
         }

         else if(billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
             Globals.LogD("PathAway", "User Cancelled Billing Flow");
             mWaitingOnExpiredMessage = false;

         }

         else {
             mWaitingOnExpiredMessage = false;
             switch( billingResult.getResponseCode()) {
                 case  BillingResponseCode.SERVICE_TIMEOUT:
                 case    BillingResponseCode.SERVICE_DISCONNECTED:
                 case    BillingResponseCode.SERVICE_UNAVAILABLE:
                 case   BillingResponseCode.BILLING_UNAVAILABLE:
                     alertBillingUnavailable();
                     break;
                 default:
                     alertBillingError();
                     break;
             }
         }

     }
 };  // end purchaseUpdatedListener

 // Repeats the nudge command while the button is held, nudging further and faster the longer it is held
 Runnable nudgeRepeatRunner = new Runnable() {
   public void run() {
     // The button's tag must be a PWSLInfo, and nudgeRepeatButton must be set before this is first
     // posted.
     PWSLInfo nudgeSL = (PWSLInfo) nudgeRepeatButton.getTag();
     Globals.resetIdle();
     // The nudge step grows with hold time: density×1 for the first four runs, then ×4, ×5 after 8
     // and ×6 after 20. For example, density 2.0 at count 10 sends 10.
     nativeLib.executeCommandP(nudgeSL.commandID,
             (int)( (nudgeRepeatCount > 20 )? (Globals.gScreenDensity* 6) :
             (nudgeRepeatCount > 8) ? (Globals.gScreenDensity* 5) :
             ((nudgeRepeatCount > 3) ? (Globals.gScreenDensity*4) : (Globals.gScreenDensity*1))));
     // Repeats every 300 ms for counts 0–5, then every 100 ms. run always reposts itself, so the
     // nudge stops only when the callback is removed from mHandler.
     mHandler.postDelayed(nudgeRepeatRunner, (nudgeRepeatCount > 5) ? 100 : 300);
     nudgeRepeatCount++;
   }
 };


 PWScrollView weatherToolbarScrollView = null;
 int weatherToolHt = 0;
 int weatherToolLineCount = 3;
 int weatherMultipleIndex= 0;

 private TextView calKnowPointsPtNumTV = null;
 private TextView calKnownCoordsTV = null;

 private int calKnownCurrentPoint = 0;
 private boolean calKnownCurrentPointIsValid = false;
// Calibrate Nudge factor variables
 private int nudgeFactor = 5;
 private EditText calNudgeFactorET = null;
 private SeekBar calNudgeFactorSlider = null;

// Interactive Help Dialog
 WebView interactiveHelpWebView = null;
 private boolean iHelpLoaded = false;

 private int nudgeRepeatCount = 0;

	// Listener for upgrade ad
	private View.OnClickListener myAdsListener = new View.OnClickListener() {
	     public void onClick(View v) {
	    	  // Ads 4 to 8 offer an upgrade instead; with an upgrade edition other than 35 or 25
	    	  // they do nothing.
	    	  if(offlineAdNumber < 4 || offlineAdNumber > 8)
	    		  showPurchaseDialog(0, offlineAdUpgradeToEdition);
	    	  else {
	    		  // Interactive ads offer an upgrade
	    		  if(offlineAdUpgradeToEdition == 35)
	    			  showUpgradeDialog("UPGRADE_TO_PRO");
	    		  else if (offlineAdUpgradeToEdition == 25)
	    			  showUpgradeDialog("UPGRADE_TO_EXP");
	    	  }
	     }
	 };
	 int gForceQuit = 0;
	private LinearLayout rightToolbarLayout = null;
	private LinearLayout bottomRightToolbarLayout = null;

	boolean showOnlineAd = false;

}
