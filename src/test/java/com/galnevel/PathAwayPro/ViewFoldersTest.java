/*
 * Tests ViewFolders against ShadowListEngine, whose static folder lists are reset before each
 * test. The first test fills two folders directly and enables the disabled one through its
 * checkbox. It also checks that row 0, treated as the system folder, refuses both disable and
 * remove with a toast and sends no engine request. The second test adds a folder by answering the
 * document-tree picker with a primary-storage tree URI and checks that the URI is turned into a
 * path under external storage.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowListEngine.class)
public class ViewFoldersTest {
	Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// The shadow's statics last between tests, so reset clears folders, states, requests and
		// answer.
		ShadowListEngine.reset();
	}

	/** The folders list as the main activity's iFoldersDialog opens it. */
	ViewFolders openFolders() {
		Intent i = new Intent(ctx, ViewFolders.class).putExtra("dbType", "");
		ViewFolders screen = Robolectric.buildActivity(ViewFolders.class, i).setup().get();
		ListScreens.settle();
		return screen;
	}

	@Test
	public void foldersListedEnabledAndRemoved() {
		// Index 0 starts enabled (state 1) and index 1 disabled (state 0).
		ShadowListEngine.folders.add("/data/maps");
		ShadowListEngine.folderStates.add(1);
		ShadowListEngine.folders.add("/sdcard/Maps");
		ShadowListEngine.folderStates.add(0);
		ViewFolders screen = openFolders();
		ListView list = screen.getListView();
		assertEquals(2, list.getCount());
		assertEquals("/sdcard/Maps", ((TextView) list.getChildAt(1).findViewById(R.id.postTitle)).getText().toString());

		CheckBox enabled = (CheckBox) list.getChildAt(1).findViewById(R.id.bulkCheck);
		assertFalse(enabled.isChecked());
		enabled.performClick();
		// The click reaches setFolderStateByIndex(1, 1), which logs "state 1 1".
		assertEquals("state 1 1", ShadowListEngine.requests.get(0));

		// the system folder can be neither disabled nor removed
		list.getChildAt(0).findViewById(R.id.bulkCheck).performClick();
		assertEquals(ctx.getString(R.string.pw59systemfoldercantbedisabledstring), ShadowToast.getTextOfLatestToast());
		ListScreens.pickFromRowMenu(list, 0, ctx.getString(R.string.pw50removestring));
		assertEquals(ctx.getString(R.string.pw59systemfoldercantberemovedstring), ShadowToast.getTextOfLatestToast());
		// Still one request, because both refusals for the system folder stop before the engine.
		assertEquals(1, ShadowListEngine.requests.size());

		ListScreens.pickFromRowMenu(list, 1, ctx.getString(R.string.pw50removestring));
		// Removing index 1 drops its row, leaving a count of 1.
		assertEquals("remove 1", ShadowListEngine.requests.get(1));
		assertEquals(1, list.getCount());
	}

	@Test
	public void folderAddedThroughTheFolderPicker() {
		ViewFolders screen = openFolders();
		assertEquals(0, screen.getListView().getCount());
		screen.findViewById(R.id.newDatabase).performClick();
		Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

		// The tree ID primary%3AMaps decodes to primary:Maps, the Maps folder at the root of
		// primary storage.
		Intent picked = new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMaps"))
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, picked);
		ListScreens.settle();
		// The picked URI is turned into <external storage>/Maps and passed to addFolder, which
		// also adds the row counted next.
		assertEquals("add " + Environment.getExternalStorageDirectory().getAbsolutePath() + "/Maps", ShadowListEngine.requests.get(0));
		assertEquals(1, screen.getListView().getCount());
	}
}
