/*
 * Builds the preference screen from XML and keeps each list preference's summary showing its
 * selected entry. The change listener is registered only between onResume and onPause. While
 * paused, changes are picked up on the next resume.
 */
package com.ralsator.souratalkahfmuhammadayyub;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The play-mode list uses the key DEFAULT_PLAY_MODE, the same key
     * PodcastPreferences.getDefaultPlayMode reads.
     */
    private ListPreference playModePreference;

    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, so no updates reach a
        // fragment that is not visible.
        super.onPause();
        SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null)
            preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Changes made while paused reach no listener, so playModePreference is updated on every
        // resume. onCreatePreferences() must have run first, because it assigns playModePreference.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null)
            preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any changed ListPreference gets its summary refreshed, not only the play mode. Other
        // preference types are left as they are.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }
}
