/*
 * Checks that engine callbacks on the main activity open the right screen, dialog, intent or
 * toast, and that results coming back from those screens reach the engine. shown calls a callback
 * through MainDatabaseTest.call and idles the main looper. It then reports the first of three
 * things: the next started activity's class or action, the class of a showing dialog (which it
 * dismisses), or the latest toast text. setUp drains the intents started by the app's own start,
 * so shown sees only what the callback opened.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDataEngine.class)
public class MainDialogsTest {
	PathAwayPro a;

	@After
	public void end() {
		StartedApp.end();
	}

	@Before
	public void setUp() {
		ShadowDataEngine.reset();
		a = StartedApp.start();
		// The empty loop body pops one queued intent per pass until the queue is empty.
		while (shadowOf(a).getNextStartedActivity() != null)
			; // the start's permission requests
	}

	/** The screen (or intent action), dialog or toast the engine's call shows. */
	private String shown(Object[] row) throws Exception {
		// Each row holds the expected result, then the method name, then the arguments, so copying
		// from index 2 on leaves just the arguments.
		Object[] args = new Object[row.length - 2];
		System.arraycopy(row, 2, args, 0, args.length);
		MainDatabaseTest.call(a, (String) row[1], args);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(a).getNextStartedActivity();
		// Short class names of the app's own activities begin with a dot, which substring(1)
		// strips so a row can name just the class. An intent with no component, such as the
		// document picker, is matched by its action instead.
		if (next != null)
			return next.getComponent() != null ? next.getComponent().getShortClassName().substring(1) : next.getAction();
		Dialog d = ShadowDialog.getLatestDialog();
		// The dialog is dismissed and the looper idled because getLatestDialog still returns it
		// later. Once it is no longer showing, it cannot be reported again for the next row.
		if (d != null && d.isShowing()) {
			d.dismiss();
			shadowOf(Looper.getMainLooper()).idle();
			return d.getClass().getSimpleName();
		}
		// When no activity or dialog appeared, the last toast text is used; if that is null too,
		// the row's assertion fails.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void callbacksReachTheirScreensAndDialogs() throws Exception {
		String[] items = { "A", "B" };
		// The method name is the assertion message, so a failing row names the callback that went
		// wrong.
		Object[][] table = {
			{ "EditPointTest", "iEditPointDialogParam", 1L, "P1", "", "", "", "45", "-75", "0", "WGS84", "", false, "m", "UTM", 0, false },
			{ "EditCoords", "iMoveEditPointDialog", 1L, "UTM", "WGS84", "", "45", "-75", 0 },
			{ "EditCoords", "iGetDivertRouteDialog", "UTM", "WGS84", "", "45", "-75", 0 },
			{ "EditDBInfo", "iEditDBInfo", 1L, "W", "W", "pointdb", "", "", 0L, true, false, true, false, true, false },
			{ "ViewHtml", "iShowPointInfo", "W", "pointdb", 1L, "P1", 0, 0 },
			{ "ViewHtml", "iShowDBInfo", "W", "pointdb", 1L, 0L },
			{ "ViewHtml", "iShowLogFile", "log.txt" },
			{ "DashItemDialog", "iDashItemMenu", 0, 0, 1, 0, 0, items, new int[] { 1, 2 }, 2, 0 },
			{ "OfflineWebmapsDialog", "iConfirmDownloadOfflineWebmaps", 1, 2, 3 },
			{ "GotoPointHtml", "iGotoRoutePointInfo", "R", 1L, "W", 2L, 0, 1, 1, 2, 3 },
			{ "NewRouteDialog", "iNewRouteFromPointDialog" },
			{ "NewTripDialog", "iNewTripDialog", 0 },
			{ "ResetTripDialog", "iResetTripDialog" },
			{ "FindLocationDialog", "iFindLocationDialog" },
			{ "Settings", "iSettingsDialog", 0 },
			{ Intent.ACTION_OPEN_DOCUMENT, "iShowImportFileDialog" },
			{ "ExportFormatDialog", "iShowExportDialog", "/d/W", "pointdb", 1L, "", 0, 0 },
			{ "SelectIconGrid", "iSelectActivityDialog", "" },
			{ "DownloadMapsDialog", "iShowDownloadMapsDialog", "Topo" },
			{ "CalibrateOptionsDialog", "iCalibrateMapDialog" },
			{ "AppSetupDialog", "showAppSetupDialog", false },
			{ "Dialog", "showRegistrationDialog" },
			{ "TrialDialog", "showTrialDialog" },
			{ "RemoteSettings", "iRemoteSettingsDialog", 0 },
			{ "ViewRemotes", "iShowRemoteLocationsDialog" },
			{ "ReportsDialog", "iDataReports", 1L },
			{ "SelectCompanyDialog", "selectCompanyDialog", false },
			{ "ShowPhotoViewer", "iShowPointMedia", "a.jpg", "P1", 0 },
			{ "AlertDialog", "iChoosePointMenu", items, 2 },
			{ "SelectTrapCondition", "iEditPointTrapConditionDialog", "P1", "Good", 1, false, 0, 0, false },
			{ "EditIntegerDialog", "iEditPointCatchCountDialog", "P1", 0, 0, false, null, 0, false },
			{ "Dialog", "showReminderMessage", 0, 0, 0, 0 },
			{ "AlertDialog", "iMessageBoxOK", "T", "M" },
			{ "JoinDatabaseDialog", "iJoinDatabaseDialog", "W", 1L, "track", 0L, 0, 2L, 0L, 0 },
			{ "ViewUSBFlashDrives", "iViewFlashDrives" },
			{ "Saved", "iShowStatusMsg", 5, "Saved" },
		};
		for (Object[] row : table)
			assertEquals((String) row[1], row[0], shown(row));
		Globals.gDatabaseOperationInProgress = false; // left set by the app setup screen until it returns
	}

	@Test
	public void trialScreensRegisterOpensTheKeyEntry() throws Exception {
		// The result for request code 18 carries "Register". Idling lets the activity show its
		// dialog, and clicking that dialog's pwregkey view must start RegisterDialog.
		a.onActivityResult(18, Activity.RESULT_OK, new Intent().putExtra("result", "Register"));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.pwregkey).performClick();
		assertEquals(".RegisterDialog", shadowOf(a).getNextStartedActivity().getComponent().getShortClassName());
	}

	/**
	 * Runs a callback that starts a screen, then hands that started intent back with RESULT_OK and
	 * data, so the activity's result handling runs as if the screen had returned.
	 */
	private void result(Intent data, String method, Object... args) throws Exception {
		MainDatabaseTest.call(a, method, args);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, data);
	}

	@Test
	public void resultsReachTheEngine() throws Exception {
		// the move dialog shows the grid before the move and the one the engine proposes
		ShadowDataEngine.grid = "18T";
		// With the engine's grid set to "18T", the old-coordinates field begins with the engine's
		// grid, while the grid field shows the "17T" passed in.
		MainDatabaseTest.call(a, "iMovePointDialog", 1L, "UTM", "WGS84", "17T", "45", "-75", 0);
		Dialog move = ShadowDialog.getLatestDialog();
		assertEquals("18T null null", ((TextView) move.findViewById(R.id.mcOldCoords)).getText().toString());
		assertEquals("17T", ((TextView) move.findViewById(R.id.mcGrid)).getText().toString());
		move.dismiss();

		// Accepting the confirmation must give doConfirmedAction with id 5 and 1. The notes screen
		// returning POINT_SAVED with a new name must then give editPointSetName, and both calls
		// are asserted together in that order.
		MainDatabaseTest.call(a, "iConfirmAction", 5, "T", "M", "Yes", null, "No", "", 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		result(new Intent().putExtra("returnStatus", "POINT_SAVED").putExtra("PointName", "P2"), "iEditPointNotesDialog", "P1", 1L, "", "", 2);
		assertEquals("[doConfirmedAction 5 1, editPointSetName P2]", ShadowDataEngine.calls.toString());
		// A settings screen that returns "selectdatafolder" is answered by opening
		// SelectDataFolderDialog.
		result(new Intent().putExtra("returnStatus", "selectdatafolder"), "iSettingsDialog", 0);
		assertEquals(".SelectDataFolderDialog", shadowOf(a).getNextStartedActivity().getComponent().getShortClassName());
		// The static flag is cleared by hand so it does not carry into later tests.
		Globals.gDatabaseOperationInProgress = false;
	}
}
