/*
 * Shows a trap's name, condition text and, when hasQuality is set, a star rating, all from the
 * bundle given to the constructor. Each button passes its values to returnResult, which hands a
 * bundle to the listener from setDialogResult, or with none only dismisses the dialog. Cancel
 * returns the starting values, not the edited ones.
 */
package com.galnevel.PathAwayPro;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * Edits a trap point's condition and, where the engine rates traps ("hasQuality"), its quality.
 * Returns "trapCondition", "trapQuality" and "resultCode": 1 OK, 0 cancelled (the values it
 * started with), 2 go to the catch count dialog.
 */
public class SelectTrapCondition extends Dialog {
	private OnDialogResult mDialogResult;
	private Bundle mBundle;
	private EditText mCondition;
	private RatingBar mQuality;

	public SelectTrapCondition(Context context, Bundle bundle) {
		super(context);
		// Read in onCreate for name, trapCondition, trapQuality, hasQuality and startCatchCount; a
		// missing int reads as 0 and a missing hasQuality as false, which hides the rating.
		mBundle = bundle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_trap_condition);
		setTitle(R.string.trapconditionstring);

		((TextView) findViewById(R.id.stcName)).setText(mBundle.getString("name"));
		mCondition = (EditText) findViewById(R.id.stcCondition);
		mCondition.setText(mBundle.getString("trapCondition"));
		mQuality = (RatingBar) findViewById(R.id.stcQuality);
		mQuality.setRating(mBundle.getInt("trapQuality"));
		if (!mBundle.getBoolean("hasQuality"))
			mQuality.setVisibility(View.GONE);

		// The catch count the condition dialog hands on, as entered so far
		Button btnCatchCount = (Button) findViewById(R.id.stcCatchCount);
		btnCatchCount.setText(getContext().getString(R.string.catchcountstring, mBundle.getInt("startCatchCount")));
		btnCatchCount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The rating is cast to int, so 3.5 stars returns 3.
				returnResult(2, mCondition.getText().toString(), (int) mQuality.getRating());
			}
		});
		((Button) findViewById(R.id.stcOK)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnResult(1, mCondition.getText().toString(), (int) mQuality.getRating());
			}
		});
		((Button) findViewById(R.id.stcCancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnResult(0, mBundle.getString("trapCondition"), mBundle.getInt("trapQuality"));
			}
		});
	}

	/**
	 * With a listener set, returnResult does not dismiss and leaves that to the listener.
	 */
	public void setDialogResult(OnDialogResult dialogResult) {
		mDialogResult = dialogResult;
	}

	private void returnResult(int resultCode, String trapCondition, int trapQuality) {
		Bundle result = new Bundle();
		result.putInt("resultCode", resultCode);
		result.putString("trapCondition", trapCondition);
		result.putInt("trapQuality", trapQuality);
		if (mDialogResult != null)
			mDialogResult.finish(result);
		else
			dismiss();
	}
}
