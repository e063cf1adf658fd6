package com.galnevel.PathAwayPro;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

/**
 * The engine's map display check list. Each item has its flags (nesting level in the low nibble,
 * radio group bits, checked bit) and, for a multi-state item, its state. An item is enabled only
 * while the item it is nested under is checked, and checking a radio item unchecks the rest of
 * its group. The changes go back to the engine when the screen closes.
 */
public class SettingsMapDisplay extends SettingsBase {

	static int PWSLFLAG_LEVELMASK = 0x000f;
	static int PWSLFLAG_RADIOSTART = 0x0010;
	static int PWSLFLAG_RADIO = 0x0020;
	static int PWSLFLAG_RADIOSTOP = 0x0040;
	static int PWSLFLAG_RADIOMASK = PWSLFLAG_RADIO | PWSLFLAG_RADIOSTOP | PWSLFLAG_RADIOSTART;
	static int PWSLFLAG_CHECKED = 0x1000;
	static int PWSLFLAG_MULTISTATE = 0x2000;

	int[] itemFlags = new int[0];
	int[] itemStates = new int[0];	// each multi-state item's state as the engine gave it

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Map Display");
	}

	int initItems() { return nativeLib.initPrefsMapDisplay(); }
	int getItemStringID(int index) { return nativeLib.getPrefsMapDisplayStringID(index); }
	int getItemFlags(int index) { return nativeLib.getPrefsMapDisplayFlags(index); }
	int getItemState(int index) { return nativeLib.getPrefsMapDisplayState(index); }
	void setItemFlags(int index, int flags) { nativeLib.setPrefsMapDisplayFlag(index, flags); }
	void setItemState(int index, int state) { nativeLib.setPrefsMapDisplayState(index, state); }
	void saveItems() { nativeLib.setPrefsMapDisplay(); }

	/**
	 * The engine names its items by its own string ids, which have no app strings yet, so the id
	 * is shown.
	 */
	String itemTitle(int stringID) {
		return "#" + stringID;
	}

	@Override
	void addPrefs(PreferenceScreen root) {
		int count = initItems();
		itemFlags = new int[count];
		itemStates = new int[count];
		for (int i = 0; i < count; i++) {
			itemFlags[i] = getItemFlags(i);
			if ((itemFlags[i] & PWSLFLAG_MULTISTATE) != 0)
				itemStates[i] = getItemState(i);
			boolean checked = (itemFlags[i] & PWSLFLAG_MULTISTATE) != 0 ? itemStates[i] != 0 : (itemFlags[i] & PWSLFLAG_CHECKED) != 0;
			addCheckBox(root, "item_" + i, itemTitle(getItemStringID(i)), checked);
			addItemOptions(root, i);
		}
		enableNestedItems(root);
	}

	/** Adds the options that go right after item index. */
	void addItemOptions(PreferenceScreen root, int index) {
	}

	void enableNestedItems(PreferenceScreen root) {
		boolean[] levelOn = new boolean[PWSLFLAG_LEVELMASK + 1];
		for (int i = 0; i < itemFlags.length; i++) {
			CheckBoxPreference item = (CheckBoxPreference) root.findPreference("item_" + i);
			int level = itemFlags[i] & PWSLFLAG_LEVELMASK;
			boolean enabled = level == 0 || levelOn[level - 1];
			item.setEnabled(enabled);
			levelOn[level] = enabled && item.isChecked();
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (!preference.getKey().startsWith("item_"))
			return super.onPreferenceChange(preference, newValue);

		int index = Integer.parseInt(preference.getKey().substring(5));
		boolean checked = ((Boolean) newValue).booleanValue();
		if ((itemFlags[index] & PWSLFLAG_RADIOMASK) != 0) {
			// a radio item is only unchecked by checking another of its group
			if (!checked)
				return false;
			int start = index;
			while (start > 0 && (itemFlags[start] & PWSLFLAG_RADIOSTART) == 0) start--;
			for (int i = start; i < itemFlags.length; i++) {
				if (i != index) ((CheckBoxPreference) findPreference("item_" + i)).setChecked(false);
				if ((itemFlags[i] & PWSLFLAG_RADIOSTOP) != 0) break;
			}
		}
		((CheckBoxPreference) preference).setChecked(checked);
		enableNestedItems(getPreferenceScreen());
		return true;
	}

	@Override
	public void savePrefs() {
		for (int i = 0; i < itemFlags.length; i++) {
			boolean checked = isChecked("item_" + i);
			if ((itemFlags[i] & PWSLFLAG_MULTISTATE) != 0) {
				// the engine's state stays unless the user turned the item on or off
				setItemState(i, checked == (itemStates[i] != 0) ? itemStates[i] : (checked ? 1 : 0));
			} else {
				setItemFlags(i, checked ? (itemFlags[i] | PWSLFLAG_CHECKED) : (itemFlags[i] & ~PWSLFLAG_CHECKED));
			}
		}
		saveItems();
	}
}
