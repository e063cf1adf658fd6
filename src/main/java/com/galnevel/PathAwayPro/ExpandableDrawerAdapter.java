package com.galnevel.PathAwayPro;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of the drawer and of the drop-down menus, from a native item list (getSLInfo): one
 * group for each item, in the list's order. A group flagged 0x200 opens, as its children, the
 * native item list its commandID names; they are read again after each notifyDataSetChanged, so
 * they show the engine's state after a command. Every row carries its PWSLInfo as tag, which the
 * click handlers read back.
 */
public class ExpandableDrawerAdapter extends BaseExpandableListAdapter {

	private final Context context;
	private NativeLib nativeLib;
	private PWSLInfo[] slInfo;
	private final SparseArray<PWSLInfo[]> childLists = new SparseArray<PWSLInfo[]>();

	public ExpandableDrawerAdapter(Context context, PWSLInfo[] slInfo) {
		this.context = context;
		this.slInfo = slInfo;
		nativeLib = Globals.getNativeLib();
	}

	/** Shows a new list from the engine. */
	public void setSLInfo(PWSLInfo[] slInfo) {
		this.slInfo = slInfo;
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		childLists.clear();
		super.notifyDataSetChanged();
	}

	private PWSLInfo[] getChildren(int groupPosition) {
		PWSLInfo group = slInfo[groupPosition];
		if ((group.flags & 0x200) == 0)
			return new PWSLInfo[0];
		PWSLInfo[] children = childLists.get(groupPosition);
		if (children == null) {
			children = nativeLib.getSLInfo(group.commandID);
			if (children == null)
				children = new PWSLInfo[0];
			childLists.put(groupPosition, children);
		}
		return children;
	}

	@Override
	public int getGroupCount() {
		return (slInfo == null) ? 0 : slInfo.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getChildren(groupPosition).length;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return slInfo[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChildren(groupPosition)[childPosition];
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return getItemView(slInfo[groupPosition], false, convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return getItemView(getChildren(groupPosition)[childPosition], true, convertView, parent);
	}

	/**
	 * A row: the icon, the engine's text (mainText, else its string ID's string) and the detail
	 * line when there is one, in the UI colour; children are indented.
	 */
	private View getItemView(PWSLInfo item, boolean isChild, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);
		row.setTag(item);
		float density = Globals.gScreenDensity;
		row.setPadding((int) ((isChild ? 40 : 8) * density), row.getPaddingTop(), row.getPaddingRight(), row.getPaddingBottom());
		int foregroundColor = nativeLib.getSolidUIForegroundColor();

		String text = item.mainText;
		if (text == null) {
			int resID = StringTable.lookupStringResID(item.stringID);
			text = (resID != 0) ? context.getString(resID) : "";
		}
		TextView textView = (TextView) row.findViewById(R.id.drawerItemText);
		textView.setText(text);
		textView.setTextColor(foregroundColor);

		TextView detailView = (TextView) row.findViewById(R.id.drawerItemDetail);
		if (item.detailText != null) {
			detailView.setText(item.detailText);
			detailView.setTextColor(foregroundColor);
			detailView.setVisibility(View.VISIBLE);
		} else {
			detailView.setVisibility(View.GONE);
		}

		// An app drawable set for the row comes first; engine bitmap IDs from 2000 go through
		// their table.
		int iconID = item.bitmapNormalDirectID;
		if (iconID == 0 && item.bitmapNormalID >= 2000 && item.bitmapNormalID < 15000)
			iconID = BitmapResTable2000.lookupStringResID(item.bitmapNormalID - 2000);
		ImageView iconView = (ImageView) row.findViewById(R.id.drawerItemIcon);
		if (iconID != 0) {
			iconView.setImageResource(iconID);
			iconView.setVisibility(View.VISIBLE);
		} else {
			iconView.setImageDrawable(null);
			iconView.setVisibility(View.INVISIBLE);
		}
		return row;
	}
}
