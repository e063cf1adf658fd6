package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Offers the monthly and the annual subscription of an edition at the store's prices (the
 * "sku…" entries of the bundle). Returns "edition" and "result": 1 monthly, 2 annual, 0 none.
 * The purchase itself goes through the store; nothing changes here.
 */
public class PurchaseSubscriptionDialog extends Dialog {
	private OnDialogResult mDialogResult;
	private Context mContext;
	private Bundle mBundle;

	public PurchaseSubscriptionDialog(Activity activity, Context context, Bundle bundle) {
		super(activity);
		mContext = context;
		mBundle = bundle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_subscription_dialog);
		setTitle(R.string.subscribestring);

		// The store's subscription ids, as the purchase that follows looks them up
		int edition = mBundle.getInt("edition");
		String skuPrefix;
		if (Globals.isCrawfisherLE())
			skuPrefix = "crle";
		else if (edition == 20)
			skuPrefix = "le";
		else if (edition == 25)
			skuPrefix = "exp";
		else
			skuPrefix = "pro";

		TextView tvInfo = (TextView) findViewById(R.id.psInfo);
		String info = "";
		info += offer((Button) findViewById(R.id.psMonthly), skuPrefix + "monthly", 1, R.string.monthlystring);
		info += offer((Button) findViewById(R.id.psAnnual), skuPrefix + "annual", 2, R.string.annualstring);
		tvInfo.setText(info.trim());

		((Button) findViewById(R.id.psCancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnResult(0);
			}
		});
	}

	public void setDialogResult(OnDialogResult dialogResult) {
		mDialogResult = dialogResult;
	}

	// Shows the button with the subscription's price, or hides it when the store has no such
	// subscription; returns the subscription's title and free trial for the info text.
	private String offer(Button button, String skuID, final int result, int labelID) {
		int skuCount = mBundle.getInt("skuCount");
		for (int i = 0; i < skuCount; i++) {
			if (skuID.equals(mBundle.getString("skuID" + i))) {
				button.setText(mContext.getString(labelID, mBundle.getString("skuPrice" + i)));
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						returnResult(result);
					}
				});
				String trial = mBundle.getString("skuTrialPeriod" + i);
				return mBundle.getString("skuTitle" + i) + (trial != null && trial.length() > 0
						? " (" + mContext.getString(R.string.freetrialstring, trial) + ")" : "") + "\n";
			}
		}
		button.setVisibility(View.GONE);
		return "";
	}

	private void returnResult(int result) {
		Bundle bundle = new Bundle();
		bundle.putInt("result", result);
		bundle.putInt("edition", mBundle.getInt("edition"));
		if (mDialogResult != null)
			mDialogResult.finish(bundle);
		else
			dismiss();
	}
}
