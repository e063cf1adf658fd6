/*
 * Robolectric shadow of NativeLib for main-screen tests. Item lists come from the static lists
 * map, and any list ID a test did not set falls back to the inherited ShadowNativeLib answer.
 * Commands, touches, weather and calibration calls are appended to calls as plain space-separated
 * strings. Every toolbar lookup goes through list 0, so a test defines the toolbar with
 * lists.put(0, ...).
 */
package com.galnevel.PathAwayPro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only engine for the main screen's tests: hands over the item lists a test sets (by list
 * ID; the toolbar's items by index under list 0), a 24-hour forecast and whether a calibration
 * mode runs, and records the commands, touches, weather and calibration calls it gets as
 * "name args".
 */
@Implements(value = NativeLib.class, isInAndroidSdk = false)
public class ShadowMainEngine extends ShadowNativeLib {
	static List<String> calls = new ArrayList<String>();
	/**
	 * Keyed by list ID; the entry under 0 is also what the toolbar shows.
	 */
	static Map<Integer, PWSLInfo[]> lists = new HashMap<Integer, PWSLInfo[]>();
	static boolean calibrating;

	static void reset() {
		calls.clear();
		lists.clear();
		calibrating = false;
	}

	/**
	 * Builds a list entry with only a command ID and main text set; all other fields keep
	 * PWSLInfo's defaults.
	 */
	static PWSLInfo item(int commandID, String text) {
		PWSLInfo info = new PWSLInfo();
		info.commandID = commandID;
		info.mainText = text;
		return info;
	}

	/**
	 * Returns true so the boolean command methods can return call(...) directly.
	 */
	private static boolean call(String call) {
		calls.add(call);
		return true;
	}

	@Override
	@Implementation
	protected PWSLInfo[] getSLInfo(int listType) {
		return lists.containsKey(listType) ? lists.get(listType) : super.getSLInfo(listType);
	}

	@Override
	@Implementation
	protected PWSLInfo[] getToolBarSLInfoList(int listType) {
		// The toolbar reads from the same map as other lists, so listType picks the entry in
		// lists.
		return getSLInfo(listType);
	}

	@Implementation
	protected int getToolBarCount() {
		// Counts the entries of list 0, whether a test set it or it is inherited.
		return getSLInfo(0).length;
	}

	@Override
	@Implementation
	protected PWSLInfo getToolBarSLInfoFromIndex(int index) {
		// In range, the item comes from the list 0 a test set. Out of range, e.g. index 3 with two
		// items, the inherited lookup answers.
		return index < getToolBarCount() ? lists.get(0)[index] : super.getToolBarSLInfoFromIndex(index);
	}

	@Implementation protected boolean executeCommand(int id) { return call("executeCommand " + id); }
	@Implementation protected boolean executeCommandP(int id, int p) { return call("executeCommandP " + id + " " + p); }
	/**
	 * Touch start returns 1, while move and end return 0; the coordinates are not logged.
	 */
	@Implementation protected int nativeTouchStart(int x, int y, int d, int t) { call("nativeTouchStart"); return 1; }
	@Implementation protected int nativeTouchMove(int px, int py, int x, int y) { call("nativeTouchMove"); return 0; }
	@Implementation protected int nativeTouchEnd(int x, int y, int d, boolean l) { call("nativeTouchEnd"); return 0; }
	/**
	 * Echoes the requested time, e.g. setWeatherTime(6) logs "setWeatherTime 6" and returns 6.
	 */
	@Implementation protected int setWeatherTime(int time) { call("setWeatherTime " + time); return time; }
	@Implementation protected int processWeatherAnimationTimer() { call("processWeatherAnimationTimer"); return 0; }
	@Implementation protected void setWeatherTransparency(int t) { call("setWeatherTransparency " + t); }
	/**
	 * The forecast length is fixed at 24 hours whatever a test sets.
	 */
	@Implementation protected int getWeatherForecastNumHrs() { return 24; }
	@Implementation protected boolean isInCalKnownPointMode() { return calibrating; }
	@Implementation protected int finishMapCalibration(boolean save) { call("finishMapCalibration " + save); return 0; }
}
