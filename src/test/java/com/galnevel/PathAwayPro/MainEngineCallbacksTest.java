/*
 * Calls the main activity's engine callbacks through MainDatabaseTest.call with ShadowMainEngine
 * installed, after a reset of its lists and call record. Confirmation dialogs are checked by
 * title, accepted with the positive button and settled with ListScreens.settle before the result
 * is asserted. Results are read either from ShadowMainEngine.calls or by asking the activity's own
 * database callbacks, as with iDBNameExists after a purge. The incoming-SMS test swaps in
 * ShadowEventsEngine and reads its call list instead.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.galnevel.PathAwayPro.MainDatabaseTest.call;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;

/** The engine's callbacks (i...) the main activity carries out: database, menu, weather and SMS jobs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMainEngine.class)
public class MainEngineCallbacksTest {
	PathAwayPro a;

	@After
	public void end() {
		StartedApp.end();
	}

	@Before
	public void setUp() {
		ShadowMainEngine.reset();
		a = StartedApp.start();
	}

	/**
	 * Asserts the latest dialog's title and clicks yes, then settles queued work so the deletion
	 * is done before the caller checks.
	 */
	private void confirmed(String title) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ListScreens.settle();
	}

	@Test
	public void purgeDisabledAndDeleteXXAskThenDelete() throws Exception {
		Context c = a.getApplicationContext();
		PathAwayDB db = ((PathAwayApp) c).getPathAwayDB();
		long hidden = (Long) call(a, "iCreateDatabaseType", null, "Hidden", 13360, 1, 1, "", 1000L, 0, "", "");
		call(a, "iCreateDatabaseType", null, "Shown", 13360, 1, 1, "", 1000L, 0, "", "");
		// Only the Hidden database is marked disabled through the app's PathAwayDB, so the purge
		// must remove it and keep Shown.
		db.setDatabaseDisabledState(c, hidden, 1);

		call(a, "iPurgeDisabled");
		confirmed("Delete All Hidden Areas");
		assertEquals(false, call(a, "iDBNameExists", "Hidden", 13360, 1));
		assertEquals(true, call(a, "iDBNameExists", "Shown", 13360, 1));

		// For the XX deletion, only the confirmation title is checked.
		call(a, "iDeleteXX");
		confirmed("Delete All XX Traps");
	}

	@Test
	public void seekRecordByName() throws Exception {
		long dbID = (Long) call(a, "iCreateDatabaseType", null, "Lakes", 1, 0, 1, "", 1000L, 0, "", "");
		DBInfoType info = (DBInfoType) call(a, "iGetDBInfo", 1, 0, "Lakes", dbID, false);
		long[] ids = new long[2];
		String[] names = { "Alpha", "Beta" };
		for (int i = 0; i < 2; i++)
			ids[i] = (Long) call(a, "iDBWriteRecord", info, -1L, names[i], "", "", 1000L, 45.5, -75.5, 100.0, 1000L, 0, 0, 0, 0, 0, 0, 0, 0, null, false);
		DBInfoType open = (DBInfoType) call(a, "iOpenSortedByName", "", "Lakes", dbID, 1, 3, 0.0, 0.0, 0.0, 0.0, false);
		// Seeking "Beta" returns the id its write returned, and an unknown name returns -1L.
		assertEquals(ids[1], call(a, "iDBSeekRecordByName", open, "Beta", 0));
		assertEquals(-1L, call(a, "iDBSeekRecordByName", open, "Gamma", 0));
		call(a, "iDBClose", open);
	}

	@Test
	public void contextMenuFromEngineListSendsChosenCommand() throws Exception {
		// The engine list under key 22308 supplies two items. The popup that iShowContextMenu
		// builds lists them, and clicking position 1 sends the second item's command, 502, to the
		// engine.
		ShadowMainEngine.lists.put(22308, new PWSLInfo[] { ShadowMainEngine.item(501, "Start"), ShadowMainEngine.item(502, "Stop") });
		call(a, "iShowContextMenu", 22308, 10, 10);
		ListScreens.settle();
		PopupWindow popup = shadowOf(a.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView();
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		assertEquals("[executeCommand 502]", ShadowMainEngine.calls.toString());
	}

	@Test
	public void weatherTypeSelectsSpinnerEntry() throws Exception {
		// Type 4 selects position 3 and type 15 selects position 6, so the spinner position is not
		// the type number.
		Spinner spinner = (Spinner) a.findViewById(1900);
		call(a, "iSetWeatherType", 4);
		assertEquals(3, spinner.getSelectedItemPosition());
		call(a, "iSetWeatherType", 15);
		assertEquals(6, spinner.getSelectedItemPosition());
	}

	@Test
	public void smsSentOnceAllowed() throws Exception {
		// Without the SMS permission the call returns 0 and nothing is sent. Granting the
		// requested permission afterwards lets the message go out to that number.
		assertEquals(0, call(a, "iSendSMS", "5551234", "$PWS,45.5,-75.5", false));
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		StartedApp.grantRequestedPermissions(a);
		assertEquals("5551234", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
	}

	@Test
	@Config(shadows = ShadowEventsEngine.class)
	public void smsSavedWhileClosedReachesEngine() throws Exception {
		// This shadow is not reset in setUp, so its static call list is cleared here.
		ShadowEventsEngine.calls.clear();
		// A saved message is a .pwsmsloc file under PathAway in external storage, with the sender
		// on the first line and the text after it. checkIncomingSMS must pass both to the engine
		// and then delete the file.
		File saved = new File(Environment.getExternalStorageDirectory(), "PathAway/1000.pwsmsloc");
		saved.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(saved)) {
			w.write("5551234\n$PWS,45.5,-75.5");
		}
		a.checkIncomingSMS();
		assertEquals("[[SMSReceivedLocation, 5551234, $PWS,45.5,-75.5]]", ShadowEventsEngine.calls.toString());
		assertFalse(saved.exists());
	}
}
