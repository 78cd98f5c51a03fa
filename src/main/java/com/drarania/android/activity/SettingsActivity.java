package com.drarania.android.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.drarania.android.R;

/**
 * The settings screen: the switches for auto-connect, force TCP and the notification icon, kept
 * in the default shared preferences under the keys DataManager reads.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_preferences);
	}
}
