/*
 * Edits one database's details and hands the caller every decision through the result intent. This
 * screen changes no database itself. The fields are filled from the extras, and the icon can be
 * replaced through the SelectIconGrid picker. Four buttons share one handler that differs only in
 * the command it returns. Cancel and back return a cancelled status, so every exit returns
 * RESULT_OK with a returnStatus the caller must read.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Edits a database's name, display name, activity icon, "store new points here" (point
 * databases) and "show on map", and shows its notes, which nothing saves. The result carries
 * returnStatus DB_ADDED/DB_SAVED, or DBINFOEDIT_CANCELLED on Cancel or back, a command (save,
 * EditPoint to add points next, delete to discard, share), oldname, the edited values and every
 * extra the caller sent (ID, dbID, isNew, dbType...).
 */
public class EditDBInfo extends Activity {

	/**
	 * Request code for the icon picker, matched in onActivityResult.
	 */
	private static final int SELECTICON_ACTIVITY = 1;

	/**
	 * The icon currently shown. It starts from "iconStr", or empty when that is absent, and
	 * changes when the picker returns.
	 */
	String gIconStr = "";
	boolean gIsNew = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_db_info);
		setTitle(R.string.trackdlgeditdetails);

		Bundle extras = getIntent().getExtras();
		// "dbType" defaults to "track". Only "pointdb" shows the store-new-points box.
		String dbType = extras.getString("dbType", "track");
		gIsNew = extras.getBoolean("isNew", false);
		gIconStr = extras.getString("iconStr");
		if (gIconStr == null)
			gIconStr = "";

		((EditText) findViewById(R.id.name)).setText(extras.getString("name", ""));
		((EditText) findViewById(R.id.displayname)).setText(extras.getString("displayName", ""));
		((TextView) findViewById(R.id.notes)).setText(extras.getString("notes", ""));
		CheckBox storeNewPoints = (CheckBox) findViewById(R.id.storenewpoints);
		storeNewPoints.setChecked(extras.getBoolean("storeNewPoints", false));
		storeNewPoints.setVisibility(dbType.equals("pointdb") ? View.VISIBLE : View.GONE);
		((CheckBox) findViewById(R.id.showonmap)).setChecked(extras.getBoolean("showOnMap", false));

		ImageButton icon = (ImageButton) findViewById(R.id.icon);
		// showIcon draws the placeholder whenever the icon lookup gives 0.
		showIcon();
		icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picker gets the current icon, icon type 1 and the engine's recent activities
				// list.
				Intent i = new Intent(EditDBInfo.this, SelectIconGrid.class);
				i.putExtra("selectedID", gIconStr);
				i.putExtra("iconType", 1);
				i.putExtra("recentList", Globals.getNativeLib().getRecentActivitiesList());
				startActivityForResult(i, SELECTICON_ACTIVITY);
			}
		});

		// Every command, including delete and share, goes through the same name check and returns
		// the edited values.
		setCommand(R.id.ok, "save");
		setCommand(R.id.addpoints, "EditPoint");
		setCommand(R.id.delete, "delete");
		setCommand(R.id.share, "share");
		// Each of these flags defaults to false, so its button stays hidden unless the caller asks
		// for it.
		findViewById(R.id.addpoints).setVisibility(extras.getBoolean("showAddPoints", false) ? View.VISIBLE : View.GONE);
		findViewById(R.id.delete).setVisibility(extras.getBoolean("canDiscard", false) ? View.VISIBLE : View.GONE);
		findViewById(R.id.share).setVisibility(extras.getBoolean("justStopped", false) ? View.VISIBLE : View.GONE);

		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
	}

	/**
	 * Back is handled like Cancel, so the caller always gets a result with DBINFOEDIT_CANCELLED
	 * rather than a plain cancelled code.
	 */
	@Override
	public void onBackPressed() {
		cancel();
	}

	private void showIcon() {
		int resID = Util.getActivityIconResID(gIconStr);
		((ImageButton) findViewById(R.id.icon)).setImageResource(resID != 0 ? resID : R.drawable.placeholder);
	}

	/**
	 * All incoming extras are copied first, so the keys added afterwards override them. "oldname"
	 * keeps the original name, letting the caller spot a rename.
	 */
	private Intent result(String returnStatus) {
		Intent result = new Intent();
		result.putExtras(getIntent().getExtras());
		result.putExtra("returnStatus", returnStatus);
		result.putExtra("oldname", getIntent().getStringExtra("name"));
		return result;
	}

	private void cancel() {
		// Cancel still returns RESULT_OK; only returnStatus tells it apart from a save.
		setResult(RESULT_OK, result("DBINFOEDIT_CANCELLED"));
		Util.closeKeyboard(this);
		finish();
	}

	private void setCommand(int buttonID, final String command) {
		Button b = (Button) findViewById(buttonID);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = ((EditText) findViewById(R.id.name)).getText().toString().trim();
				// An empty trimmed name blocks every command with a toast and keeps the screen
				// open.
				if (name.length() == 0) {
					Globals.customToast(EditDBInfo.this, getString(R.string.enternamestring));
					return;
				}
				Intent result = result(gIsNew ? "DB_ADDED" : "DB_SAVED");
				result.putExtra("command", command);
				result.putExtra("name", name);
				result.putExtra("displayName", ((EditText) findViewById(R.id.displayname)).getText().toString().trim());
				result.putExtra("iconStr", gIconStr);
				// The box is read even while hidden. For other database types it returns the value
				// the caller sent.
				result.putExtra("storeNewPoints", ((CheckBox) findViewById(R.id.storenewpoints)).isChecked());
				result.putExtra("showOnMap", ((CheckBox) findViewById(R.id.showonmap)).isChecked());
				setResult(RESULT_OK, result);
				Util.closeKeyboard(EditDBInfo.this);
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves the icon as it was. Otherwise its "selectedIcon" replaces the
		// icon, which is redrawn.
		if (requestCode == SELECTICON_ACTIVITY && resultCode == RESULT_OK && data != null) {
			gIconStr = data.getStringExtra("selectedIcon");
			showIcon();
		}
	}
}
