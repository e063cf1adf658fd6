package com.galnevel.PathAwayPro;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the list screen tests share: a fresh database as the main activity opens it, and the
 * user's moves on a list (a row's context menu, a confirm box's button).
 */
class ListScreens {

	/** The database in a new data folder, handed to the application as the main activity does. */
	static PathAwayDB openDatabase() {
		Context ctx = RuntimeEnvironment.getApplication();
		Globals.setMassDir(ctx.getFilesDir().getAbsolutePath() + "/data");
		PathAwayDB db = new PathAwayDB(ctx);
		db.initDBTables(ctx);
		((PathAwayApp) ctx).setPathAwayDB(db);
		return db;
	}

	/** Lets the main looper and the screens' worker threads finish (a second at most). */
	static void settle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps row position of the list, which opens its context menu, and picks the item titled title. */
	static void pickFromRowMenu(ListView list, int position, String title) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		settle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItemAtPosition(i).toString().startsWith(title)) {
				items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
				settle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Presses the confirm box's button (AlertDialog.BUTTON_POSITIVE...). */
	static void pressDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		settle();
	}
}
