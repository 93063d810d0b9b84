/*
 * Builds the preferences screen from XML and wires it to the shared default preferences. Choosing
 * a server splits the list value "pt|gui" into the pt_host and gui_host keys that Main reads at
 * start. The app then asks to shut down without a cancel option, so the new hosts take effect on
 * the next launch. The screen also shows the app version and the stored connector serial number.
 */
package com.ixtetra.ClientDeployment;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

public class PrefFragment extends PreferenceFragment {

	public final static String TAG = "PrefFragment";

	private SharedPreferences m_prefs;
	private SharedPreferences.Editor m_shared_preferences_editor;


	/**
	 * Indexes into the split list value.
	 */
	private final int PT_HOST = 0;
	private final int GUI_HOST = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);
		m_prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		m_shared_preferences_editor = m_prefs.edit();

		boolean developper_option = m_prefs.getBoolean("developper_option", false);

		Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {


				// value holds "pt_host|gui_host"
				String[] choice = newValue.toString().split("\\|");

				m_shared_preferences_editor.putString("pt_host",  choice[PT_HOST] );
				m_shared_preferences_editor.putString("gui_host", choice[GUI_HOST] );

				Log.v(TAG, "pt_host changed [" + choice[PT_HOST] + "]");
				Log.v(TAG, "gui_host changed [" + choice[GUI_HOST] + "]");

				m_shared_preferences_editor.commit();

				Log.v(TAG, preference.toString());
				Log.v(TAG, newValue.toString());

				// The process is ended from the dialog, so the hosts are read again by Main on the
				// next launch.
				shutdownOk();

				// Returning true lets the ListPreference keep the new value.
				return true;
			}
		};


		ListPreference preference_lp_server_choice=(ListPreference)getPreferenceManager().findPreference("lp_server_choice");
		preference_lp_server_choice.setOnPreferenceChangeListener(preferenceChangeListener);
		CharSequence entry = preference_lp_server_choice.getEntry();
		// getEntry is null when the stored value matches no entry, e.g. on first use; the first
		// entry is then selected with the summary "Acceptance".
		if (entry == null)
		{
			Log.v(TAG, "lp_server_choice getEntry is null");
			//Start and set the value
			preference_lp_server_choice.setValueIndex(0);
			preference_lp_server_choice.setSummary("Acceptance");
		}

		// get app version
		String version = "";
		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			version = pInfo.versionName + " (" + pInfo.versionCode + ")";
		} catch (Exception e) {
			// version stays empty
		}

		// If the package lookup failed the summary is empty.
		findPreference("version").setSummary(version);
		findPreference("version").setEnabled(true);


		String serial_number =  m_prefs.getString("pref_serialnumber", "unknown");
		findPreference("connector_number").setSummary(serial_number);
		findPreference("connector_number").setEnabled(true);
		findPreference("connector_number").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object o) {

				// Returning false below rejects the edit, so pref_serialnumber is never changed
				// here; the summary is only refreshed from the stored value.
				String serial_number =  m_prefs.getString("pref_serialnumber", "unknown");
				findPreference("connector_number").setSummary(serial_number);
				return false;
			}
		});
    }

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
	    // Returning false leaves the click to the default handling.
	    return false;
	}

	/**
	 * Assumes the hosting activity is Main.
	 */
	private void shutdownOk()
	{
		((Main)getActivity()).shutdownOk();
	}

}
