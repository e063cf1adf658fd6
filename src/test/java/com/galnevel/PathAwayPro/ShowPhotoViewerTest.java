/*
 * Opens ShowPhotoViewer with the extras for one point's photo. It checks that the title shows the
 * point name, that the web view is loaded with HTML holding src='<photo path>', and that Back
 * finishes the screen with returnStatus CANCELLED.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowPhotoViewerTest {

	@Test
	public void showsThePointsPhoto() {
		// the extras showPointMedia sends for a single photo
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Globals.getClass("ShowPhotoViewer"))
				.putExtra("dbID", 0L).putExtra("PointName", "Lookout").putExtra("photo", "/sdcard/DCIM/lookout.jpg");
		ShowPhotoViewer viewer = Robolectric.buildActivity(ShowPhotoViewer.class, intent).setup().get();
		assertEquals("Lookout", ((TextView) viewer.findViewById(R.id.title)).getText().toString());
		// Robolectric's WebView shadow keeps the last loadDataWithBaseURL call, so the check reads
		// the HTML the viewer built rather than a rendered page.
		assertTrue(shadowOf((android.webkit.WebView) viewer.findViewById(R.id.surfaceView1)).getLastLoadDataWithBaseURL().data
				.contains("src='/sdcard/DCIM/lookout.jpg'"));

		viewer.findViewById(R.id.back).performClick();
		assertTrue(viewer.isFinishing());
		// The result intent is read from the activity shadow, which keeps what setResult was given
		// before the screen finished.
		assertEquals("CANCELLED", shadowOf(viewer).getResultIntent().getStringExtra("returnStatus"));
	}
}
