/*
 * Checks the web maps cache dialog with NativeLib shadowed so that each folder handed to
 * setWebMapsFolder is recorded in a static list. Restore default fills the folder field with
 * documentsFolder plus /PWWebMaps. Clearing the cache after confirmation deletes a file put there,
 * and OK passes the folder to the engine and finishes the dialog.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebMapsCacheDialogTest.ShadowCacheEngine.class)
public class WebMapsCacheDialogTest {
	/**
	 * The list is static and never cleared, so the test reads its last entry rather than its size.
	 */
	static final List<String> folders = new ArrayList<>();

	@Implements(value = NativeLib.class, isInAndroidSdk = false)
	public static class ShadowCacheEngine extends ShadowNativeLib {
		@Implementation protected int setWebMapsFolder(String folder) { folders.add(folder); return 0; }
	}

	@Test
	public void restoresTheDefaultFolderClearsItAndSavesToTheEngine() throws Exception {
		Globals.documentsFolder = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
		WebMapsCacheDialog screen = Robolectric.buildActivity(WebMapsCacheDialog.class).setup().get();
		screen.findViewById(R.id.restoredefault).performClick();
		String folder = Globals.documentsFolder + "/PWWebMaps";
		assertEquals(folder, ((EditText) screen.findViewById(R.id.filename)).getText().toString());
		File tile = new File(folder, "tile.png");
		// createNewFile throws an IOException if PWWebMaps does not exist yet, so this step also
		// needs that folder to be present.
		assertTrue(tile.createNewFile());

		screen.findViewById(R.id.clearcache).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The file may be deleted after the click returns, so it is polled for up to 100 times 20
		// ms, 2 seconds in all. Then 100 ms more pass and the main looper is idled, so any posted
		// follow-up runs before the checks.
		for (int i = 0; i < 100 && tile.exists(); i++) Thread.sleep(20);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(tile.exists());
		// A different latest dialog shows that another one followed the confirmation once clearing
		// ended.
		assertNotSame(confirm, ShadowAlertDialog.getLatestAlertDialog());

		screen.findViewById(R.id.ok).performClick();
		assertEquals(folder, folders.get(folders.size() - 1));
		assertTrue(screen.isFinishing());
	}
}
