package vn.co.meldatro.ui;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Preference screen built from the XML a subclass names. beforeBuildPrefs and afterBuildPrefs run
 * around the build; updateDescriptions runs after it and again on each change of a preference
 * while the screen is resumed.
 */
public abstract class GenericPrefs extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		beforeBuildPrefs();
		addPreferencesFromResource(getXmlPreferences());
		afterBuildPrefs();
		updateDescriptions();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updateDescriptions();
	}

	protected void beforeBuildPrefs() {
	}

	protected void afterBuildPrefs() {
	}

	/**
	 * The XML resource of the preferences, e.g. R.xml.prefs_settings.
	 */
	protected abstract int getXmlPreferences();

	/**
	 * Refreshes the summaries shown under the preferences from their current values.
	 */
	protected abstract void updateDescriptions();
}
