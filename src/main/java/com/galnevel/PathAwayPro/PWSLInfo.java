package com.galnevel.PathAwayPro;

/**
 * One item of a native item list (menus, toolbars, dash): the engine fills the fields and the Java side reads them.
 */
public class PWSLInfo {
	public int commandID;
	public int stringID;
	public String mainText;
	public int state;
	public int flags;
	public int toolBarFlags;
	public int foregroundColor;
	public int backgroundColor;
	public int bitmapNormalID;
	public int bitmapSelectedID;
	public int bitmapAlt1ID;
	public int bitmapAlt2ID;
	// Menu rows (ExpandableDrawerAdapter, filled by addDetailToContextMenu): an app drawable shown
	// as it is, a second line of text under the item, and an app string that becomes that line.
	public int bitmapNormalDirectID;
	public String detailText;
	public int detailStringID;
}
