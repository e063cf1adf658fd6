package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import java.util.List;

public class PathAwayPro extends Activity
	implements View.OnTouchListener,
	ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener,
    SharedPreferences.OnSharedPreferenceChangeListener, PWListener {

	static boolean mTestingInAppPurchase = false;
	static boolean mIgnoreInAppPurchase = false;
    private static boolean mIsAnimatingWeather = false;			// True if currently animating weather

	public NativeLib nativeLib;
	private RelativeLayout routeDesignerMainLayout = null;
	private RelativeLayout weatherMainLayout = null;
	private SeekBar weatherTimeSlider = null;
	private SeekBar weatherTransparencySlider = null;
	private Spinner weatherTypeSpinner = null;
	// True if currently in the in-app purchase dialog
	public boolean inInAppPurchaseDialog = false;
	public boolean mHaveBillingResponse = false;
	private ImageButton iWeatherAnimationPlayButton = null;
	
	private int mLoginChecked = 0;
	private int mQueryPurchasesState = 0;
	
	void setEditionFromSKU(String SKU) {
		if (Globals.isCrawfisherLE()) {
			if (SKU.equals("crlemonthly") || SKU.equals("crleannual")) {
				saveLicenseRegType("market",SKU);
				setToEdition(Globals.mBaseEdition,false);
			}
			return;
		}
		if (SKU.equals("exptopro") || SKU.equals("freetopro") || SKU.equals("letopro") || SKU.equals("promonthly") || SKU.equals("proannual")) {
			setToProEdition("market",SKU);
		} else if (SKU.equals("freetoexp") || SKU.equals("letoexp") || SKU.equals("expmonthly") || SKU.equals("expannual")) {
			setToExpEdition("market",SKU);
		} else if (SKU.equals("freetole") || SKU.equals("lemonthly") || SKU.equals("leannual")) {
			setToLiteEdition("market",SKU);
		}
	}
	
	boolean checkInAppPurchased(Purchase purchase, String need, boolean showAds) {
		if (purchase==null)
			return false;
		String curEdition = Globals.mEdition;
		if (curEdition.equals("PathAwayLE") && Globals.showAds)						// A trial LE
			curEdition = "PathAwayFree";
		if (verifyDeveloperPayload(purchase)) {
			if (purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED) {
				if ((curEdition!=need) || Globals.showAds) {
					saveMarketPurchaseToken(need,purchase.getPurchaseToken());
					setToEdition(need,showAds);
				}
				return true;
			}
		}
		return false;
	}
	
	void purchaseSubscriptionDialog(int edition) {
		Bundle bundle = new Bundle();
		if (Globals.mSkuDetailsList==null) {		// No connection to Google Billing
            Toast toast = Toast.makeText(getBaseContext(), "No connection to Google Billing", Toast.LENGTH_LONG);
            toast.show();
            return;
		}
		int skuCount = 0;
		for (SkuDetails details : Globals.mSkuDetailsList) {
			bundle.putString("skuID" + skuCount, details.getSku());
			bundle.putString("skuPrice" + skuCount, details.getPrice());
			bundle.putString("skuCurrency" + skuCount, details.getPriceCurrencyCode());
			bundle.putString("skuTrialPeriod" + skuCount, details.getFreeTrialPeriod());
			bundle.putString("skuSubscriptionPeriod" + skuCount, details.getSubscriptionPeriod());
			bundle.putString("skuTitle" + skuCount, details.getTitle());
			skuCount++;
		}
		bundle.putInt("skuCount",skuCount);

		bundle.putInt("edition", edition);
		final PurchaseSubscriptionDialog dialog = new PurchaseSubscriptionDialog(this,this.getApplicationContext(), bundle);
		Globals.setCenteredDialogWidth(dialog);
		dialog.setCancelable(false);
		dialog.show();
		dialog.setDialogResult(new OnDialogResult() {
	        @Override
	        public void finish(Bundle resultData) {
				dialog.dismiss();
	        	int which = resultData.getInt("result", 0);
		    	int edition = resultData.getInt("edition", 0);
	        	if (which != 0) {
	        		if (which == 1) {
						purchaseSubscription(edition,1);
	        		} else {
	        			purchaseSubscription(edition,2);
	        		}
	        	}
	        }
	    });
	}
	
	void purchaseSubscription(int edition,int monthly) {		// edition = 20 LE, 25 Exp, otherwise Pro
		String SkuID;
		if (Globals.isCrawfisherLE()) {
			if (monthly==1) {
				SkuID = "crlemonthly";
			}
			else {
				SkuID = "crleannual";
			}
		}
		else {
			if (edition==20) {
				if (monthly==1) {
					SkuID = "lemonthly";
				} else {
					SkuID = "leannual";
				}
			} else if (edition==25) {
				if (monthly==1) {
					SkuID = "expmonthly";
				} else {
					SkuID = "expannual";
				} 
			} else {
				if (monthly==1) {
					SkuID = "promonthly";
				} else {
					SkuID = "proannual";
				}
			}
		}
		boolean foundSku = false;
		for (SkuDetails details : Globals.mSkuDetailsList) {
			if (details.getSku().equals(SkuID)) {
				foundSku = true;
				BillingFlowParams flowParams = BillingFlowParams.newBuilder()
						.setSkuDetails(details)
						.build();
				int responseCode = Globals.billingClient.launchBillingFlow(this, flowParams).getResponseCode();
			    break;
			}
		}
		if (!foundSku) {
			Toast toast = Toast.makeText(getBaseContext(), "Purchase Failed. Please retry in a few minutes.\n", Toast.LENGTH_LONG);
		    toast.show();
		}
	}
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return true;
    }

    Purchase inventoryGetPurchase(String sku,List<Purchase> purchases) {
		for (Purchase purchase : purchases) {
			if (purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED) {
				for (String cSku : purchase.getSkus()) {
					if (sku.equals(cSku))
						return purchase;
				}
			}
		}
		return null;
	}
    
	void processInAppPurchase(String itemSku) {
		for (SkuDetails details : Globals.mSkuDetailsList) {
			if (details.getSku().equals(itemSku)) {
				BillingFlowParams flowParams = BillingFlowParams.newBuilder()
						.setSkuDetails(details)
						.build();
				int responseCode = Globals.billingClient.launchBillingFlow(this, flowParams).getResponseCode();
				break;
			}
		}
	}
	
	boolean processMarketUpgradeRequest(String action) {
		if (Globals.mBaseEdition.equals("PathAwayPro") || Globals.edition==35)
			return false;
		String SkuID = action;
		if (!Globals.isCrawfisherLE()) {
			boolean freeVersion = false;
			if ((Globals.edition==5) || ((Globals.edition==20) && Globals.showAds)) {
				freeVersion = true;
			}
			if (action.equals("UPGRADE_TO_PRO")) {
				if (freeVersion) {
					SkuID = "freetopro";
				}
				else if (Globals.edition==20) {			// LE
					SkuID = "letopro";
				}
				else if (Globals.edition==25) {			// EXP
					SkuID = "exptopro";
				}
				else {
					SkuID = null;
				}
			} else if (action.equals("UPGRADE_TO_EXP")) {
				if (freeVersion) {
					SkuID = "freetoexp";
				} else if (Globals.edition==20) {
					SkuID = "letoexp";
				} else {
					SkuID = null;
				}
			} else if (action.equals("UPGRADE_TO_LE")) {
				if (freeVersion) {
					SkuID = "freetole";
				} else {
					SkuID = null;
				}
			}
		}
		if (SkuID == null)
			return false;
		if (mTestingInAppPurchase) {
			setEditionFromSKU(SkuID);
			return true;
		}
		try {
	        inInAppPurchaseDialog = true;
    		processInAppPurchase(SkuID);
        }
        catch (Exception ex) {
	        Globals.LogException("PathAway", "launchPurchaseFlow Exception",ex);
        	String errorMessage = "Purchase Failed. Please retry in a few seconds.\n";
	        Toast toast = Toast.makeText(getBaseContext(), errorMessage + ex.getLocalizedMessage(), Toast.LENGTH_LONG);
	        toast.show();
        }
        return true;
	}
	boolean processUpgradeRequest(String action) {
		if (action.equals("SUBSCRIBE_WEATHER_PREMIUM")) {
			showWeatherSubscriptionDialog(this.getBaseContext());
			return true;
		}
		if (Globals.regtype.equals("market")) {
			if (Globals.isCrawfisherLE()) {
				if (action.equals("PURCHASE_SUBSCRIPTION")) {
					purchaseSubscriptionDialog(0);
					return true;
				}
			}
			else if (action.equals("UPGRADE_TO_PRO")) {
				if (Globals.DEBUG)
					showPurchaseDialog(1,35);
				else {
					purchaseSubscriptionDialog(35);
				}
				return true;
			} else if (action.equals("UPGRADE_TO_LE")) {
				purchaseSubscriptionDialog(20);
				return true;
			} else if (action.equals("UPGRADE_TO_EXP")) {
				purchaseSubscriptionDialog(25);
				return true;
			}
		}
		else if (action.equals("UPGRADE_TO_PRO")) {
			showPurchaseDialog(1,35);
			return true;
		}
		return false;
	}
	void revertToTrialEdition() {
		String regType = loadLicenseRegType();
		if (regType!=null && regType.equals("mtech"))
			return;
		if (Globals.isCrawfisherLE()) {
			setToEdition(Globals.mBaseEdition,true);
		}
		else {
			String needEdition = Globals.mBaseEdition;
			boolean addAds = true;
			if (needEdition.equals("PathAwayFree"))
				needEdition = "PathAwayLE";
			else
				addAds = false;
			if (!needEdition.equals(Globals.mEdition) || (Globals.showAds!=addAds))
				setToEdition(needEdition,addAds);
		}
	}
	void querySubscriptions() {
		Globals.billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
				if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK) {
					if (!purchases.isEmpty()) {
						mQueryPurchasesState |= 32;	// Account for the subscription queries
						mHaveBillingResponse = true;
						if (mTestingInAppPurchase)
							return;
						if (Globals.mBaseEdition.equals("PathAwayPro"))						// treat pro as the final edition
							return;
						if (!mIgnoreInAppPurchase) {
							if (Globals.isCrawfisherLE()) {
								if (checkInAppPurchased(inventoryGetPurchase("crlemonthly", purchases), Globals.mEdition, false))
									return;
								if (checkInAppPurchased(inventoryGetPurchase("crleannual", purchases), Globals.mEdition, false))
									return;
							}
							else {
								if (checkInAppPurchased(inventoryGetPurchase("promonthly", purchases), "PathAwayPro", false))
									return;
								if (checkInAppPurchased(inventoryGetPurchase("proannual", purchases), "PathAwayPro", false))
									return;
								if (checkInAppPurchased(inventoryGetPurchase("lemonthly", purchases), "PathAwayLE", false))
									return;
								if (checkInAppPurchased(inventoryGetPurchase("leannual", purchases), "PathAwayLE", false))
									return;
								if (checkInAppPurchased(inventoryGetPurchase("expmonthly", purchases), "PathAwayExp", false))
									return;
								if (checkInAppPurchased(inventoryGetPurchase("expannual", purchases), "PathAwayExp", false))
									return;
							}
							if (mQueryPurchasesState==307)
								revertToTrialEdition();
							mQueryPurchasesState |= 512;
						}
					} else {
						if (mQueryPurchasesState==307)
							revertToTrialEdition();
						mQueryPurchasesState |= 512;
					}
				}
			}
		});
	}
	void queryPurchases() {
		Globals.billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
				if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK) {
					if (!purchases.isEmpty()) {
						mHaveBillingResponse = true;
						mQueryPurchasesState |= 16;	// Account for the "In App" queries
						if (mTestingInAppPurchase)
							return;
						if (Globals.mBaseEdition.equals("PathAwayPro"))						// treat pro as the final edition
							return;
						if (!mIgnoreInAppPurchase) {
							if (!Globals.isCrawfisherLE()) {
								if (checkInAppPurchased(inventoryGetPurchase("freetopro", purchases), "PathAwayPro", false))
									return;
								if (checkInAppPurchased(inventoryGetPurchase("letopro", purchases), "PathAwayPro", false))
									return;
								if (checkInAppPurchased(inventoryGetPurchase("exptopro", purchases), "PathAwayPro", false))
									return;
								if (checkInAppPurchased(inventoryGetPurchase("letoexp", purchases), "PathAwayExp", false))
									return;
								if (checkInAppPurchased(inventoryGetPurchase("freetoexp", purchases), "PathAwayExp", false))
									return;
								if (checkInAppPurchased(inventoryGetPurchase("freetole", purchases), "PathAwayLE", false))
									return;
							}
							if (mQueryPurchasesState==563)
								revertToTrialEdition();
							mQueryPurchasesState |= 256;
						}
					} else {
						if (mQueryPurchasesState==563)
							revertToTrialEdition();
						mQueryPurchasesState |= 256;
					}
				}
			}
		});
	}

	AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
		@Override
		public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
			if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK) {
				Globals.LogD("PathAway", "Purchase Acknowledged");
			}
		}
		};

	public void handlePurchase(Purchase purchase) {
		if (purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED) {
			if (!purchase.isAcknowledged()) {
				AcknowledgePurchaseParams acknowledgePurchaseParams =
						AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();
				Globals.billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
			}
			inInAppPurchaseDialog = false;
			if (!verifyDeveloperPayload(purchase)) {
				return;
			}
			String newEdition = this.getResources().getString(R.string.pw58upgradestring);
			String str = this.getResources().getString(R.string.regkeythanksalert);
			String[] parts = str.split("\\|");
			newEdition = parts[2].replace("^1", "https://www.app-vendor.example");
			Toast toast = Toast.makeText(this.getBaseContext(), newEdition, Toast.LENGTH_LONG);
			toast.show();
			for (String sku : purchase.getSkus()) {				// Only the first sku is used
				setEditionFromSKU(sku);
				if (Globals.mLoginState==0) {
					mLoginChecked &= ~1;
				}
				break;
			}
		}
	}

	public void doPurchaseRequest(SkuDetails skuDetail) {
		BillingFlowParams flowParams = BillingFlowParams.newBuilder()
				.setSkuDetails(skuDetail)
				.build();
		int responseCode = Globals.billingClient.launchBillingFlow(this, flowParams).getResponseCode();
	}
	
	void alertBillingUnavailable() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getString(R.string.billing_system_unavailable);
        builder.setTitle("PathAway");
        if (message != null)
            builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }
    private void alertBillingError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getString(R.string.billing_system_error);
        builder.setTitle("PathAway");
        if (message != null)
            builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }
	private void endRouteDesignerMode(boolean launchMainApp) {
	    if (routeDesignerMainLayout.getVisibility() == View.VISIBLE) {
	    	routeDesignerMainLayout.setVisibility(View.GONE);
	    	iHideNudgePointControls();
            interstitialADPoint();
	    }
	}
	private void endWeatherMode(boolean launchMainApp) {
		if (Globals.featureWeather) {
			if (nativeLib.isInWeatherMode()) {
				nativeLib.finishWeatherMode(1);
				nativeLib.setWeatherMode(0);
			}
			if (weatherMainLayout.getVisibility() == View.VISIBLE) { 
				weatherMainLayout.setVisibility(View.GONE);
			}
		}
	}
	String getDayOfMonthSuffix(final int n) {
	    if (n >= 11 && n <= 13) {
	        return "th";
	    }
	    switch (n % 10) {
	        case 1:  return "st";
	        case 2:  return "nd";
	        case 3:  return "rd";
	        default: return "th";
	    }
	}
	private void setWeatherTimeSlider(int value) {
		weatherTimeSlider.setProgress(value);
	}
	
	private void setWeatherTransparencySlider(int value) {
		weatherTransparencySlider.setProgress(value);
	}
	
	private void setWeatherTimeSliderMax(int value, int max) {
		weatherTimeSlider.setMax(max / value);
	}

	private void setWeatherPlayButtonState(ImageButton playButton, boolean isAnimating) {
		if (mIsAnimatingWeather) {
			playButton.setImageResource(android.R.drawable.ic_media_pause);
		} else {
			playButton.setImageResource(android.R.drawable.ic_media_play);
		}
	}
	
	void setWeatherTypeSpinner (int weatherMode) {
		weatherTypeSpinner.setSelection(weatherMode);
	}
	
	void stopWeatherAnimation() {		// Stop the weather animation
		if (Globals.featureWeather) {
			mIsAnimatingWeather = false;
			setWeatherPlayButtonState(iWeatherAnimationPlayButton, mIsAnimatingWeather);
		}
	}
	void resetWeatherTime() {
		if (Globals.featureWeather) {
			nativeLib.setWeatherTime(0);									
			displayWeatherTime(0);											
			setWeatherTimeSlider(0);
		}
	}
	// Removes the child views of nested view groups, down to maxDepth levels
    private void clearAllViewChildren(ViewGroup vg, int depth, int maxDepth) {
        if (depth >= maxDepth)
            return;
        int count = vg.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = vg.getChildAt(i);
            if (view instanceof ViewGroup) {
                if (depth < maxDepth - 1)
                    clearAllViewChildren((ViewGroup) view, depth + 1, maxDepth);
                ((ViewGroup) view).removeAllViews();
            }
        }
    }
}
