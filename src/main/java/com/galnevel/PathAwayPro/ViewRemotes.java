/*
 * Shows the engine's remote users as a list and lets the user pick, tick, add or remove them,
 * while the engine stays the only store of the users and their ticked state. onCreate reads the
 * mode from the intent, wires the buttons and the long-press removal, then calls loadRemotes,
 * which rebuilds the adapter from nativeLib by index. Every add or removal calls loadRemotes
 * again, so list positions keep matching the engine's indexes. A click either writes the tick back
 * to the engine or, in the plain list, parses that user's coordinates and finishes with them.
 */
package com.galnevel.PathAwayPro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The remote users the engine tracks and shares with, by "remoteType": "received" (request 26)
 * lists them and returns the chosen one's last position as REMOTE_SHOWONMAP; "sendLocation"
 * (request 27) and "share" (request 42) tick the users to send to or share with, and Send returns
 * SENDLOCATION. Users are added by name and removed with a long press.
 */
public class ViewRemotes extends PWListActivity {

	NativeLib nativeLib;
	String gRemoteType;
	boolean gChecking;
	EditText nameField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewremoteslist);
		nativeLib = Globals.getNativeLib();
		nativeLib.setActiveActivity(this);

		gRemoteType = getIntent().getStringExtra("remoteType");
		if (gRemoteType == null)
			gRemoteType = "received";
		// Any remoteType other than "received", including an unknown one, gets the tickable list,
		// but only "sendLocation" also shows the Send button.
		gChecking = !gRemoteType.equals("received");
		setTitle(gRemoteType.equals("sendLocation") ? "Send Location" : (gRemoteType.equals("share") ? "Share Location" : "Remote Locations"));

		ListView listView = getListView();
		listView.setChoiceMode(gChecking ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(ViewRemotes.this).setTitle("Remove")
						.setMessage((String) parent.getItemAtPosition(position))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Removal goes by position, which matches the engine only because
								// the list was rebuilt after the last change; the reload shifts
								// later rows to their new indexes.
								nativeLib.removeRemoteByIndex(position);
								loadRemotes();
							}
						})
						.setNegativeButton(android.R.string.cancel, null).show();
				return true;
			}
		});

		nameField = (EditText) findViewById(R.id.remotename);
		((Button) findViewById(R.id.remoteadd)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addRemote();
			}
		});
		Button sendButton = (Button) findViewById(R.id.remotesend);
		sendButton.setVisibility(gRemoteType.equals("sendLocation") ? View.VISIBLE : View.GONE);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("returnStatus", "SENDLOCATION");
				setResult(RESULT_OK, data);
				finish();
			}
		});
		loadRemotes();
	}

	void loadRemotes() {
		ArrayList<String> names = new ArrayList<String>();
		int count = nativeLib.getRemoteCount();
		for (int i = 0; i < count; i++)
			names.add(nativeLib.getRemoteInfoString(i, "name"));
		setListAdapter(new ArrayAdapter<String>(this, gChecking ? android.R.layout.simple_list_item_multiple_choice
				: android.R.layout.simple_list_item_1, names));
		// Ticks come from each user's "state" string, and only "1" counts as ticked, which mirrors
		// the 1 or 0 that onListItemClick writes back.
		if (gChecking) {
			for (int i = 0; i < count; i++)
				getListView().setItemChecked(i, "1".equals(nativeLib.getRemoteInfoString(i, "state")));
		}
	}

	void addRemote() {
		String name = nameField.getText().toString().trim();
		if (name.length() == 0) {
			Toast.makeText(getBaseContext(), "Enter a name", Toast.LENGTH_SHORT).show();
			return;
		}
		// A negative result means the engine refused the name; the field keeps the text so it can
		// be corrected.
		if (nativeLib.addRemote(name) < 0) {
			Toast.makeText(getBaseContext(), "Could not add " + name, Toast.LENGTH_SHORT).show();
			return;
		}
		nameField.setText("");
		loadRemotes();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (gChecking) {
			// The list view toggles the row before this callback runs, so isItemChecked already
			// holds the new state that gets stored.
			nativeLib.setRemoteStateByIndex(position, l.isItemChecked(position) ? 1 : 0);
			return;
		}
		double latitude, longitude;
		// Parsing throws when the engine has no usable coordinate for this user, so the activity
		// stays open with a notice instead of returning a position.
		try {
			latitude = Double.parseDouble(nativeLib.getRemoteInfoString(position, "latitude"));
			longitude = Double.parseDouble(nativeLib.getRemoteInfoString(position, "longitude"));
		} catch (Exception e) {
			Toast.makeText(getBaseContext(), "No position received yet", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent data = new Intent();
		data.putExtra("returnStatus", "REMOTE_SHOWONMAP");
		data.putExtra("latitude", latitude);
		data.putExtra("longitude", longitude);
		setResult(RESULT_OK, data);
		finish();
	}
}
