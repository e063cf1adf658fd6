/*
 * Builds the web map settings screen from values read out of nativeLib and writes the edited ones
 * back in savePrefs. addPrefs keeps the current source and type in fields so savePrefs can pass
 * them back unchanged along with the two check boxes and the scale. The cache folder row is not
 * saved here; it is read again from nativeLib when WebMapsCacheDialog returns.
 */
package com.galnevel.PathAwayPro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.Html;

/**
 * Web maps: the selected map (its name and the engine's information about it), downloading new
 * tiles, showing cached maps, the scale adjustment, and the cache folder, set in
 * WebMapsCacheDialog.
 */
public class WebMapsSettingsPro extends SettingsBase {

	/**
	 * Request code for WebMapsCacheDialog, matched in onActivityResult.
	 */
	private static final int CACHE_DIALOG = 1;

	int webMapSource;
	int webMapType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Web Maps");
	}

	@Override
	void addPrefs(PreferenceScreen root) {
		webMapSource = nativeLib.getWebMapSource();
		webMapType = nativeLib.getWebMapType();

		Preference map = new Preference(this);
		map.setKey("webmap");
		map.setPersistent(false);
		map.setTitle(nativeLib.getWebMapMapName());
		String info = nativeLib.getWebMapMapInfoHTML(webMapSource, webMapType);
		// The engine's info is HTML rendered into the summary; when there is none the summary is
		// left unset.
		if (info != null) map.setSummary(Html.fromHtml(info));
		root.addPreference(map);

		addCheckBox(root, "download", "Download New Map Tiles", nativeLib.getWebMapDownloadState() != 0);
		addCheckBox(root, "showcached", "Show Cached Maps", nativeLib.getWebMapShowCachedMapsState() != 0);
		addNumber(root, "adjustscale", "Adjust Scale", nativeLib.getWebMapAdjustScale(), "");

		Preference cache = new Preference(this);
		cache.setKey("cachefolder");
		cache.setPersistent(false);
		cache.setTitle("Cache Folder");
		cache.setSummary(nativeLib.getWebMapsFolder(-1));
		cache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference p) {
				startActivityForResult(new Intent(WebMapsSettingsPro.this, Globals.getClass("WebMapsCacheDialog")), CACHE_DIALOG);
				return true;
			}
		});
		root.addPreference(cache);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CACHE_DIALOG) {
			// Refreshed on any result code, cancel included, because the folder is read from
			// nativeLib rather than from the returned Intent.
			findPreference("cachefolder").setSummary(nativeLib.getWebMapsFolder(-1));
		}
	}

	@Override
	public void savePrefs() {
		// the map stays as it is; the four values are those of the four getters
		nativeLib.setWebMapSource(webMapSource, webMapType, isChecked("download") ? 1 : 0, isChecked("showcached") ? 1 : 0);
		// The number is cast to int, so a fractional value is truncated toward zero.
		nativeLib.setWebMapAdjustScale((int) number("adjustscale"));
		nativeLib.freeWebMapSettingsData();
	}
}
