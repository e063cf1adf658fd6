/*
 * Shows the app's edition and version name, read from the package manager, and closes when OK is
 * pressed.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the app's edition and version.
 */
public class AboutDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_dialog);
		setTitle("About");

		// The version stays empty if the package lookup fails, so the label then reads just
		// "Version ". The failure is only logged.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Globals.LogException("AboutDialog", "version: ", e);
		}
		// the edition set at startup, or the app's name before that
		((TextView) findViewById(R.id.edition)).setText(Globals.mEdition.length() > 0 ? Globals.mEdition : getString(R.string.app_name));
		((TextView) findViewById(R.id.version)).setText("Version " + version);

		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
