/*
 * Drives the MaintenanceDialog activity under Robolectric and checks how its buttons end it. The
 * purge button finishes the activity at once with RESULT_OK and a "result" extra naming the
 * action. The download button first shows a confirmation AlertDialog and finishes only when that
 * dialog's positive button is pressed. Each test builds a fresh activity through open and then
 * reads the result that the shadow activity recorded.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceDialogTest {

	/**
	 * setup() takes the activity through create, start and resume, so its buttons exist and
	 * respond to performClick.
	 */
	private MaintenanceDialog open() {
		return Robolectric.buildActivity(MaintenanceDialog.class).setup().get();
	}

	@Test
	public void actionReturnsItsResult() {
		MaintenanceDialog dialog = open();
		((Button) dialog.findViewById(R.id.purgedatabase)).performClick();

		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		// The "result" extra carries the name of the chosen action, so the caller can tell which
		// button ended the dialog.
		assertEquals("purgeDatabase", shadowOf(dialog).getResultIntent().getStringExtra("result"));
	}

	@Test
	public void replacingTheDatabaseAsksFirst() {
		MaintenanceDialog dialog = open();
		((Button) dialog.findViewById(R.id.downloaddatabase)).performClick();
		// getLatestDialog returns the dialog shown most recently, which here is the confirmation
		// raised by the click just before.
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs anything the dialog's button posted before the activity's
		// state is checked; declining must leave the activity open.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isFinishing());

		((Button) dialog.findViewById(R.id.downloaddatabase)).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The second pass accepts the confirmation, so this time the activity must finish and
		// report "downloadDatabase".
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isFinishing());
		assertEquals("downloadDatabase", shadowOf(dialog).getResultIntent().getStringExtra("result"));
	}
}
