/*
 * Collects every point database and route except the source into parallel lists of name, type
 * string and id, plus a label per entry for the spinner. The spinner position indexes all of them,
 * so Move and Copy share one handler that differs only in the "result" it returns.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Picks the point database or route that the selected points (movePoints names them) are moved or
 * copied to; the source database (dbID) is left out. Returns the target's dbName, dbType and dbID,
 * and "result" Move or Copy; Cancel finishes without a result.
 */
public class SelectMoveToDialog extends Activity {

	ArrayList<String> mNames = new ArrayList<String>();
	ArrayList<String> mTypes = new ArrayList<String>();
	ArrayList<Long> mIDs = new ArrayList<Long>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_move_to_dialog);
		setTitle(R.string.pointdlgmoveto);

		Bundle extras = getIntent().getExtras();
		// The caller must pass extras; a missing dbID reads as 0.
		long sourceDBID = extras.getLong("dbID", 0);
		((TextView) findViewById(R.id.movepoints)).setText(extras.getString("movePoints", ""));

		PathAwayDB pathAwayDB = ((PathAwayApp) getApplicationContext()).getPathAwayDB();
		ArrayList<String> labels = new ArrayList<String>();
		for (String dbType : new String[] { "pointdb", "route" }) {
			int type = Globals.getTypeIDFromStr(dbType);
			// A missing database or a null cursor skips that type.
			Cursor c = (pathAwayDB != null) ? pathAwayDB.getAllDatabases(getApplicationContext(), type, Globals.getSubTypeIDFromStr(dbType)) : null;
			if (c == null)
				continue;
			while (c.moveToNext()) {
				long id = c.getLong(c.getColumnIndex("id"));
				// Skipping the source keeps points from being moved or copied onto their own
				// database.
				if (id == sourceDBID)
					continue;
				String name = c.getString(c.getColumnIndex("name"));
				mNames.add(name);
				mTypes.add(dbType);
				mIDs.add(id);
				// The label is the name without its path, then the type's plural title in
				// brackets.
				labels.add(Globals.stripPathFromName(name) + " (" + getString(Globals.getDatabasePluralTitleFromType(dbType)) + ")");
			}
			c.close();
			pathAwayDB.closeSQLDatabase();
		}

		Spinner databases = (Spinner) findViewById(R.id.databaselist);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		databases.setAdapter(adapter);

		setAction(R.id.move, "Move");
		setAction(R.id.copy, "Copy");
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void setAction(int buttonID, final String action) {
		Button b = (Button) findViewById(buttonID);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int pos = ((Spinner) findViewById(R.id.databaselist)).getSelectedItemPosition();
				// With no other databases the spinner is empty and reports -1, so a toast shows
				// and the dialog stays open.
				if (pos < 0 || pos >= mIDs.size()) {
					Globals.customToast(SelectMoveToDialog.this, getString(R.string.nootherdatabasestring));
					return;
				}
				Intent result = new Intent();
				result.putExtra("dbName", mNames.get(pos));
				result.putExtra("dbType", mTypes.get(pos));
				// Unboxed so the extra is stored as a long rather than a serialized Long.
				result.putExtra("dbID", mIDs.get(pos).longValue());
				result.putExtra("result", action);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}
}
