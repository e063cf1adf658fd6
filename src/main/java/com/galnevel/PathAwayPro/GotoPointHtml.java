/*
 * A dialog that lets the user step the next route point back or forward between 1 and
 * countRoutePoints and shows the route name with the current and next point numbers as HTML. On Go
 * it passes the chosen "nextRoutePointIndex" to the OnDialogResult callback. Index and number move
 * by the same delta, so the gap between them never changes. A result reaches the caller only if
 * setDialogResult was called before Go.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Chooses the route point to go to next: steps from the current target through the route's
 * points and returns the chosen "nextRoutePointIndex".
 */
public class GotoPointHtml extends Dialog {
	private OnDialogResult mDialogResult;
	private Context mContext;
	private Bundle mBundle;
	private int mIndex, mNumber;
	private TextView mInfo;

	public GotoPointHtml(Activity activity, Context context, Bundle bundle) {
		super(activity);
		mContext = context;
		mBundle = bundle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goto_point_html);
		setTitle(R.string.gotoroutepointstring);

		// The index and number are read once. After that, step keeps their difference fixed: index
		// 4 with number 5, stepped by +1, becomes index 5 with number 6.
		mIndex = mBundle.getInt("nextRoutePointIndex");
		mNumber = mBundle.getInt("nextRoutePointNumber");
		mInfo = (TextView) findViewById(R.id.gpInfo);
		showInfo();

		((Button) findViewById(R.id.gpPrev)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				step(-1);
			}
		});
		((Button) findViewById(R.id.gpNext)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				step(1);
			}
		});
		((Button) findViewById(R.id.gpGo)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle result = new Bundle();
				result.putInt("nextRoutePointIndex", mIndex);
				// Without a callback, Go only dismisses and the chosen index is dropped. With a
				// callback, dismissing the dialog is left to its finish.
				if (mDialogResult != null)
					mDialogResult.finish(result);
				else
					dismiss();
			}
		});
		((Button) findViewById(R.id.gpCancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setDialogResult(OnDialogResult dialogResult) {
		mDialogResult = dialogResult;
	}

	// Point numbers run from 1 to countRoutePoints; the index moves with the number.
	private void step(int delta) {
		int number = mNumber + delta;
		// A step that would leave the range is ignored: Prev does nothing at number 1, and Next
		// does nothing at the last point. If countRoutePoints is absent, getInt gives 0 and every
		// step is refused.
		if (number < 1 || number > mBundle.getInt("countRoutePoints"))
			return;
		mNumber = number;
		mIndex += delta;
		showInfo();
	}

	private void showInfo() {
		// The route name is HTML-escaped, so markup in it shows as text. The formatted point
		// strings are inserted unescaped.
		String html = "<b>" + TextUtils.htmlEncode(mBundle.getString("routeDBName", "")) + "</b><br>"
				+ mContext.getString(R.string.currentroutepointstring, mBundle.getInt("currentRoutePointNumber"), mBundle.getInt("countRoutePoints"))
				+ "<br><b>" + mContext.getString(R.string.nextroutepointstring, mNumber, mBundle.getInt("countRoutePoints")) + "</b>";
		mInfo.setText(Html.fromHtml(html));
	}
}
