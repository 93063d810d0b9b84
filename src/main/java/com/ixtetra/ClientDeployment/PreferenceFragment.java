/*
 * An androidx Fragment that hosts android.preference preferences the way the platform's own
 * PreferenceFragment does: a PreferenceManager on the activity's default preferences, the screen
 * bound to a ListView, and clicks passed to onPreferenceTreeClick before the preference's own
 * handling. PreferenceManager's constructor and inflation are hidden platform API, and it keeps
 * its screen only through package-private calls, so this fragment keeps the screen itself.
 */
package com.ixtetra.ClientDeployment;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

public class PreferenceFragment extends Fragment {

	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager m_preference_manager;
	private PreferenceScreen m_preference_screen;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_preference_manager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE) {
			@Override
			public Preference findPreference(CharSequence key)
			{
				return m_preference_screen.findPreference(key);
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ListView list = new ListView(getActivity());
		// opaque, since it lies over the web content
		list.setBackgroundColor(Color.WHITE);
		m_preference_screen.bind(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (!onPreferenceTreeClick(m_preference_screen, (Preference) parent.getItemAtPosition(position)))
					m_preference_screen.onItemClick(parent, view, position, id);
			}
		});
		return list;
	}

	public void addPreferencesFromResource(int preferencesResId)
	{
		m_preference_screen = m_preference_manager.inflateFromResource(getActivity(), preferencesResId, m_preference_screen);
	}

	public PreferenceManager getPreferenceManager()
	{
		return m_preference_manager;
	}

	public Preference findPreference(CharSequence key)
	{
		return m_preference_manager.findPreference(key);
	}

	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		return false;
	}
}
