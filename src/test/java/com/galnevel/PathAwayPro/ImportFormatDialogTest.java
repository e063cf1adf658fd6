/*
 * Opens ImportFormatDialog with the extras its caller sends for one picked file, checks the format
 * list starts at the incoming "kml", picks position 0 and presses OK. The result must be RESULT_OK
 * with format "gpx" and the dest, fullName and count extras passed back unchanged.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImportFormatDialogTest {

	@Test
	public void importsWithTheChosenFormat() {
		// the extras iShowImportDialog sends, with the file a selector picked
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Globals.getClass("ImportFormatDialog"))
				.putExtra("folder", "/sdcard/Download").putExtra("count", 1).putExtra("name", "walk.kml")
				.putExtra("dest", "file").putExtra("format", "kml").putExtra("fullName", "/sdcard/Download/walk.kml");
		ImportFormatDialog dialog = Robolectric.buildActivity(ImportFormatDialog.class, intent).setup().get();
		Spinner formats = dialog.findViewById(R.id.fileformatlist);
		// The incoming format "kml" preselects position 1; position 0, chosen next, returns "gpx".
		assertEquals(1, formats.getSelectedItemPosition());

		formats.setSelection(0);
		((Button) dialog.findViewById(R.id.ok)).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		Intent result = shadowOf(dialog).getResultIntent();
		assertEquals("gpx", result.getStringExtra("format"));
		assertEquals("file", result.getStringExtra("dest"));
		assertEquals("/sdcard/Download/walk.kml", result.getStringExtra("fullName"));
		assertEquals(1, result.getIntExtra("count", 0));
	}
}
