package net.misator.app.clian.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import net.misator.app.clian.AingApplication;
import net.misator.app.clian.R;

/**
 * The settings screen (R.xml.preferences). Every change reloads the application's settings, so
 * the next screen opened uses them (theme, sizes, images, cache folder).
 */
public class PrefActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		findPreference("app.credit").setIntent(new Intent(this, CreditActivity.class));
		findPreference("app.donate").setIntent(new Intent(this, DonateActivity.class));
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		((AingApplication) getApplication()).loadSettings(true);
	}
}
