/*
 * Drives the main screen's controls while ShadowMainEngine supplies menu lists from lists, keyed
 * by list id, and records each engine call as a string in calls. reset clears that state and
 * installs toolbar list 0 before each test starts the app. Each test then taps, holds or drags a
 * view and compares calls. Gestures use touch with explicit event times, and idle advances the
 * main looper's clock so delayed repeats and fling steps run.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The main screen's menus, toolbars and map gestures, each reaching the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMainEngine.class)
public class MainControlsTest {
	// the app counts as closed again for the tests after this one (SMSReceiverTest)
	@After
	public void close() {
		StartedApp.end();
	}

	@Before
	public void reset() {
		ShadowMainEngine.reset();
		// the toolbar: index 0 stands apart, the rest scroll
		ShadowMainEngine.lists.put(0, new PWSLInfo[] { ShadowMainEngine.item(1500, "Menu"), ShadowMainEngine.item(1505, "Add") });
	}

	private static void idle(long ms) {
		// idleFor moves the looper's clock forward, running posts delayed by up to ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void touch(View v, long t, int action, int x, int y) {
		// The same time is used as down time and event time; the last argument is the meta state.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void drawerAndDropDownMenuRunTheTappedItemsCommand() throws Exception {
		ShadowMainEngine.lists.put(22942, new PWSLInfo[] { ShadowMainEngine.item(1001, "Tracks") });
		ShadowMainEngine.lists.put(22301, new PWSLInfo[] { ShadowMainEngine.item(2002, "Here") });
		PathAwayPro activity = StartedApp.start();
		activity.iShowMainMenu(0, 0);
		idle(500);
		ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.left_drawer);
		View row = drawer.getChildAt(0);
		assertEquals("Tracks", ((TextView) row.findViewById(R.id.drawerItemText)).getText().toString());
		// Tapping the drawer row runs its command, the first expected call.
		drawer.performItemClick(row, 0, 0);

		// the engine opens the add-point menu under its toolbar button
		Method menu = PathAwayPro.class.getDeclaredMethod("showAddPointMenu", int.class, int.class);
		menu.setAccessible(true);
		menu.invoke(activity, 1505, 0);
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		ExpandableListView list = (ExpandableListView) popup.getContentView().findViewById(R.id.lstExpList);
		// The popup's list is not laid out in the test, so it is measured and laid out by hand so
		// getChildAt(0) returns a row.
		list.measure(0, 0);
		list.layout(0, 0, 480, 400);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertFalse(popup.isShowing());
		// Both commands are recorded, in tap order.
		assertEquals(Arrays.asList("executeCommand 1001", "executeCommand 2002"), ShadowMainEngine.calls);
	}

	@Test
	public void toolbarTapRunsItsCommandAndAHeldNudgeButtonRepeats() {
		ShadowMainEngine.lists.put(22305, new PWSLInfo[] { ShadowMainEngine.item(8040, "Up") });
		PathAwayPro activity = StartedApp.start();
		// Toolbar buttons use their command as view id, so 1505 finds the Add button.
		activity.findViewById(1505).performClick();
		assertEquals(Arrays.asList("executeCommand 1505"), ShadowMainEngine.calls);

		ShadowMainEngine.calls.clear();
		View nudge = activity.findViewById(8040);
		long t = SystemClock.uptimeMillis();
		touch(nudge, t, MotionEvent.ACTION_DOWN, 5, 5);
		// Pressing runs the command once at once.
		assertEquals(1, ShadowMainEngine.calls.size());
		// held: repeats after 500 ms, then every 300 ms, until released
		idle(1150);
		touch(nudge, t + 1150, MotionEvent.ACTION_UP, 5, 5);
		idle(1000);
		assertEquals(4, ShadowMainEngine.calls.size());
		assertEquals("executeCommandP 8040 1", ShadowMainEngine.calls.get(3));
	}

	/**
	 * Moves diagonally by d pixels on each axis, half way at ms/2, ending at ms.
	 */
	private static void drag(View map, long t, int d, long ms) {
		touch(map, t, MotionEvent.ACTION_DOWN, 100, 100);
		touch(map, t + ms / 2, MotionEvent.ACTION_MOVE, 100 + d / 2, 100 + d / 2);
		touch(map, t + ms, MotionEvent.ACTION_UP, 100 + d, 100 + d);
	}

	@Test
	public void mapTouchesAndFlingsReachTheEngineOnlyWithAValidLicence() {
		PathAwayPro activity = StartedApp.start();
		View map = activity.findViewById(990);
		long t = SystemClock.uptimeMillis();
		// 60 px in 400 ms is a plain drag: start, one move, end.
		drag(map, t, 60, 400);
		assertEquals(Arrays.asList("nativeTouchStart", "nativeTouchMove", "nativeTouchEnd"), ShadowMainEngine.calls);

		// a fast swipe flings the map on and ends the touch when it stops
		ShadowMainEngine.calls.clear();
		// 400 px in 40 ms flings; more than three calls means moves came after the drag, and the
		// fling ends with nativeTouchEnd.
		drag(map, t + 1000, 400, 40);
		idle(3000);
		assertTrue(ShadowMainEngine.calls.size() > 3);
		assertEquals("nativeTouchEnd", ShadowMainEngine.calls.get(ShadowMainEngine.calls.size() - 1));

		ShadowMainEngine.calls.clear();
		PathAwayApp app = (PathAwayApp) activity.getApplication();
		app.setInvalidLicense(true);
		try {
			drag(map, t + 5000, 400, 40);
			idle(3000);
			// With the licence invalid no touch call reaches the engine.
			assertEquals(0, ShadowMainEngine.calls.size());
		} finally {
			// Restored in finally so later tests run with a valid licence even if the assert
			// fails.
			app.setInvalidLicense(false);
		}
	}
}
