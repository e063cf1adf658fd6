/*
 * Sends a typed address to the native engine's street-address search, then polls the engine once a
 * second through a Handler until results appear or the polls run out. Each poll rebuilds the list
 * from the engine's result count and per-index names. Tapping a row returns RESULT_OK with the
 * row's text and the coordinates the engine holds at the same index. Both a new search and
 * onDestroy remove any pending poll first, so at most one poll chain is queued.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Finds a street address (request 28). The engine runs the search (httpStreetAddressSearch) over
 * the app's HTTP helpers and keeps the results; this screen lists them as they arrive and
 * returns the chosen one as POINTS_SHOWONMAP with its "desc", "latitude" and "longitude".
 */
public class FindLocationDialog extends Activity {

	// how often, and how many times, the results are looked for after a search
	static final int POLL_MILLIS = 1000;
	/**
	 * With a 1000 ms delay, 30 polls run at 1 s to 30 s after a search before the status reads "No
	 * locations found".
	 */
	static final int POLL_COUNT = 30;

	NativeLib nativeLib;
	EditText addressField;
	TextView statusText;
	ArrayAdapter<String> resultsAdapter;
	final Handler mHandler = new Handler();
	int pollsLeft = 0;

	final Runnable pollResults = new Runnable() {
		public void run() {
			// The chain ends on the first poll that sees any result; no further poll is posted for
			// this search.
			if (showResults() > 0)
				return;
			if (--pollsLeft > 0)
				mHandler.postDelayed(this, POLL_MILLIS);
			else
				statusText.setText("No locations found");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.findlocation_dialog);
		setTitle("Find Location");
		nativeLib = Globals.getNativeLib();
		nativeLib.setActiveActivity(this);

		addressField = (EditText) findViewById(R.id.findlocationaddress);
		statusText = (TextView) findViewById(R.id.findlocationstatus);
		resultsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView resultsList = (ListView) findViewById(R.id.findlocationresults);
		resultsList.setAdapter(resultsAdapter);
		resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("returnStatus", "POINTS_SHOWONMAP");
				data.putExtra("desc", resultsAdapter.getItem(position));
				// The list position equals the engine's result index, because showResults clears
				// the list and adds results in index order.
				data.putExtra("latitude", nativeLib.getSearchResultLatitude(position));
				data.putExtra("longitude", nativeLib.getSearchResultLongitude(position));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		((Button) findViewById(R.id.findlocationsearch)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search();
			}
		});
	}

	void search() {
		String address = addressField.getText().toString().trim();
		// Runs before the empty-address check, so even an empty search stops the previous search's
		// polling.
		mHandler.removeCallbacks(pollResults);
		if (address.length() == 0) {
			statusText.setText("Enter an address");
			return;
		}
		resultsAdapter.clear();
		statusText.setText("Searching...");
		nativeLib.httpStreetAddressSearch(address);
		pollsLeft = POLL_COUNT;
		mHandler.postDelayed(pollResults, POLL_MILLIS);
	}

	/** Lists the engine's results; returns their number. */
	int showResults() {
		int count = nativeLib.getSearchResultsCount();
		// Each poll clears first, so repeated polls never leave duplicate rows.
		resultsAdapter.clear();
		for (int i = 0; i < count; i++) {
			String name = nativeLib.getSearchResultIndex(i);
			// An unnamed result is listed by its coordinates, e.g. "49.28, -123.12".
			resultsAdapter.add(name != null ? name : nativeLib.getSearchResultLatitude(i) + ", " + nativeLib.getSearchResultLongitude(i));
		}
		if (count > 0)
			statusText.setText("");
		return count;
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(pollResults);
		super.onDestroy();
	}
}
