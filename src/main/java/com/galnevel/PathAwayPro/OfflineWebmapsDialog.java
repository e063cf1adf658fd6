package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Confirms downloading the web map tiles of the shown area for offline use: the zoom levels from
 * "startZoom" to "endZoom" (at most "maxZoom"), with the space they need. Download returns
 * "result" = "ok" with the chosen "startZoom" and "endZoom", which the main activity downloads.
 */
public class OfflineWebmapsDialog extends Activity {

	NativeLib nativeLib;
	int maxZoom;
	EditText startZoom, endZoom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offline_webmaps_dialog);
		setTitle("Download Offline Maps");

		nativeLib = Globals.getNativeLib();
		nativeLib.setActiveActivity(this);

		Bundle extras = getIntent().getExtras();
		maxZoom = extras.getInt("maxZoom");
		startZoom = (EditText) findViewById(R.id.startzoom);
		endZoom = (EditText) findViewById(R.id.endzoom);
		startZoom.setText(Integer.toString(extras.getInt("startZoom")));
		endZoom.setText(Integer.toString(extras.getInt("endZoom")));
		showSpaceRequired();

		TextWatcher watcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
				showSpaceRequired();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};
		startZoom.addTextChangedListener(watcher);
		endZoom.addTextChangedListener(watcher);

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int[] zoom = getZoomLevels();
				if (zoom == null) {
					Toast.makeText(OfflineWebmapsDialog.this, "Zoom levels run from 0 to " + maxZoom, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent rtnIntent = new Intent();
				rtnIntent.putExtra("result", "ok");
				rtnIntent.putExtra("startZoom", zoom[0]);
				rtnIntent.putExtra("endZoom", zoom[1]);
				setResult(RESULT_OK, rtnIntent);
				finish();
			}
		});
	}

	/** The start and end zoom levels, or null unless 0 <= start <= end <= maxZoom. */
	int[] getZoomLevels() {
		try {
			int start = Integer.parseInt(startZoom.getText().toString());
			int end = Integer.parseInt(endZoom.getText().toString());
			if (start >= 0 && start <= end && end <= maxZoom)
				return new int[] { start, end };
		} catch (NumberFormatException e) {
		}
		return null;
	}

	void showSpaceRequired() {
		int[] zoom = getZoomLevels();
		((TextView) findViewById(R.id.space)).setText(zoom == null ? "" :
				"Space required: " + nativeLib.calcSpaceRequiredForOfflineMaps(zoom[0], zoom[1]));
	}
}
