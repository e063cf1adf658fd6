/*
 * Drives EditIntegerDialog on a bare activity: the bundle's number prefills the field, a negative
 * entry is refused with a field error and no result, and a valid one comes back through
 * OnDialogResult with a resultCode naming the button used.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditIntegerDialogTest {

	@Test
	public void returnsTheNumberAndRefusesAnInvalidOne() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Bundle bundle = new Bundle();
		bundle.putInt("number", 3);
		bundle.putString("title", "Enter the Number Caught this trip");
		bundle.putBoolean("catchCountChanged", false);
		EditIntegerDialog dialog = new EditIntegerDialog(activity, bundle);
		dialog.show();
		final Bundle[] result = {null};
		// Set after show but before any click, so it receives the first result.
		dialog.setDialogResult(new OnDialogResult() {
			public void finish(Bundle resultData) {
				result[0] = resultData;
			}
		});
		EditText number = (EditText) dialog.findViewById(R.id.eiNumber);
		assertEquals("3", number.getText().toString());

		number.setText("-2");
		dialog.findViewById(R.id.eiOK).performClick();
		assertNull(result[0]);
		assertNotNull(number.getError());

		number.setText("12");
		dialog.findViewById(R.id.eiCondition).performClick();
		assertEquals(12, result[0].getInt("number"));
		// The eiCondition button reports resultCode 2 together with the typed number.
		assertEquals(2, result[0].getInt("resultCode"));
	}
}
