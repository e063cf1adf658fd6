/*
 * Edits the remote send intervals and each remote service's on/off state, both held by the native
 * engine. onCreate reads the frequency type, three intervals and two minimums into fields and
 * builds unsaved items from them. onPreferenceChange checks each interval edit and copies an
 * accepted value into its field. savePrefs writes the fields and each service box back, then asks
 * the engine to save the services.
 */
package com.galnevel.PathAwayPro;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

/**
 * Remote tracking settings (iRemoteSettingsDialog, request 25): how often the location is sent
 * (time, distance and retry intervals, none below the engine's minimum) and which remote
 * services are on. Like SettingsTracking, the items are read from the engine when the screen is
 * built and written back in savePrefs().
 */
public class RemoteSettings extends PWPreferenceActivity implements Preference.OnPreferenceChangeListener {

	NativeLib nativeLib;

	/**
	 * Read in onCreate and written back unchanged in savePrefs; no item on this screen edits it.
	 */
	int gSendFrequencyType = 0;
	double gTimeInterval = 0, gDistInterval = 0, gRetryInterval = 0;
	double gTimeIntervalMin = 0, gDistIntervalMin = 0;
	/**
	 * The service boxes are keyed remoteService0 upward to this count, and savePrefs walks the
	 * same range to find them.
	 */
	int gServicesCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nativeLib = Globals.getNativeLib();
		nativeLib.setActiveActivity(this);
		setTitle("Remote Tracking");

		gSendFrequencyType = nativeLib.getRemoteSendFrequencyType();
		gTimeInterval = nativeLib.getRemoteSendFrequencyTimeInterval();
		gDistInterval = nativeLib.getRemoteSendFrequencyDistInterval();
		gRetryInterval = nativeLib.getRemoteSendFrequencyRetryInterval();
		gTimeIntervalMin = nativeLib.getRemoteSendFrequencyTimeIntervalMinimum();
		gDistIntervalMin = nativeLib.getRemoteSendFrequencyDistIntervalMinimum();

		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		PreferenceCategory sendCategory = new PreferenceCategory(this);
		sendCategory.setTitle("Send Location");
		root.addPreference(sendCategory);
		sendCategory.addPreference(addIntervalItem("remoteTimeInterval", "Time interval", gTimeInterval));
		sendCategory.addPreference(addIntervalItem("remoteDistInterval", "Distance interval (" + nativeLib.getDistUnitsLabel() + ")", gDistInterval));
		sendCategory.addPreference(addIntervalItem("remoteRetryInterval", "Retry interval", gRetryInterval));

		PreferenceCategory servicesCategory = new PreferenceCategory(this);
		servicesCategory.setTitle("Services");
		root.addPreference(servicesCategory);
		gServicesCount = nativeLib.getRemoteServicesCount();
		for (int i = 0; i < gServicesCount; i++) {
			CheckBoxPreference service = new CheckBoxPreference(this);
			service.setKey("remoteService" + i);
			service.setPersistent(false);
			service.setTitle(nativeLib.getRemoteServiceInfoString(i, "name"));
			// Any state other than "1", null included, leaves the box unticked.
			service.setChecked("1".equals(nativeLib.getRemoteServiceInfoString(i, "state")));
			servicesCategory.addPreference(service);
		}
		setPreferenceScreen(root);
	}

	/**
	 * Text and summary use Double.toString, so an interval of 30 shows as "30.0".
	 */
	private EditTextPreference addIntervalItem(String key, String title, double value) {
		EditTextPreference item = new EditTextPreference(this);
		item.setKey(key);
		item.setPersistent(false);
		item.setTitle(title);
		item.setDialogTitle(title);
		item.setText(Double.toString(value));
		item.setSummary(Double.toString(value));
		item.setOnPreferenceChangeListener(this);
		return item;
	}

	/** Refuses a value that is not a number or is below the engine's minimum. */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		double value;
		try {
			value = Double.parseDouble(newValue.toString());
		} catch (NumberFormatException e) {
			// A non-number becomes -1, which is below the retry minimum of 0, so it is refused
			// like a too-small value.
			value = -1;
		}
		// Any other key, here the retry item, has a minimum of 0.
		double min = key.equals("remoteTimeInterval") ? gTimeIntervalMin : (key.equals("remoteDistInterval") ? gDistIntervalMin : 0);
		// For example, with a time minimum of 5, entering 3 shows the toast and returns false, so
		// the item and gTimeInterval keep their old values.
		if (value < min) {
			Toast.makeText(getBaseContext(), "The lowest value is " + min, Toast.LENGTH_SHORT).show();
			return false;
		}
		// The service boxes have no listener, so this last branch only ever sees the retry item.
		if (key.equals("remoteTimeInterval"))
			gTimeInterval = value;
		else if (key.equals("remoteDistInterval"))
			gDistInterval = value;
		else
			gRetryInterval = value;
		preference.setSummary(Double.toString(value));
		return true;
	}

	@Override
	public void savePrefs() {
		nativeLib.setRemoteSendFrequency(gSendFrequencyType, gTimeInterval, gDistInterval, gRetryInterval);
		for (int i = 0; i < gServicesCount; i++) {
			// Same key as built in onCreate; i is also the engine's service index.
			CheckBoxPreference service = (CheckBoxPreference) getPreferenceScreen().findPreference("remoteService" + i);
			nativeLib.setRemoteServiceStateByIndex(i, service.isChecked() ? 1 : 0);
		}
		nativeLib.saveRemoteServicesPrefs();
	}
}
