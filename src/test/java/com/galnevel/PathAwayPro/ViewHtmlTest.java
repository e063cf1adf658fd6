/*
 * Opens the info page for one stored point and checks what each button sends back. The point is at
 * index 4 with dbID 12, and both edit and discard are allowed. Edit returns RESULT_OK with result
 * edit and the same index, dbID and DBType. Discard asks for confirmation, and only the confirming
 * button finishes the page with result delete and the point's dbID.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewHtmlTest {

	// a point's info page as iShowPointInfo opens it
	private ViewHtml openPointInfo() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Globals.getClass("ViewHtml"))
				.putExtra("index", 4L).putExtra("DBType", "point").putExtra("DBName", "Waypoints").putExtra("infoType", "point")
				.putExtra("dbID", 12L).putExtra("dataType", 0).putExtra("canEdit", true).putExtra("canDiscard", true)
				.putExtra("sharing", true).putExtra("pointName", "Trailhead");
		return Robolectric.buildActivity(ViewHtml.class, intent).setup().get();
	}

	@Test
	public void editReturnsThePoint() {
		ViewHtml page = openPointInfo();
		// The title view carries the pointName extra put into the intent above.
		assertEquals("Trailhead", ((TextView) page.findViewById(R.id.title)).getText().toString());
		page.findViewById(R.id.edit).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		Intent result = shadowOf(page).getResultIntent();
		assertEquals("edit", result.getStringExtra("result"));
		assertEquals(12L, result.getLongExtra("dbID", 0));
		assertEquals(4L, result.getLongExtra("index", 0));
		assertEquals("point", result.getStringExtra("DBType"));
	}

	@Test
	public void deleteOnlyWhenConfirmed() {
		ViewHtml page = openPointInfo();
		page.findViewById(R.id.discard).performClick();
		// The most recent dialog is the confirmation raised by Discard; it is cast to AlertDialog
		// to reach its buttons.
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Delete", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs whatever the button click posted, so isFinishing is read
		// only after that work. The negative button must leave the page open.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(page.isFinishing());

		page.findViewById(R.id.discard).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
		assertEquals("delete", shadowOf(page).getResultIntent().getStringExtra("result"));
		assertEquals(12L, shadowOf(page).getResultIntent().getLongExtra("dbID", 0));
	}
}
