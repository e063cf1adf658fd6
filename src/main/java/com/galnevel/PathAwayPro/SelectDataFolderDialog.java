package com.galnevel.PathAwayPro;

import android.os.Bundle;

/**
 * Chooses another data folder from the settings (selectDataFolderDialog, request 71): the app
 * setup's folder choice under its own title.
 */
public class SelectDataFolderDialog extends AppSetupDialog {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Select Data Folder");
	}
}
