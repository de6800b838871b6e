/*
 * Activity that shows PodcastPreferencesFragment under a toolbar with up navigation. Its static
 * getDefaultPlayMode reads the play mode saved by that fragment's list preference.
 */
package com.ralsator.souratalkahfmuhammadayyub;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Returns STREAM when nothing is stored. A stored value must match a PlaybackMode name, or
     * valueOf throws.
     */
    public static PlaybackMode getDefaultPlayMode(Context context) {
        PlaybackMode playback_mode = PlaybackMode.STREAM;
        SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null)
            playback_mode = PlaybackMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name()));

        return playback_mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // The layout may lack a toolbar. In that case the action bar is whatever the theme
        // provides, if any.
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the screen instead of starting a parent activity. The super result
        // is still returned.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        // AdLoader is notified each time this screen stops.
        AdLoader.onStop(this);
    }

}
