/*
 * Follows a file opened into the app from outside, from the incoming intent through to the
 * engine's import call. StartedApp starts PathAwayPro with a VIEW or SEND_MULTIPLE intent and
 * accepts the start pages. The app takes up queued files only when the map draws, so
 * drawnUntilStarted draws the window until an ImportFormatDialog is started. ShadowEventsEngine
 * records the import call, which must name the private cached copy of the shared file. With
 * several files, each one is offered after the previous dialog returns, cancelled or not.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEventsEngine.class)
public class OpenFileIntoAppTest {

	@After
	public void end() {
		// Shuts down the app started by StartedApp so the next test begins without it.
		StartedApp.end();
	}

	@Test
	public void openedFileIsImportedAndSharedFilesQueue() {
		// The recorded calls are static, so they are cleared before this test reads calls.get(0).
		ShadowEventsEngine.calls.clear();
		Uri uri = Uri.parse("content://downloads/walk.gpx");
		ActivityController<PathAwayPro> controller = StartedApp.start(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/gpx+xml"));
		PathAwayPro activity = controller.get();
		// The content behind the uri is registered after the activity starts but before the start
		// pages are accepted and the map draws, which is when the file is read.
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("<gpx/>".getBytes()));
		StartedApp.acceptStartPages(activity);

		// the queue is taken up when the map draws
		Intent dialog = drawnUntilStarted(activity);
		assertEquals(uri, dialog.getParcelableExtra("uri"));
		ImportFormatDialog format = Robolectric.buildActivity(ImportFormatDialog.class, dialog).setup().get();
		format.findViewById(R.id.ok).performClick();
		// The import dialog's own result is fed back to the main activity as if the dialog had
		// returned to it.
		shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, shadowOf(format).getResultIntent());
		// Runs one more round of the app's pending work so the import call reaches the engine.
		StartedApp.run(activity, 1);
		// the dialog hands over its private copy of the shared file
		File copy = new File(activity.getCacheDir(), "walk.gpx");
		// The engine receives the copy in the cache directory, not the content uri, and the copy
		// must exist afterwards.
		assertEquals("[importDataFile, " + copy + ", false]", ShadowEventsEngine.calls.get(0));
		assertTrue(copy.exists());

		// several shared files are offered one after the other
		Uri second = Uri.parse("content://downloads/b.kml");
		// newIntent delivers a second share to the running activity, with the first uri listed
		// again ahead of a new one.
		controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(uri, second))));
		dialog = drawnUntilStarted(activity);
		assertEquals(uri, dialog.getParcelableExtra("uri"));
		// Cancelling the first offer must still move on to the next queued file.
		shadowOf(activity).receiveResult(dialog, Activity.RESULT_CANCELED, null);
		assertEquals(second, drawnUntilStarted(activity).getParcelableExtra("uri"));
	}

	/**
	 * Draws the decor view into an offscreen bitmap and runs pending work, at most three times,
	 * and stops as soon as an activity has been started; it returns null if none was started in
	 * three rounds.
	 */
	private static Intent drawnUntilStarted(PathAwayPro activity) {
		View window = activity.getWindow().getDecorView();
		Intent started = null;
		for (int i = 0; i < 3 && started == null; i++) {
			window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
			StartedApp.run(activity, 1);
			started = shadowOf(activity).getNextStartedActivity();
		}
		return started;
	}
}
