/*
 * Checks under Robolectric that the audio list screen, the preferences screen and the scrim
 * container behave as a user sees them. The list and scrim tests build an AppHost first, so the
 * cache and player services exist and their binders answer the screen's bindService before the
 * activity is set up. The preferences test needs no service, so it builds no host. Each test
 * builds its own activity.
 */
package com.ralsator.souratalkahfmuhammadayyub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/** The screens open from their starts: the audio list, the preferences, the scrim containers. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void audioScreenListsItsTracksAndShowsTheControls() throws Exception {
        // The host must exist before setup, because the screen binds its services while it starts.
        AppHost host = new AppHost();
        Audio222390 activity = Robolectric.buildActivity(Audio222390.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The rows appear only after the playlist is loaded, so the host pumps the looper and the
        // started intents until the adapter reports three.
        host.waitForRows(activity, 3);
        for (int i = 0; i < 3; i++) {
            // row lays the list out first; without a layout the RecyclerView has no child views to
            // read.
            TextView title = (TextView) AppHost.row(activity, i).findViewById(R.id.item_title);
            assertEquals("Sourat Al-Kahf, part " + (i + 1), title.getText().toString());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(activity.findViewById(R.id.seekbar).isShown());
    }

    @Test
    public void preferencesStoreTheDefaultPlayModeAndUpCloses() {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing stored the mode is STREAM; setting the ListPreference value writes the
        // preference that getDefaultPlayMode reads.
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
        mode.setValue("DOWNLOAD");
        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals(activity.getString(R.string.play_mode_download), mode.getSummary().toString());
        // A menu item with the home id stands in for a press on the action bar's up button.
        MenuItem up = new RoboMenuItem(android.R.id.home);
        activity.onOptionsItemSelected(up);
        assertTrue(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimContainerDrawsItsScrimOverTheInsets() {
        // The host is built only so that the screen finds its services bound; it is not used
        // afterwards.
        new AppHost();
        Audio222390 activity = Robolectric.buildActivity(Audio222390.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ScrimInsetsLinearLayout layout = (ScrimInsetsLinearLayout) activity.findViewById(R.id.recycler).getParent();
        // Exact specs of 100 by 200 fix the size, so pixel (50, 5) lies inside the top inset drawn
        // next.
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 200);
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        layout.draw(canvas);
        // The pixel is read before any inset is set, so a later change can only come from the
        // scrim.
        int before = bitmap.getPixel(50, 5);
        // A top inset of 24 covers rows 0 to 23, which include row 5.
        assertTrue(layout.fitSystemWindows(new Rect(0, 24, 0, 0)));
        layout.draw(canvas);
        assertTrue(before != bitmap.getPixel(50, 5));
    }
}
