package com.galnevel.PathAwayPro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

/**
 * Backup settings. Local backups: backup on exit (the main activity backs up before exit only
 * with bits 0 and 1 of the backup settings), manual backups only, how many to keep and how often.
 * Cloud backups: on/off (bit 0), ask first (bit 1), also over mobile data (bit 2), how many days
 * and megabytes. The engine gives no way to read the counts back, so the last ones set are kept
 * in the app's preferences. "Delete Backups" returns "result" = "deleteBackups" to Settings.
 */
public class BackupSettingsDialog extends SettingsBase {

	static int BACKUP_ONEXIT = 0x3;
	static int CLOUDBACKUP_ON = 0x1;
	static int CLOUDBACKUP_ASK = 0x2;
	static int CLOUDBACKUP_MOBILEDATA = 0x4;

	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Backup Settings");
	}

	@Override
	void addPrefs(PreferenceScreen root) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int settings = nativeLib.getBackupSettings();
		int cloud = nativeLib.getCloudBackupSettings();

		addCheckBox(root, "backuponexit", "Backup on Exit", (settings & BACKUP_ONEXIT) == BACKUP_ONEXIT);
		addCheckBox(root, "manualonly", "Manual Backups Only", nativeLib.getManualBackupsOnlySetting() != 0);
		addNumber(root, "backupCount", "Backups to Keep", prefs.getInt("backupCount", 10), "");
		addNumber(root, "backupFrequencyDays", "Backup Every", prefs.getInt("backupFrequencyDays", 1), "days");
		addCheckBox(root, "cloudbackup", "Backup to Cloud", (cloud & CLOUDBACKUP_ON) != 0);
		addCheckBox(root, "cloudask", "Ask Before Cloud Backup", (cloud & CLOUDBACKUP_ASK) != 0);
		addCheckBox(root, "cloudmobiledata", "Cloud Backup over Mobile Data", (cloud & CLOUDBACKUP_MOBILEDATA) != 0);
		addNumber(root, "cloudBackupDays", "Keep Cloud Backups for", prefs.getInt("cloudBackupDays", 30), "days");
		addNumber(root, "cloudBackupMB", "Cloud Backup Limit", prefs.getInt("cloudBackupMB", 100), "MB");

		Preference delete = new Preference(this);
		delete.setKey("deletebackups");
		delete.setPersistent(false);
		delete.setTitle("Delete Backups");
		delete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference p) {
				Intent rtnIntent = new Intent();
				rtnIntent.putExtra("result", "deleteBackups");
				setResult(RESULT_OK, rtnIntent);
				finish();
				return true;
			}
		});
		root.addPreference(delete);
	}

	@Override
	public void savePrefs() {
		int settings = nativeLib.getBackupSettings() & ~BACKUP_ONEXIT;
		if (isChecked("backuponexit")) settings |= BACKUP_ONEXIT;
		int cloud = nativeLib.getCloudBackupSettings() & ~(CLOUDBACKUP_ON | CLOUDBACKUP_ASK | CLOUDBACKUP_MOBILEDATA);
		if (isChecked("cloudbackup")) cloud |= CLOUDBACKUP_ON;
		if (isChecked("cloudask")) cloud |= CLOUDBACKUP_ASK;
		if (isChecked("cloudmobiledata")) cloud |= CLOUDBACKUP_MOBILEDATA;

		SharedPreferences.Editor editor = prefs.edit();
		for (String key : new String[] { "backupCount", "backupFrequencyDays", "cloudBackupDays", "cloudBackupMB" }) {
			editor.putInt(key, (int) number(key));
		}
		editor.commit();

		nativeLib.setBackupSettings(settings, (int) number("backupCount"), (int) number("backupFrequencyDays"));
		nativeLib.setManualBackupsOnlySetting(isChecked("manualonly") ? 1 : 0);
		nativeLib.setCloudBackupSettings(cloud, (int) number("cloudBackupDays"), (int) number("cloudBackupMB"));
	}
}
