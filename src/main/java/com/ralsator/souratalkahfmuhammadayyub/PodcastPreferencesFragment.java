package com.ralsator.souratalkahfmuhammadayyub;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Listens for changes only between onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences preferences = android.support.v7.preference.d.a(getActivity());
        if (preferences != null)
            preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Changes made while paused reach no listener, so playModePreference is updated on every
        // resume. a() must have run first, because it assigns playModePreference.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences preferences = android.support.v7.preference.d.a(getActivity());
        if (preferences != null)
            preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void a() {
        // Must be called after super.onCreate, and earlier calls throw.
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = this.a.a(d_3, b());
        android.support.v7.preference.d a = this.a;
        boolean screenChanged;
        if (preferenceScreen != a.c) {
            if (a.c != null) {
                a.c.l();
            }
            a.c = preferenceScreen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged && preferenceScreen != null) {
            this.b = true;
            if (this.c && !this.e.hasMessages(1)) {
                this.e.obtainMessage(1).sendToTarget();
            }
        }
        // The same key that PodcastPreferences.getDefaultPlayMode reads. The preference declared
        // under it must be a ListPreference, or this cast throws.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = a(key);
        // Only list preferences are updated, and other keys are ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }
    }
}
