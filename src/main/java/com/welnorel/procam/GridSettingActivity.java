/*
 * Shows a preference screen built from R.xml.gridperference and makes its "wifi_grid" entry open
 * the platform Wi-Fi settings page. It also looks up the camera API and the "download_setting"
 * screen.
 */
package com.welnorel.procam;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.welnorel.procam.helpers.AppContext;
import com.welnorel.procam.impapi.AmbaApiInterface;

public class GridSettingActivity extends PreferenceActivity{

	PreferenceScreen download_setting;
	PreferenceScreen wifi_grid;
	AmbaApiInterface api;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.gridperference);
		api = AppContext.getApiVersion(this);
		PreferenceManager preferenceManager = getPreferenceManager();
		download_setting = (PreferenceScreen) preferenceManager.findPreference("download_setting");
		wifi_grid = (PreferenceScreen) preferenceManager.findPreference("wifi_grid");
		// The cast assumes the XML defines "wifi_grid" as a PreferenceScreen.
		wifi_grid.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			    startActivity(intent);
				// Returning false reports the click as not fully handled, so the framework's own
				// handling of the screen may still run after the settings page starts.
				return false;
			}
		});
		
	}

}
