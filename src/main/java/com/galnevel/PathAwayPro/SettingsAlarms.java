package com.galnevel.PathAwayPro;

import android.os.Bundle;
import android.preference.PreferenceScreen;

import java.util.Arrays;

/**
 * The engine's alarms check list (handled as the map display list is), and for each item that
 * is an alarm the sound it plays, chosen from the app's waves (Icons.gWaveList).
 */
public class SettingsAlarms extends SettingsMapDisplay {

	int[] alarmIDs = new int[0];
	String[] soundTitles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Alarms");
	}

	@Override int initItems() { return nativeLib.initPrefsAlarmsDisplay(); }
	@Override int getItemStringID(int index) { return nativeLib.getPrefsAlarmsDisplayStringID(index); }
	@Override int getItemFlags(int index) { return nativeLib.getPrefsAlarmsDisplayFlag(index); }
	@Override int getItemState(int index) { return nativeLib.getPrefsAlarmsDisplayState(index); }
	@Override void setItemFlags(int index, int flags) { nativeLib.setPrefsAlarmsDisplayFlag(index, flags); }
	@Override void setItemState(int index, int state) { nativeLib.setPrefsAlarmsDisplayState(index, state); }
	@Override void saveItems() { nativeLib.setPrefsAlarmsDisplay(); }

	@Override
	void addPrefs(PreferenceScreen root) {
		soundTitles = new String[Icons.gWaveList.length];
		for (int i = 0; i < soundTitles.length; i++) {
			soundTitles[i] = getString(Icons.gWaveTitleList[i]);
		}
		super.addPrefs(root);
	}

	@Override
	void addItemOptions(PreferenceScreen root, int index) {
		if (alarmIDs.length != itemFlags.length) alarmIDs = new int[itemFlags.length];
		alarmIDs[index] = nativeLib.getPrefsAlarmID(index);
		if (alarmIDs[index] == 0)
			return;
		String name = nativeLib.getPrefsAlarmIDStr(index);
		String fileName = nativeLib.getPrefsAlarmFileName(alarmIDs[index]);
		addList(root, "sound_" + index, "Sound" + (name == null ? "" : ": " + name), soundTitles,
				Arrays.asList(Icons.gWaveList).indexOf(fileName));
	}

	@Override
	public void savePrefs() {
		super.savePrefs();
		for (int i = 0; i < alarmIDs.length; i++) {
			if (alarmIDs[i] == 0)
				continue;
			int index = listIndex("sound_" + i);
			// a sound that is not one of the waves (a sound file) stays as it is
			if (index >= 0 && index < Icons.gWaveList.length) {
				nativeLib.setPrefsAlarmSound(alarmIDs[i], Icons.gWaveList[index], getString(Icons.gWaveTitleList[index]));
			}
		}
	}
}
