/*
 * Builds parallel lists of icon names and drawable ids, then shows the drawables in a
 * single-choice grid whose position indexes both lists. Activity icons put the recent list first,
 * then each table activity not yet added; point icons take the table as it is. The current icon,
 * when found, is shown checked.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * A grid of the activity icons (iconType 1) or the point icons, the recently used activities
 * first. The tapped icon's name comes back as "selectedIcon"; back finishes without a result.
 */
public class SelectIconGrid extends Activity {

	ArrayList<String> mIconStrs = new ArrayList<String>();
	ArrayList<Integer> mIconResIDs = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_icon_grid);

		Bundle extras = getIntent().getExtras();
		String selectedID = "";
		// With no extras the activity grid is shown.
		int iconType = 1;
		String[] recentList = null;
		if (extras != null) {
			selectedID = extras.getString("selectedID", "");
			iconType = extras.getInt("iconType", 1);
			recentList = extras.getStringArray("recentList");
		}
		setTitle(R.string.selecticonstring);

		if (iconType == 1) {
			if (recentList != null) {
				for (String recent : recentList) {
					int resID = Util.getActivityIconResID(recent);
					// Skips a recent name with no drawable or one already added, so a recent list
					// A, A, B with no drawable for B adds A once.
					if (resID != 0 && !mIconStrs.contains(recent))
						addIcon(recent, resID);
				}
			}
			for (Util.ActivityTableType activity : Icons.gPWActivityIcons) {
				// Skips activities already placed from the recent list, so each name appears once.
				if (!mIconStrs.contains(activity.activityStr))
					addIcon(activity.activityStr, activity.drawableResID);
			}
		} else {
			for (Util.IconTableType icon : Icons.gPWPointIconTable)
				addIcon(icon.iconStr, icon.drawableResID);
		}

		GridView grid = (GridView) findViewById(R.id.icongrid);
		grid.setAdapter(new IconAdapter());
		grid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		// indexOf gives -1 for an empty or unknown selectedID, and then nothing is checked.
		int selected = mIconStrs.indexOf(selectedID);
		if (selected >= 0)
			grid.setItemChecked(selected, true);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				result.putExtra("selectedIcon", mIconStrs.get(position));
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	private void addIcon(String iconStr, int resID) {
		mIconStrs.add(iconStr);
		mIconResIDs.add(resID);
	}

	class IconAdapter extends BaseAdapter {
		public int getCount() {
			return mIconStrs.size();
		}

		public Object getItem(int position) {
			return mIconStrs.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled ImageView, otherwise makes a new one.
			ImageView image = (convertView instanceof ImageView) ? (ImageView) convertView : new ImageView(SelectIconGrid.this);
			// 48 density-independent pixels, for example 72 px at a density of 1.5; the cast drops
			// any fraction.
			int size = (int) (48 * Globals.gScreenDensity);
			image.setLayoutParams(new GridView.LayoutParams(size, size));
			image.setImageResource(mIconResIDs.get(position));
			image.setContentDescription(mIconStrs.get(position));
			return image;
		}
	}
}
