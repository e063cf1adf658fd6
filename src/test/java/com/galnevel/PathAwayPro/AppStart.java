package com.galnevel.PathAwayPro;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: the launcher activity with PathAwayApp, through its
 * lifecycle and the main looper, then prints what the screen shows. Not named like a test, so the
 * suite skips it; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		PathAwayPro activity = StartedApp.start();
		System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
		print(activity.getWindow().getDecorView(), "");
		android.content.Intent next = org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity();
		if (next != null && next.getComponent() != null)
			System.out.println("Screen opened over it: " + next.getComponent().getShortClassName());
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog on top:");
			print(dialog.getWindow().getDecorView(), "");
		}
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		String id = "";
		if ((v.getId() >>> 24) == 0x7f || (v.getId() >>> 24) == 0x01) {
			try {
				id = " #" + v.getResources().getResourceEntryName(v.getId());
			} catch (Resources.NotFoundException e) {
				id = " #" + v.getId();
			}
		} else if (v.getId() != View.NO_ID) {
			id = " #" + v.getId();
		}
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + text);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
		}
	}
}
