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
}
