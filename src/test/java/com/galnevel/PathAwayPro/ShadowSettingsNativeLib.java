/*
 * Robolectric shadow of NativeLib for the settings screens. Every setter only logs its arguments
 * to calls as "[name, args...]", and the getters return fixed values. The map display list and the
 * alarm list share listFlags, so both show the same four rows. getPrefsMapDisplayState reports 2
 * for every row. Only alarm row 0 has an ID, 7, and every alarm's sound file name is "beeplow".
 */
package com.galnevel.PathAwayPro;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test-only shadow of the engine for the settings screens: records the setter calls they make as
 * "name args", and answers the few getters that give a screen a list to show.
 */
@Implements(value = NativeLib.class, isInAndroidSdk = false)
public class ShadowSettingsNativeLib {
	/**
	 * Static and not reset in this class; entries keep call order across the whole run unless a
	 * test clears the list.
	 */
	static List<String> calls = new ArrayList<String>();
	// flags of a 4-item check list: item 0 at level 0, items 1 and 2 a radio group nested under it,
	// item 3 a multi-state item the engine holds at state 2
	static int[] listFlags = { 0x1000, 0x0011 | 0x1000, 0x0041, 0x2000 };

	/**
	 * e.g. call("setWebMapAdjustScale", 3) adds "[setWebMapAdjustScale, 3]".
	 */
	static void call(Object... args) {
		calls.add(Arrays.toString(args));
	}

	/**
	 * A fixed two-entry datum list, so index 0 is "WGS 84" and index 1 is "NAD27".
	 */
	@Implementation protected String[] getDatumStringList() { return new String[] { "WGS 84", "NAD27" }; }
	/**
	 * The count is listFlags.length, 4, so the screen asks for flags at indexes 0 to 3.
	 */
	@Implementation protected int initPrefsMapDisplay() { return listFlags.length; }
	@Implementation protected int getPrefsMapDisplayFlags(int index) { return listFlags[index]; }
	/**
	 * The same state 2 for every index, which matches the multi-state item described at listFlags.
	 */
	@Implementation protected int getPrefsMapDisplayState(int index) { return 2; }
	@Implementation protected int initPrefsAlarmsDisplay() { return listFlags.length; }
	@Implementation protected int getPrefsAlarmsDisplayFlag(int index) { return listFlags[index]; }
	/**
	 * Only index 0 maps to alarm ID 7; every other index gets 0.
	 */
	@Implementation protected int getPrefsAlarmID(int index) { return index == 0 ? 7 : 0; }
	@Implementation protected String getPrefsAlarmFileName(int alarmID) { return "beeplow"; }
	/**
	 * Every dashboard item setting reads back 5, whatever the dashboard or item.
	 */
	@Implementation protected int dashItemGetSetting(int dashIndex, int itemID) { return 5; }

	@Implementation protected void setPrefsGeneral(int a, int b, int c, int d) { call("setPrefsGeneral", a, b, c, d); }
	@Implementation protected void setPrefsCoords(int a, int b, int c, int d) { call("setPrefsCoords", a, b, c, d); }
	@Implementation protected void setPrefsMapDisplayFlag(int a, int b) { call("setPrefsMapDisplayFlag", a, b); }
	@Implementation protected void setPrefsMapDisplayState(int a, int b) { call("setPrefsMapDisplayState", a, b); }
	@Implementation protected void setPrefsMapDisplay() { call("setPrefsMapDisplay"); }
	/**
	 * The third argument is not logged, only the alarm index and the sound name.
	 */
	@Implementation protected int setPrefsAlarmSound(int a, String b, String c) { call("setPrefsAlarmSound", a, b); return 0; }
	@Implementation protected void setPrefsProfile(int a, int b, int c) { call("setPrefsProfile", a, b, c); }
	@Implementation protected void setRadialsDistStr(String a) { call("setRadialsDistStr", a); }
	@Implementation protected void setPrefsTime(boolean a, int b, float c, int d) { call("setPrefsTime", a, b, c, d); }
	@Implementation protected void setPrefsRouteWarnings(int a, float b, int c, float d) { call("setPrefsRouteWarnings", a, b, c, d); }
	@Implementation protected void setPrefsPointPrefs(float a, int b, String c, String d, float e, float f) { call("setPrefsPointPrefs", a, b, c, d, e, f); }
	@Implementation protected void setCloudBackupSettings(int a, int b, int c) { call("setCloudBackupSettings", a, b, c); }
	@Implementation protected void setWebMapAdjustScale(int a) { call("setWebMapAdjustScale", a); }
	@Implementation protected void setLineStyleAttr(String a, int b, int c, int d, int e) { call("setLineStyleAttr", a, b, c, d, e); }
	@Implementation protected void dashItemSetSetting(int a, int b, int c, int d, int e, int f) { call("dashItemSetSetting", a, b, c, d, e, f); }
}
