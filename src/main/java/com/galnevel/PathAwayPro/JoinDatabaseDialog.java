package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Joins one track, route or point database ("dbFromName") to another: which end of each to join
 * at (location 0 the start, 1 the end) and whether to delete the source afterwards. Returns the
 * databases it was given with "fromLocation", "toLocation", "deleteSource" and "returnStatus"
 * ("join", or "selectJoinPointOnMap" to pick the join point on the map instead).
 */
public class JoinDatabaseDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.join_database_dialog);

		final Bundle extras = getIntent().getExtras();
		setTitle(getString(R.string.joindatabasestring, extras.getString("dbFromName")));

		final RadioGroup fromLocation = (RadioGroup) findViewById(R.id.jdFromLocation);
		final RadioGroup toLocation = (RadioGroup) findViewById(R.id.jdToLocation);
		final CheckBox deleteSource = (CheckBox) findViewById(R.id.jdDeleteSource);
		((TextView) findViewById(R.id.jdFromName)).setText(extras.getString("dbFromName"));
		fromLocation.check(extras.getInt("fromFlags") != 0 ? R.id.jdFromEnd : R.id.jdFromStart);
		toLocation.check(extras.getInt("toFlags") != 0 ? R.id.jdToEnd : R.id.jdToStart);

		View.OnClickListener returnListener = new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtras(extras);
				intent.putExtra("returnStatus", v.getId() == R.id.jdSelectOnMap ? "selectJoinPointOnMap" : "join");
				intent.putExtra("fromLocation", fromLocation.getCheckedRadioButtonId() == R.id.jdFromEnd ? 1 : 0);
				intent.putExtra("toLocation", toLocation.getCheckedRadioButtonId() == R.id.jdToEnd ? 1 : 0);
				intent.putExtra("deleteSource", deleteSource.isChecked());
				setResult(RESULT_OK, intent);
				finish();
			}
		};
		((Button) findViewById(R.id.jdJoin)).setOnClickListener(returnListener);
		((Button) findViewById(R.id.jdSelectOnMap)).setOnClickListener(returnListener);
		((Button) findViewById(R.id.jdCancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
