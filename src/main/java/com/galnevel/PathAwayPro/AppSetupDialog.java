/*
 * Lets the user choose where the app's data lives and returns that location to the caller. A
 * folder path is checked by creating the folder and testing that it can be written. A folder
 * picked through the system picker is instead kept by taking a persistable permission on its URI.
 * Both paths end in returnResult, which adds the "reload" and "migratedData" extras.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;

/**
 * Chooses the data folder (showAppSetupDialog, request 68): the app's private folder, the app's
 * folder in the shared storage (only where "canStoreInMainFolder"), or a folder the user picks
 * through the system's folder picker. Returns the choice as "folder", or as "uri" for a picked
 * folder, with "reload" as given and "migratedData" 0: the main activity switches the engine to it.
 */
public class AppSetupDialog extends Activity {

	/**
	 * Request code for the system folder picker, matched in onActivityResult.
	 */
	static final int REQUEST_PICKFOLDER = 1;

	Intent gIntent;
	TextView messageText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appsetup_dialog);
		setTitle("Data Storage");
		gIntent = getIntent();

		messageText = (TextView) findViewById(R.id.appsetupmessage);
		String folder = gIntent.getStringExtra("folder");
		Uri uri = gIntent.getParcelableExtra("uri");
		((TextView) findViewById(R.id.appsetupcurrent)).setText(uri != null ? uri.toString() : (folder != null ? folder : ""));
		findViewById(R.id.appsetupmain).setVisibility(gIntent.getBooleanExtra("canStoreInMainFolder", false) ? View.VISIBLE : View.GONE);
		((RadioButton) findViewById(R.id.appsetupprivate)).setChecked(true);

		((Button) findViewById(R.id.appsetupok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The private-folder button is checked at start, so any choice other than pick or
				// main falls to the private branch.
				int checkedID = ((RadioGroup) findViewById(R.id.appsetupchoice)).getCheckedRadioButtonId();
				if (checkedID == R.id.appsetuppick) {
					startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_PICKFOLDER);
				} else if (checkedID == R.id.appsetupmain) {
					// The shared-storage folder is the external storage root joined with
					// Globals.getStorageDir().
					returnFolder(new File(Environment.getExternalStorageDirectory(), Globals.getStorageDir()).getAbsolutePath());
				} else {
					// Uses the caller's "privatefolder" extra, falling back to the app's files
					// directory when it is absent.
					String privateFolder = gIntent.getStringExtra("privatefolder");
					returnFolder(privateFolder != null ? privateFolder : getFilesDir().getAbsolutePath());
				}
			}
		});
		((Button) findViewById(R.id.appsetupcancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * mkdirs returns false when the folder already exists, so its result is ignored. The checks
	 * that follow decide. A folder that is missing or not writable leaves the dialog open with a
	 * message.
	 */
	void returnFolder(String folderPath) {
		File folder = new File(folderPath);
		folder.mkdirs();
		if (!folder.isDirectory() || !folder.canWrite()) {
			messageText.setText("Cannot write to " + folderPath);
			return;
		}
		Intent data = new Intent();
		data.putExtra("folder", folderPath);
		returnResult(data);
	}

	void returnResult(Intent data) {
		// "reload" is echoed from the request, defaulting to false.
		data.putExtra("reload", gIntent.getBooleanExtra("reload", false));
		data.putExtra("migratedData", 0);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty pick returns nothing and leaves this dialog open, so the user can
		// choose again.
		if (requestCode != REQUEST_PICKFOLDER || resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		Uri uri = data.getData();
		// A persistable grant keeps access to the tree after the app restarts. If taking it
		// throws, the error is logged and the URI is still returned.
		try {
			getContentResolver().takePersistableUriPermission(uri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} catch (Exception e) {
			Globals.LogException(Config.TAG, "AppSetupDialog permission: ", e);
		}
		Intent result = new Intent();
		result.putExtra("uri", uri);
		returnResult(result);
	}
}
