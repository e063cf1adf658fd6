/*
 * Starts the main activity with ShadowMainEngine, calls an engine callback by reflection, and
 * reads a panel's visibility from the activity's layout field by name. Each test then drives the
 * panel's controls: the help bar's close item, the weather play button and time slider, and the
 * calibration options result followed by the save confirmation. Engine calls are read from
 * ShadowMainEngine.calls, which is cleared before each stretch being checked.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The panels over the map: interactive help, weather and map calibration. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMainEngine.class)
public class MainPanelsTest {
	// the app counts as closed again for the tests after this one (SMSReceiverTest)
	@After
	public void close() {
		StartedApp.end();
	}

	@Before
	public void reset() {
		// The reset runs before each test's own setup, so lists that a test stores before starting
		// the activity are still there when it starts.
		ShadowMainEngine.reset();
	}

	/** Calls one of the engine's callbacks on the activity, as the engine does. */
	private static void callback(PathAwayPro activity, String name, Object... args) throws Exception {
		for (Method m : PathAwayPro.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				m.invoke(activity, args);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int visibility(PathAwayPro activity, String panel) throws Exception {
		// The string must match the activity's field name exactly, or getDeclaredField throws.
		Field f = PathAwayPro.class.getDeclaredField(panel);
		f.setAccessible(true);
		return ((View) f.get(activity)).getVisibility();
	}

	@Test
	public void helpPanelOpensWithTheManualPageAndItsBarClosesIt() throws Exception {
		ShadowMainEngine.lists.put(22307, new PWSLInfo[] { ShadowMainEngine.item(23224, "Close") });
		PathAwayPro activity = StartedApp.start();
		// Argument -1 loads help.html. Opening that asset afterwards confirms the loaded page
		// exists in the app's assets.
		callback(activity, "iDoHelp", -1);
		assertEquals(View.VISIBLE, visibility(activity, "interactiveHelpMainLayout"));
		String url = shadowOf(activity.interactiveHelpWebView).getLastLoadedUrl();
		assertEquals("file:///android_asset/manual/help.html", url);
		activity.getAssets().open("manual/help.html").close();

		// The Close item put in list 22307 appears in the bar as view 23224, and an ACTION_UP
		// touch on it hides the panel.
		activity.findViewById(23224).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(View.GONE, visibility(activity, "interactiveHelpMainLayout"));
	}

	@Test
	public void weatherPlayAnimatesUntilStoppedAndTheTimeSliderSetsTheTime() throws Exception {
		PathAwayPro activity = StartedApp.start();
		callback(activity, "iShowWeatherControls");
		assertEquals(View.VISIBLE, visibility(activity, "weatherMainLayout"));
		View play = activity.findViewById(1902);
		play.performClick();
		ShadowMainEngine.calls.clear();
		// After the first click, 2500 ms of looper time must give exactly two timer calls. After
		// the second click, the same time must give none.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals(Arrays.asList("processWeatherAnimationTimer", "processWeatherAnimationTimer"), ShadowMainEngine.calls);
		play.performClick();
		ShadowMainEngine.calls.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals(0, ShadowMainEngine.calls.size());

		// the user moves the time slider one step on
		View time = ((ViewGroup) play.getParent()).getChildAt(0);
		time.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(Arrays.asList("setWeatherTime 1"), ShadowMainEngine.calls);
	}

	@Test
	public void calibrationByKnownPointsEndsWithTheSaveConfirm() throws Exception {
		PathAwayPro activity = StartedApp.start();
		callback(activity, "iCalibrateMapDialog");
		// The options screen is started for a result, and answering it with command calByKnown
		// must show the calibrate layout.
		Intent options = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(options, Activity.RESULT_OK, new Intent().putExtra("command", "calByKnown"));
		assertEquals(View.VISIBLE, visibility(activity, "calibrateLayout"));

		// With the shadow reporting that calibration is under way, iEndCalibration asks whether to
		// save. Yes sends finishMapCalibration true and hides the layout.
		ShadowMainEngine.calibrating = true;
		callback(activity, "iEndCalibration");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// title and message are fields 1 and 2 of the "0|title|message|..." string
		assertEquals("Save Calibration", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("finishMapCalibration true"), ShadowMainEngine.calls);
		assertEquals(View.GONE, visibility(activity, "calibrateLayout"));
	}
}
