/*
 * Opens the point editor under the class name "EditPoint" with the extras an existing point's
 * caller sends. The first test picks a new icon through SelectIcon, renames the point, saves and
 * checks the result extras. The second checks that a blank name is refused with an alert. The icon
 * handoff is done by hand: the request the editor started is read back, SelectIcon is built from
 * that intent, and its result is fed back to the editor with receiveResult.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PointEditorTest {

	// the point editor as iEditPointDialog starts it, by the name "EditPoint"
	private Activity openEditor() {
		// Globals.getClass resolves the editor class from the name "EditPoint"; the extras
		// describe an existing point (isNew false) with grid coordinates and one image.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Globals.getClass("EditPoint"))
				.putExtra("isNew", false).putExtra("dbID", 5L).putExtra("pointType", 2).putExtra("EditScope", 0)
				.putExtra("PointName", "Camp").putExtra("notes", "").putExtra("iconStr", "Icons:Bridge")
				.putExtra("gridStr", "17T").putExtra("northingStr", "4800000").putExtra("eastingStr", "500000")
				.putExtra("eleStr", "120").putExtra("images", "camp.jpg");
		// asSubclass checks that the class resolved is an Activity before Robolectric builds it.
		return Robolectric.buildActivity(Globals.getClass("EditPoint").asSubclass(Activity.class), intent).setup().get();
	}

	@Test
	public void savesTheEditsUnderTheCallersNames() throws InterruptedException {
		Activity editor = openEditor();
		assertEquals("Camp", ((EditText) editor.findViewById(R.id.name)).getText().toString());

		// pick another icon
		editor.findViewById(R.id.selectIconButton).performClick();
		// Clicking the icon button must start an activity for a result, passing the current icon
		// as selectedID.
		ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals("Icons:Bridge", pick.intent.getStringExtra("selectedID"));
		SelectIcon icons = Robolectric.buildActivity(SelectIcon.class, pick.intent).setup().get();
		ListView list = icons.getListView();
		shadowOf(list).performItemClick(0);
		// SelectIcon's result code and intent go back to the editor as if that activity had
		// returned.
		shadowOf(editor).receiveResult(pick.intent, shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());
		// The first row of the icon table is the one clicked, so its iconStr and name are expected
		// in the result and on screen.
		String iconStr = Icons.gPWPointIconTable[0].iconStr;
		assertEquals(editor.getString(Icons.gPWPointIconTable[0].nameResID), ((TextView) editor.findViewById(R.id.icon)).getText().toString());

		((EditText) editor.findViewById(R.id.name)).setText("Camp 2");
		editor.findViewById(R.id.save).performClick();
		// Saving finishes the editor asynchronously, so this polls up to 200 times at 10 ms, about
		// 2 seconds, for it to finish.
		for (int i = 0; i < 200 && !editor.isFinishing(); i++) Thread.sleep(10);

		Intent result = shadowOf(editor).getResultIntent();
		assertEquals("POINT_SAVED", result.getStringExtra("returnStatus"));
		assertEquals("Camp 2", result.getStringExtra("PointName"));
		assertEquals(iconStr, result.getStringExtra("iconStr"));
		assertEquals("4800000", result.getStringExtra("northingStr"));
		// what the callers sent and read back
		assertEquals(2, result.getIntExtra("pointType", 0));
		assertEquals("camp.jpg", result.getStringExtra("images"));
	}

	@Test
	public void emptyNameIsRefused() {
		Activity editor = openEditor();
		((EditText) editor.findViewById(R.id.name)).setText("");
		editor.findViewById(R.id.save).performClick();

		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// An empty name raises an "Incomplete Entry" alert and keeps the editor open.
		assertEquals("Incomplete Entry", shadowOf(alert).getTitle().toString());
		assertFalse(editor.isFinishing());
	}
}
