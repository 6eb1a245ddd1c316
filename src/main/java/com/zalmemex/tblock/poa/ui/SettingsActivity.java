/*
 * Shows a settings screen for a stream URL and two auth keys, keeping each accepted value both in
 * a static StreamConfig field and in the private "config" preferences file. On SDK 11 and later,
 * onCreate hosts ConfigFragment, which builds the same screen; on older devices the activity
 * builds it itself with the deprecated activity preference calls. Each edit is read from the
 * dialog's text box and rejected when empty; otherwise it is written to StreamConfig, saved
 * through putPrefString and shown as the item's summary. The static getters let other code read
 * the saved values, and Back returns to PlayerUI.
 */
package com.zalmemex.tblock.poa.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.zalmemex.tblock.android.util.Logger;

import jp.co.nesic.skytransceiver2.R;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * Used only on the pre-11 path; ConfigFragment keeps its own copies.
	 */
	EditTextPreference uriPreference;
	EditTextPreference authKey1Preference;
	EditTextPreference authKey2Preference;

	/**
	 * Reads from the same "config" file the put methods write, so callers need no SettingsActivity
	 * instance; defValue is returned when the key was never saved.
	 */
	public static int getPrefInt(Context context, String key, int defValue){
		return context.getSharedPreferences("config", MODE_PRIVATE).getInt(key, defValue);
	}

	public static String getPrefString(Context context, String key, String defValue){
		return context.getSharedPreferences("config", MODE_PRIVATE).getString(key, defValue);
	}

	/**
	 * commit writes synchronously before returning, so a later getPrefInt sees the value.
	 */
	public void putPrefInt(String key, int value){
		SharedPreferences pref = this.getSharedPreferences("config", MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putInt(key, value);
		ed.commit();
	}
	public void putPrefString(String key, String value){
		SharedPreferences pref = this.getSharedPreferences("config", MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putString(key, value);
		ed.commit();
	}
	@Override
	public void onBackPressed() {
		if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "onBackPressed : ");
		// With CLEAR_TOP and SINGLE_TOP, a PlayerUI already in the task has the activities above
		// it finished and receives this intent in its existing instance instead of being
		// recreated.
		Intent i = new Intent(this, PlayerUI.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		this.startActivity(i);
		this.finish();
	}
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// PreferenceFragment exists from API 11, so older devices take the else branch; the
		// fragment replaces the whole content view.
		if(Build.VERSION.SDK_INT >= 11){
			getFragmentManager().beginTransaction().replace(android.R.id.content, new ConfigFragment()).commit();
		} else {

			this.addPreferencesFromResource(R.bool.abc_config_actionMenuItemAllCaps);

			// The "uri" item is saved under the different key dataSourceURI1 in the config file.
			this.uriPreference = (EditTextPreference) this.findPreference("uri");

			this.uriPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					EditTextPreference etPref = (EditTextPreference)preference;

					// Reads the dialog's text box rather than newValue. An empty entry shows a
					// toast and returns false, so the stored value, summary and StreamConfig field
					// stay as they were.
					String url = etPref.getEditText().getText().toString();
					if(url != null &&  url.length() > 0) {
						StreamConfig.localStreamUrl = url;
						putPrefString("dataSourceURI1", StreamConfig.localStreamUrl);

						etPref.setSummary(StreamConfig.localStreamUrl);
						if (Logger.isDebugEnabled()) Logger.debug("PoaUiConfig", "dataSourceURI1 = " + StreamConfig.localStreamUrl);
						return true;
					} else {
						Toast.makeText(SettingsActivity.this, "You should set announceUri" , Toast.LENGTH_SHORT).show();
						return false;
					}
				}
			});
			this.authKey1Preference = (EditTextPreference) this.findPreference("authKey1");
			this.authKey2Preference = (EditTextPreference) this.findPreference("authKey2");
			
			// Summaries, edit boxes and defaults are seeded from the current StreamConfig values,
			// so the screen opens showing what the app holds now.
			this.uriPreference.setSummary(StreamConfig.localStreamUrl);
			this.authKey1Preference.setSummary(StreamConfig.authUser);
			this.authKey2Preference.setSummary(StreamConfig.authPassword);
			
			this.authKey1Preference.getEditText().setText(StreamConfig.authUser);
			this.authKey2Preference.getEditText().setText(StreamConfig.authPassword);
			
			this.authKey1Preference.setDefaultValue(StreamConfig.authUser);
			this.authKey2Preference.setDefaultValue(StreamConfig.authPassword);

			this.authKey1Preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					EditTextPreference etPref = (EditTextPreference)preference;

					String value = etPref.getEditText().getText().toString();
					// An empty entry returns false with no message, unlike the URI item, and
					// leaves the stored key unchanged.
					if(value != null &&  value.length() > 0) {
						StreamConfig.authUser = value;
						putPrefString("authKey1", StreamConfig.authUser);

						etPref.setSummary(StreamConfig.authUser);
						return true;
					}
					return false;
				}
			});
			this.authKey2Preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					EditTextPreference etPref = (EditTextPreference)preference;

					String value = etPref.getEditText().getText().toString();
					if(value != null &&  value.length() > 0) {
						StreamConfig.authPassword = value;
						putPrefString("authKey2", StreamConfig.authPassword);

						etPref.setSummary(StreamConfig.authPassword);
						return true;
					}
					return false;
				}
			});
		}
	}
	@Override
	public void onStart(){
		super.onStart();
		
		
	}
	
	/**
	 * Static, as the framework requires of a fragment it adds (it may recreate it): it keeps its
	 * own preference fields and writes through its activity's putPrefString.
	 */
	public static class ConfigFragment extends PreferenceFragment{
		/**
		 * Filled in onCreate; each listener below updates StreamConfig and saves through
		 * putPrefString the same way as the activity's pre-11 branch.
		 */
		EditTextPreference uriPreference;
		EditTextPreference authKey1Preference;
		EditTextPreference authKey2Preference;

		/**
		 * Casts getActivity(), so the fragment must be attached to a SettingsActivity when a
		 * change is saved; any other host throws ClassCastException.
		 */
		void putPrefString(String key, String value){
			((SettingsActivity) getActivity()).putPrefString(key, value);
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			// Loads the same preference resource as the activity branch. The keys uri, authKey1
			// and authKey2 must exist in it, or the calls below throw NullPointerException.
			this.addPreferencesFromResource(R.bool.abc_config_actionMenuItemAllCaps);

			uriPreference = (EditTextPreference) this.findPreference("uri");

			authKey1Preference = (EditTextPreference) this.findPreference("authKey1");
			authKey2Preference = (EditTextPreference) this.findPreference("authKey2");
			
			authKey1Preference.setSummary(StreamConfig.authUser);
			authKey2Preference.setSummary(StreamConfig.authPassword);
			
		
			authKey1Preference.getEditText().setText(StreamConfig.authUser);
			authKey2Preference.getEditText().setText(StreamConfig.authPassword);
			
			authKey1Preference.setDefaultValue(StreamConfig.authUser);
			authKey2Preference.setDefaultValue(StreamConfig.authPassword);

			authKey1Preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					EditTextPreference etPref = (EditTextPreference)preference;
					
					String value = etPref.getEditText().getText().toString();
					if(value != null &&  value.length() > 0) {
						StreamConfig.authUser = value;
						putPrefString("authKey1", StreamConfig.authUser);
						
						etPref.setSummary(StreamConfig.authUser);
						return true;
					}
					return false;
				}
			});
			authKey2Preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					EditTextPreference etPref = (EditTextPreference)preference;
					
					String value = etPref.getEditText().getText().toString();
					if(value != null &&  value.length() > 0) {
						StreamConfig.authPassword = value;
						putPrefString("authKey2", StreamConfig.authPassword);
						
						etPref.setSummary(StreamConfig.authPassword);
						return true;
					}
					return false;
				}
			});

			uriPreference.setSummary(StreamConfig.localStreamUrl);

			// Besides the summary, the URI edit box and default value are seeded here too.
			uriPreference.getEditText().setText(StreamConfig.localStreamUrl);
			uriPreference.setDefaultValue(StreamConfig.localStreamUrl);
			uriPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					EditTextPreference etPref = (EditTextPreference)preference;

					// Uses the same check as the auth items, but an empty URL also shows a toast
					// before returning false.
					String url = etPref.getEditText().getText().toString();
					if(url != null &&  url.length() > 0) {
						StreamConfig.localStreamUrl = url;
						putPrefString("dataSourceURI1", StreamConfig.localStreamUrl);
						
						etPref.setSummary(StreamConfig.localStreamUrl);
						if (Logger.isDebugEnabled()) Logger.debug("PoaUiConfig", "dataSourceURI1 = " + StreamConfig.localStreamUrl);
						return true;
					} else {
						// The toast uses the fragment's activity as its context.
						Toast.makeText(getActivity(), "You should set announceUri" , Toast.LENGTH_SHORT).show();
						return false;
					}
				}
			});
		}
	}
	
}
