package com.galnevel.PathAwayPro;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Edits one whole number (a point's catch count or number of traps). Returns "number" and
 * "resultCode": 1 OK, 0 cancelled (the number it started with), 2 go to the trap condition
 * dialog (offered only when editing a catch count).
 */
public class EditIntegerDialog extends Dialog {
	private OnDialogResult mDialogResult;
	private Bundle mBundle;
	private EditText mNumber;

	public EditIntegerDialog(Context context, Bundle bundle) {
		super(context);
		mBundle = bundle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_integer_dialog);
		setTitle(mBundle.getString("title"));

		String name = mBundle.getString("pointDisplayName", mBundle.getString("name"));
		((TextView) findViewById(R.id.eiName)).setText(name);
		((TextView) findViewById(R.id.eiPrompt)).setText(mBundle.getString("prompt"));
		mNumber = (EditText) findViewById(R.id.eiNumber);
		mNumber.setText(String.valueOf(mBundle.getInt("number")));

		((Button) findViewById(R.id.eiOK)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnNumber(1);
			}
		});
		((Button) findViewById(R.id.eiCancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnResult(0, mBundle.getInt("number"));
			}
		});
		Button btnCondition = (Button) findViewById(R.id.eiCondition);
		if (mBundle.containsKey("catchCountChanged")) {
			btnCondition.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					returnNumber(2);
				}
			});
		} else
			btnCondition.setVisibility(View.GONE);
	}

	public void setDialogResult(OnDialogResult dialogResult) {
		mDialogResult = dialogResult;
	}

	// Only a whole number of 0 or more is taken; otherwise the dialog stays open with an error.
	private void returnNumber(int resultCode) {
		int number;
		try {
			number = Integer.parseInt(mNumber.getText().toString().trim());
		} catch (NumberFormatException e) {
			number = -1;
		}
		if (number < 0) {
			mNumber.setError(getContext().getString(R.string.invalidnumberstring));
			return;
		}
		returnResult(resultCode, number);
	}

	private void returnResult(int resultCode, int number) {
		Bundle result = new Bundle();
		result.putInt("resultCode", resultCode);
		result.putInt("number", number);
		if (mDialogResult != null)
			mDialogResult.finish(result);
		else
			dismiss();
	}
}
