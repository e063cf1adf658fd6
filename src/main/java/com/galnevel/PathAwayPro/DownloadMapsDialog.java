/*
 * Lets the user choose a zoom range for downloading the current web map and checks it before the
 * download starts. checkSpace parses the two fields and asks the engine how many MB they need. It
 * then compares that with the free space in the data folder and shows the result. OK runs the same
 * check and, only if it passes, starts the download and returns the range.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

/**
 * Downloads the current web map for offline use (iShowDownloadMapsDialog, request 30): the user
 * picks the zoom levels, the engine tells the space they need (calcSpaceRequiredForOfflineMaps,
 * in MB), and the download starts (startDownloadOfflineMaps) only when the data folder has that
 * much free space.
 */
public class DownloadMapsDialog extends Activity {

	NativeLib nativeLib;
	EditText startZoomField, endZoomField;
	TextView messageText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloadmaps_dialog);
		nativeLib = Globals.getNativeLib();
		nativeLib.setActiveActivity(this);

		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		// Uses the caller's title, or "Download Maps" when none is given.
		setTitle(title != null ? title : "Download Maps");
		String mapTitle = intent.getStringExtra("webMapTypeTitle");
		((TextView) findViewById(R.id.downloadmapsname)).setText(mapTitle != null ? mapTitle : "");
		startZoomField = (EditText) findViewById(R.id.downloadmapsstartzoom);
		endZoomField = (EditText) findViewById(R.id.downloadmapsendzoom);
		messageText = (TextView) findViewById(R.id.downloadmapsmessage);

		((Button) findViewById(R.id.downloadmapsspace)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkSpace();
			}
		});
		((Button) findViewById(R.id.downloadmapsok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// checkSpace has already checked that both fields parse, so the parseInt calls
				// below get whole numbers.
				if (!checkSpace())
					return;
				int startZoom = Integer.parseInt(startZoomField.getText().toString());
				int endZoom = Integer.parseInt(endZoomField.getText().toString());
				// The download is started here, before returning, and the result only reports the
				// range used.
				nativeLib.startDownloadOfflineMaps(startZoom, endZoom);
				Intent data = new Intent();
				data.putExtra("result", "ok");
				data.putExtra("startZoom", startZoom);
				data.putExtra("endZoom", endZoom);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		((Button) findViewById(R.id.downloadmapscancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/** Shows the space the chosen zoom levels need; true when they are valid and it is free. */
	boolean checkSpace() {
		int startZoom, endZoom;
		try {
			startZoom = Integer.parseInt(startZoomField.getText().toString());
			endZoom = Integer.parseInt(endZoomField.getText().toString());
		} catch (NumberFormatException e) {
			messageText.setText("Enter the first and last zoom levels");
			return false;
		}
		// Needs a start of 0 or more and an end no lower than the start. For example, 3 to 3 is
		// one level and passes, while 5 to 4 is rejected. No upper limit is checked here.
		if (startZoom < 0 || endZoom < startZoom) {
			messageText.setText("The last zoom level must not be below the first");
			return false;
		}
		int requiredMB = nativeLib.calcSpaceRequiredForOfflineMaps(startZoom, endZoom);
		// Usable bytes in the data folder, divided down to whole MB. For example, 1,572,864,000
		// bytes gives 1500 MB.
		long freeMB = new File(Globals.getMassDirNBS()).getUsableSpace() / (1024 * 1024);
		// Equal values pass: needing 1500 MB with 1500 MB free is accepted.
		if (requiredMB > freeMB) {
			messageText.setText("Needs " + requiredMB + " MB, only " + freeMB + " MB free");
			return false;
		}
		messageText.setText("Needs " + requiredMB + " MB");
		return true;
	}
}
