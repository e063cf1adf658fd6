package com.galnevel.PathAwayPro;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.widget.Toast;

import java.util.HashMap;

/**
 * Base of the settings sub-screens. Like SettingsTracking, every item is non-persistent and built
 * in code from the values read from nativeLib; each item keeps its own value while the screen is
 * open, and savePrefs() of the screen writes them back when it closes. List values are the entry
 * indices ("0", "1", ...), and a number field refuses text that does not parse.
 */
public class SettingsBase extends PWPreferenceActivity implements Preference.OnPreferenceChangeListener {

	NativeLib nativeLib;

	// units label of each number field, by key
	private HashMap<String, String> numberUnits = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		nativeLib = Globals.getNativeLib();
		nativeLib.setActiveActivity(this);

		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		addPrefs(root);
		setPreferenceScreen(root);
	}

	/** Adds the screen's items to root. */
	void addPrefs(PreferenceScreen root) {
	}

	/**
	 * The engine's index is kept as the value even when it lies outside the entries, so an
	 * unchanged list saves back what it read.
	 */
	ListPreference addList(PreferenceGroup group, String key, String title, String[] entries, int index) {
		ListPreference list = new ListPreference(this);
		String[] values = new String[entries.length];
		for (int i = 0; i < entries.length; i++) {
			values[i] = Integer.toString(i);
		}
		list.setEntries(entries);
		list.setEntryValues(values);
		list.setKey(key);
		list.setPersistent(false);
		list.setTitle(title);
		list.setDialogTitle(title);
		list.setValue(Integer.toString(index));
		list.setSummary(index >= 0 && index < entries.length ? entries[index] : "");
		list.setOnPreferenceChangeListener(this);
		group.addPreference(list);
		return list;
	}

	CheckBoxPreference addCheckBox(PreferenceGroup group, String key, String title, boolean checked) {
		CheckBoxPreference checkBox = new CheckBoxPreference(this);
		checkBox.setKey(key);
		checkBox.setPersistent(false);
		checkBox.setTitle(title);
		checkBox.setChecked(checked);
		checkBox.setOnPreferenceChangeListener(this);
		group.addPreference(checkBox);
		return checkBox;
	}

	EditTextPreference addText(PreferenceGroup group, String key, String title, String text) {
		EditTextPreference edit = new EditTextPreference(this);
		edit.setKey(key);
		edit.setPersistent(false);
		edit.setTitle(title);
		edit.setDialogTitle(title);
		edit.setText(text == null ? "" : text);
		edit.setSummary(edit.getText());
		edit.setOnPreferenceChangeListener(this);
		group.addPreference(edit);
		return edit;
	}

	EditTextPreference addNumber(PreferenceGroup group, String key, String title, float value, String units) {
		numberUnits.put(key, units == null ? "" : units);
		EditTextPreference edit = addText(group, key, title, formatNumber(value));
		edit.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		edit.setSummary(edit.getText() + " " + numberUnits.get(key));
		return edit;
	}

	// 10.0 is shown as "10", 2.5 as "2.5"
	static String formatNumber(float value) {
		return value == (int) value ? Integer.toString((int) value) : Float.toString(value);
	}

	int listIndex(String key) {
		return Integer.parseInt(((ListPreference) findPreference(key)).getValue());
	}

	boolean isChecked(String key) {
		return ((CheckBoxPreference) findPreference(key)).isChecked();
	}

	String text(String key) {
		return ((EditTextPreference) findPreference(key)).getText();
	}

	float number(String key) {
		return Float.parseFloat(text(key));
	}

	/**
	 * Shows the new value in the summary. A number field refuses text that is not a number, and
	 * the item keeps its old value.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if (preference instanceof ListPreference) {
			ListPreference list = (ListPreference) preference;
			list.setSummary(list.getEntries()[list.findIndexOfValue(newValue.toString())]);
		}
		else if (numberUnits.containsKey(key)) {
			try {
				float value = Float.parseFloat(newValue.toString().trim());
				preference.setSummary(formatNumber(value) + " " + numberUnits.get(key));
			} catch (NumberFormatException e) {
				Toast.makeText(this, "\"" + newValue + "\" is not a number", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		else if (preference instanceof EditTextPreference) {
			preference.setSummary(newValue.toString());
		}
		return true;
	}
}
