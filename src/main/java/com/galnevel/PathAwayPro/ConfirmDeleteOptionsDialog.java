/*
 * A Dialog, not an activity, that asks whether to delete databases of one type and whether to
 * delete their traps too. Either button builds a bundle from the two check boxes and passes it to
 * the listener set with setDialogResult. With no listener, the dialog just dismisses itself. The
 * listener must therefore be set before a button can be pressed, or the choice is lost.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Confirms deleting databases of a type ("dbType"), with the choice to delete their trap points
 * and trap tracks too. Returns "result" (0 delete, 1 cancelled), "deletetraps" and
 * "deletetraptracks".
 */
public class ConfirmDeleteOptionsDialog extends Dialog {
	private OnDialogResult mDialogResult;
	private Context mContext;
	private Bundle mBundle;
	private CheckBox mDeleteTraps, mDeleteTrapTracks;

	/**
	 * The activity owns the dialog's window and the context formats the message. The bundle
	 * supplies "dbType" for that message.
	 */
	public ConfirmDeleteOptionsDialog(Activity activity, Context context, Bundle bundle) {
		super(activity);
		mContext = context;
		mBundle = bundle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_delete_options_dialog);
		setTitle(R.string.pw42deletestring);

		((TextView) findViewById(R.id.cdMessage)).setText(mContext.getString(R.string.confirmdeletetypestring, mBundle.getString("dbType")));
		mDeleteTraps = (CheckBox) findViewById(R.id.cdDeleteTraps);
		mDeleteTrapTracks = (CheckBox) findViewById(R.id.cdDeleteTrapTracks);

		((Button) findViewById(R.id.cdDelete)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnResult(0);
			}
		});
		((Button) findViewById(R.id.cdCancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnResult(1);
			}
		});
	}

	public void setDialogResult(OnDialogResult dialogResult) {
		mDialogResult = dialogResult;
	}

	/**
	 * Both check box states go into the bundle even on cancel. This method calls dismiss only when
	 * no listener is set; otherwise the listener alone receives the bundle.
	 */
	private void returnResult(int result) {
		Bundle bundle = new Bundle();
		bundle.putInt("result", result);
		bundle.putBoolean("deletetraps", mDeleteTraps.isChecked());
		bundle.putBoolean("deletetraptracks", mDeleteTrapTracks.isChecked());
		if (mDialogResult != null)
			mDialogResult.finish(bundle);
		else
			dismiss();
	}
}
