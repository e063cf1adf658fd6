/*
 * Checks how ExpandableDrawerAdapter turns PWSLInfo arrays into drawer rows, with getSLInfo
 * shadowed to serve lists from a static map keyed by list ID. The adapter's array gives the
 * groups, and each row's tag is its PWSLInfo. The list is measured and laid out by hand after each
 * change so that its child views exist to count and read.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExpandableDrawerAdapterTest.ShadowItemLists.class)
public class ExpandableDrawerAdapterTest {

	/** The engine's item lists for this test, by list ID. */
	@Implements(value = NativeLib.class, isInAndroidSdk = false)
	public static class ShadowItemLists {
		/**
		 * Static and not cleared here; each put replaces the list for that ID.
		 */
		static final Map<Integer, PWSLInfo[]> lists = new HashMap<Integer, PWSLInfo[]>();

		@Implementation
		protected PWSLInfo[] getSLInfo(int listType) {
			// An ID with no entry gives null.
			return lists.get(listType);
		}
	}

	private static PWSLInfo item(int commandID, int flags, String text) {
		PWSLInfo info = new PWSLInfo();
		info.commandID = commandID;
		info.flags = flags;
		info.mainText = text;
		return info;
	}

	/**
	 * Without a measure and layout pass the list creates no child views and getChildCount stays 0.
	 */
	private static void layout(ExpandableListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
	}

	private static String text(View row) {
		return ((TextView) row.findViewById(R.id.drawerItemText)).getText().toString();
	}

	@Test
	public void drawerShowsNativeItemsAsGroupsAndSubListsAsChildren() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PWSLInfo plain = item(1001, 0, "Exit");
		plain.detailText = "now";
		// flag 0x200: a group whose children are the engine list its commandID names
		PWSLInfo sub = item(22301, 0x200, "Add point");
		PWSLInfo child1 = item(2001, 0x4000, "Here");
		ShadowItemLists.lists.put(22301, new PWSLInfo[] { child1, item(2002, 0, "At GPS") });
		// a group without 0x200 gets no children even when a list has its ID
		ShadowItemLists.lists.put(1001, new PWSLInfo[] { item(9, 0, "never") });

		ExpandableListView list = new ExpandableListView(activity);
		activity.setContentView(list);
		ExpandableDrawerAdapter adapter = new ExpandableDrawerAdapter(activity, new PWSLInfo[] { plain, sub });
		list.setAdapter(adapter);
		list.expandGroup(0);
		list.expandGroup(1);
		layout(list);

		// Four rows: Exit, Add point, and Add point's two children; Exit has none though expanded.
		assertEquals(4, list.getChildCount());
		assertSame(plain, list.getChildAt(0).getTag());
		assertEquals("Exit", text(list.getChildAt(0)));
		// detailText is shown in the drawerItemDetail view.
		assertEquals("now", ((TextView) list.getChildAt(0).findViewById(R.id.drawerItemDetail)).getText().toString());
		assertSame(sub, list.getChildAt(1).getTag());
		assertSame(child1, list.getChildAt(2).getTag());
		assertEquals("At GPS", text(list.getChildAt(3)));

		// after a command the children are read again from the engine
		ShadowItemLists.lists.put(22301, new PWSLInfo[] { item(2003, 0, "Saved") });
		adapter.notifyDataSetChanged();
		layout(list);
		// Three rows now: the two groups and the one new child.
		assertEquals(3, list.getChildCount());
		assertEquals("Saved", text(list.getChildAt(2)));

		// a new list from the engine replaces the groups; no list (null) shows nothing
		adapter.setSLInfo(new PWSLInfo[] { item(1002, 0, "Settings") });
		layout(list);
		// No notifyDataSetChanged call is made, so setSLInfo updates the list by itself.
		assertEquals("Settings", text(list.getChildAt(0)));
		adapter.setSLInfo(null);
		layout(list);
		assertEquals(0, list.getChildCount());
	}
}
