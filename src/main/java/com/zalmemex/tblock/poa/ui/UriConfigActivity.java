/*
 * Shows one URI item whose value lives in the default shared preferences under "uri1". That value
 * is copied into StreamConfig.localStreamUrl when the screen opens and again on every accepted
 * edit.
 */
package com.zalmemex.tblock.poa.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.zalmemex.tblock.android.util.Logger;

import jp.co.nesic.skytransceiver2.R;

public class UriConfigActivity extends PreferenceActivity {
	EditTextPreference uriPreference;
	
	@Override
	public void onBackPressed() {
		// Only logs; super is not called, so the Back key leaves this screen open.
		if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "onBackPressed : ");
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.bool.abc_config_closeDialogWhenTouchOutside);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// A saved "uri1" overrides the current StreamConfig value; with none saved, the field
		// keeps its value and the item shows it.
		StreamConfig.localStreamUrl = pref.getString("uri1", StreamConfig.localStreamUrl);
		
		this.uriPreference = (EditTextPreference) this.findPreference("uri1");
		uriPreference.setSummary(StreamConfig.localStreamUrl);
		uriPreference.setText(StreamConfig.localStreamUrl);
		this.uriPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				EditTextPreference etPref = (EditTextPreference)preference;
				
				// Reads the edit box text rather than newValue, and accepts an empty string.
				// Returning true lets the framework store it under "uri1".
				StreamConfig.localStreamUrl = etPref.getEditText().getText().toString();
				etPref.setSummary(StreamConfig.localStreamUrl);
				if (Logger.isDebugEnabled()) Logger.debug("Config", "dataSourceURI1 = " + StreamConfig.localStreamUrl);
				return true;
			}
		});
	}
	@Override
	public void onStart(){
		super.onStart();
		
		
	}
}
