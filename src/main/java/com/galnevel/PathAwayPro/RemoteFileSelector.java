package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Picks a file of the cloud storage by its path under START_PATH (this device's folder of the
 * data type). The chosen path is handed back in Globals.gSelectedFoldersList, as FileDialog does,
 * and in RESULT_PATH; an empty name keeps the screen open.
 */
public class RemoteFileSelector extends Activity {

	String gStartPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_file_selector);
		setTitle(R.string.downloadcloudstring);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			gStartPath = extras.getString("START_PATH", "");
			((EditText) findViewById(R.id.filename)).setText(extras.getString("START_FILE", ""));
		}
		((TextView) findViewById(R.id.l_folder)).setText(gStartPath + "/");

		Button ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = ((EditText) findViewById(R.id.filename)).getText().toString().trim();
				if (name.length() == 0) {
					Globals.customToast(RemoteFileSelector.this, getString(R.string.enterfilenamestring));
					return;
				}
				String path = name.startsWith("/") ? name : gStartPath + "/" + name;
				Globals.gSelectedFoldersList = new String[] { path };
				Intent result = new Intent();
				result.putExtra("RESULT_PATH", path);
				setResult(RESULT_OK, result);
				Util.closeKeyboard(RemoteFileSelector.this);
				finish();
			}
		});

		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Util.closeKeyboard(RemoteFileSelector.this);
				finish();
			}
		});
	}
}
