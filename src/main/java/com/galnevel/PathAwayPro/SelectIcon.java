/*
 * Lists the point icon table by its localized names, each row showing its icon at the left. A
 * row's position is its table index, used both to draw the row and to return its icon string when
 * tapped.
 */
package com.galnevel.PathAwayPro;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Picks a point icon from the icon table. Takes the current icon as "selectedID" and returns the
 * chosen one as "selectedIcon"; Back returns nothing.
 */
public class SelectIcon extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.selecticonstring);

		String[] titles = new String[Icons.gPWPointIconTable.length];
		// Stays -1 when selectedID is missing or matches no entry, and the list then starts at the
		// top.
		int selected = -1;
		String selectedID = getIntent().getStringExtra("selectedID");
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(Icons.gPWPointIconTable[i].nameResID);
			if (Icons.gPWPointIconTable[i].iconStr.equals(selectedID)) selected = i;
		}

		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				// Set on each call because a recycled row may still carry another row's icon.
				tv.setCompoundDrawablesWithIntrinsicBounds(Icons.gPWPointIconTable[position].drawableResID, 0, 0, 0);
				return tv;
			}
		});
		if (selected >= 0) getListView().setSelection(selected);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent result = new Intent();
		result.putExtra("selectedIcon", Icons.gPWPointIconTable[position].iconStr);
		setResult(RESULT_OK, result);
		finish();
	}
}
