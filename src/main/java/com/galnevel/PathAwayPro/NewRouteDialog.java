package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Asks what to do with the selected point: add it to the current route, start a route from the
 * current position to it or at it, or navigate to it. Returns the choice as "command"; Cancel
 * finishes without a result.
 */
public class NewRouteDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_route_dialog);
		setTitle(R.string.pointinfoaddtoroutebutton);

		// A route from the current position needs one
		boolean hasCurrentPosition = getIntent().getBooleanExtra("hasCurrentPosition", true);
		findViewById(R.id.newroutetoselected).setVisibility(hasCurrentPosition ? View.VISIBLE : View.GONE);

		setCommand(R.id.addtocurrent, "addToCurrent");
		setCommand(R.id.newroutetoselected, "newRouteToSelected");
		setCommand(R.id.newrouteatselected, "newRouteAtSelected");
		setCommand(R.id.navigatetopoint, "navigateToPoint");

		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void setCommand(int buttonID, final String command) {
		Button b = (Button) findViewById(buttonID);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra("command", command);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}
}
