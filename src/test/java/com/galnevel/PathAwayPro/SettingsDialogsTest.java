/*
 * Opens each dialog activity with the extras its caller sends, types into its fields and clicks
 * OK. Invalid input keeps the dialog open; valid input finishes with a result intent or reaches
 * the engine through ShadowSettingsNativeLib. The shadow's recorded calls are static, so they are
 * cleared before each test, and the tests compare their toString form.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The dialogs Settings and the main activity open: opened with their callers' extras, they return what the callers read. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSettingsNativeLib.class)
public class SettingsDialogsTest {

	@Before
	public void clearCalls() {
		ShadowSettingsNativeLib.calls.clear();
	}

	/**
	 * Sets the text directly; no key events are sent.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void lineStyleItemRefusesABadColorAndReturnsTheStyle() {
		// the extras Settings sends for the dashboard
		Intent intent = new Intent().putExtra("dataType", 20).putExtra("dataIndex", 2).putExtra("dataSize", 3)
				.putExtra("dataColor", 0xFF0000FF).putExtra("dataFillColor", 0).putExtra("defaultStyle", 1)
				.putExtra("defaultSize", 4).putExtra("defaultColor", 0).putExtra("defaultFillColor", 0)
				.putExtra("portraitOpt", 6).putExtra("landscapeOpt", 9).putExtra("titleID", 0);
		LineStyleItemDialog d = Robolectric.buildActivity(LineStyleItemDialog.class, intent).setup().get();
		// The colour int is shown as #AARRGGBB hex, so 0xFF0000FF reads "#FF0000FF".
		assertEquals("#FF0000FF", ((EditText) d.findViewById(R.id.color)).getText().toString());
		// A word that is not hex leaves the dialog open, and so does an empty field below.
		type(d, R.id.color, "blueish");
		d.findViewById(R.id.ok).performClick();
		assertFalse(d.isFinishing());
		type(d, R.id.color, "");
		d.findViewById(R.id.ok).performClick();
		assertFalse(d.isFinishing());

		// A six-digit colour is taken as opaque: #00FF00 comes back as 0xFF00FF00.
		type(d, R.id.color, "#00FF00");
		type(d, R.id.size, "5");
		d.findViewById(R.id.ok).performClick();
		Intent result = shadowOf(d).getResultIntent();
		// dataIndex 2 and landscapeOpt 9 come back as they were sent; only size and colour
		// changed.
		assertEquals(2, result.getIntExtra("dataIndex", -1));
		assertEquals(5, result.getIntExtra("dataSize", -1));
		assertEquals(0xFF00FF00, result.getIntExtra("dataColor", -1));
		assertEquals(9, result.getIntExtra("landscapeOpt", -1));
	}

	@Test
	public void positionMarkerReturnsTypeSizeAndColorWithoutFill() {
		Intent intent = new Intent().putExtra("dataIndex", 1).putExtra("dataSize", 2).putExtra("dataColor", 0xFFFF0000);
		PositionMarkerDialog d = Robolectric.buildActivity(PositionMarkerDialog.class, intent).setup().get();
		// Markers have no fill, so the fill-colour row is hidden.
		assertEquals(View.GONE, d.findViewById(R.id.fillcolorrow).getVisibility());
		// The number typed as style is returned as dataIndex; the colour is left as it was sent.
		type(d, R.id.style, "4");
		d.findViewById(R.id.ok).performClick();
		Intent result = shadowOf(d).getResultIntent();
		assertEquals(4, result.getIntExtra("dataIndex", -1));
		assertEquals(0xFFFF0000, result.getIntExtra("dataColor", -1));
	}

	@Test
	public void lineStyleOpensTheItemAndSavesItsResult() {
		LineStyleDialog d = Robolectric.buildActivity(LineStyleDialog.class).setup().get();
		Preference tracks = d.findPreference("trackline");
		// The click listener is called directly rather than by tapping the list row.
		tracks.getOnPreferenceClickListener().onPreferenceClick(tracks);
		Intent started = shadowOf(d).getNextStartedActivity();
		assertEquals(LineStyleItemDialog.class.getName(), started.getComponent().getClassName());
		Intent result = new Intent().putExtra("dataIndex", 1).putExtra("dataSize", 3).putExtra("dataColor", 7).putExtra("dataFillColor", 8);
		// Delivering the item dialog's result makes LineStyleDialog save it with the preference
		// key and index, size, colour and fill colour in that order.
		shadowOf(d).receiveResult(started, Activity.RESULT_OK, result);
		assertEquals("[[setLineStyleAttr, trackline, 1, 3, 7, 8]]", ShadowSettingsNativeLib.calls.toString());
	}

	@Test
	public void dashItemSavesTheChosenItem() {
		// the extras of the main activity's iDashItemMenu
		Intent intent = new Intent().putExtra("dashIndex", 2).putExtra("dashStringArray", new String[] { "Speed", "Course", "Time" })
				.putExtra("popupCount", 3).putExtra("dashIDArray", new int[] { 10, 11, 12 }).putExtra("selectedID", 10)
				.putExtra("setting", 1).putExtra("dataFontIndex", 2).putExtra("unitsFontIndex", 1).putExtra("dashType", 0);
		DashItemDialog d = Robolectric.buildActivity(DashItemDialog.class, intent).setup().get();
		((Spinner) d.findViewById(R.id.dashitem)).setSelection(1);
		// The spinner reports its selection through a posted callback, so the looper is idled
		// before OK. Position 1 maps to ID 11 in dashIDArray.
		shadowOf(Looper.getMainLooper()).idle();
		// A data font that is not a number is refused and the dialog stays open.
		type(d, R.id.datafont, "big");
		d.findViewById(R.id.ok).performClick();
		assertFalse(d.isFinishing());
		type(d, R.id.datafont, "3");
		d.findViewById(R.id.ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		// The saved call carries dashIndex 2, the chosen ID 11 and the typed font 3.
		assertEquals("[[dashItemSetSetting, 2, 11, 5, 3, 1, 0]]", ShadowSettingsNativeLib.calls.toString());
	}

	@Test
	public void offlineWebmapsRefusesZoomBeyondMaxAndReturnsTheLevels() {
		Intent intent = new Intent().putExtra("areaType", 0).putExtra("startZoom", 10).putExtra("endZoom", 14).putExtra("maxZoom", 16);
		OfflineWebmapsDialog d = Robolectric.buildActivity(OfflineWebmapsDialog.class, intent).setup().get();
		// 18 is beyond maxZoom 16 and is refused; 15 is within it and accepted.
		type(d, R.id.endzoom, "18");
		d.findViewById(R.id.ok).performClick();
		assertFalse(d.isFinishing());
		type(d, R.id.endzoom, "15");
		d.findViewById(R.id.ok).performClick();
		Intent result = shadowOf(d).getResultIntent();
		assertEquals("ok", result.getStringExtra("result"));
		assertEquals(10, result.getIntExtra("startZoom", -1));
		assertEquals(15, result.getIntExtra("endZoom", -1));
	}

	@Test
	public void aboutShowsEditionAndVersion() {
		// Globals.mEdition is static and is set back afterwards so later tests see the default.
		Globals.mEdition = "Express";
		AboutDialog d = Robolectric.buildActivity(AboutDialog.class).setup().get();
		assertEquals("Express", ((TextView) d.findViewById(R.id.edition)).getText().toString());
		assertEquals("Version 1.0", ((TextView) d.findViewById(R.id.version)).getText().toString());
		Globals.mEdition = "";
	}
}
