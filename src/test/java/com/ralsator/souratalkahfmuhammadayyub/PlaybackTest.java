/*
 * Exercises the audio screen's controls against AudioService, with every shadow MediaPlayer source
 * lasting 3000 ms. It covers row taps, play, pause, stop, next and previous, dragging the seek
 * bar, shuffle and repeat from both the indicator buttons and the options menu, and errors for a
 * bad index or an empty playlist. Setup opens the screen and waits until three rows are shown and
 * the service holds a playlist, so tests can address rows and the service's playlist directly.
 * Time moves only through idle, which runs the main looper for a set span, and shuffle and repeat
 * choices are checked both in the service and in the screen's private preferences.
 */
package com.ralsator.souratalkahfmuhammadayyub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The audio screen's player controls, through AudioService on the shadow MediaPlayer (3 s tracks). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;
    private Audio222390 activity;
    private AudioService service;

    @Before
    public void openScreen() throws Exception {
        // Set before the screen opens, so every track prepared during a test reports 3000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        host = new AppHost();
        service = host.service(AudioService.class);
        activity = Robolectric.buildActivity(Audio222390.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        host.waitForRows(activity, 3);
        // A separate wait for the service's playlist, which later tests read and replace directly.
        host.waitFor(() -> service.getPlaylist() != null);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    /**
     * A row tap starts that track; the pump lets the service change state before the caller
     * asserts.
     */
    private void tapRow(int row) {
        AppHost.row(activity, row).performClick();
        host.pump();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tapPauseResumeAndStop() {
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Sourat Al-Kahf, part 2", text(R.id.track_title));
        // 2000 ms into a 3000 ms track, the text reads 0:02 and the bar's progress, in
        // milliseconds, is at least 2000.
        idle(2000);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 2000);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertTrue(shown(R.id.play));
        // The position holding still across 500 idle ms shows that pause stops the clock.
        int pausedAt = service.getCurrentPosition();
        idle(500);
        assertEquals(pausedAt, service.getCurrentPosition());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertTrue(shown(R.id.pause));
        // Play after pause resumes the same track, index 1, instead of restarting the list.
        assertEquals(1, service.playingIndex);
        idle(300);
        assertTrue(service.getCurrentPosition() > pausedAt);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertTrue(shown(R.id.play));
        // Stop resets the track title to "No track" and the time to 0:00.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void playThenNextAndPrevious() {
        // Play with no track chosen starts at the first one.
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Sourat Al-Kahf, part 1", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Sourat Al-Kahf, part 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Sourat Al-Kahf, part 1", text(R.id.track_title));
        // Previous from part 2 goes back to index 0, and playback keeps running.
        assertEquals(0, service.playingIndex);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The bar's maximum is the track length in milliseconds.
        assertEquals(3000, bar.getMax());
        // x lies two thirds along the bar's track area, between its paddings, so the seek lands
        // near 2/3 × 3000 = 2000 ms. The 1800 to 2200 window allows for rounding of the touch
        // position.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 2 / 3f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        host.pump();
        assertTrue(bar.getProgress() > 1800 && bar.getProgress() < 2200);
        // The service position and the time text both follow the released bar's value exactly.
        assertEquals(bar.getProgress(), service.getCurrentPosition());
        assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void shuffleTurnsOnAndOffFromTheButtonAndTheMenu() {
        tapRow(0);
        // The indicator toggles shuffle, shows a toast with the new state and stores it under
        // PLAYLIST_MODE.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        List<Integer> order = service.getPlaylist().shuffleOrder;
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The playing track, index 0, heads the shuffle order, so Next plays order.get(1).
        assertEquals(0, (int) order.get(0));
        click(R.id.next);
        assertEquals(order.get(1), (Integer) service.playingIndex);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off.", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // The menu items set the same mode and preference as the button.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void repeatCyclesAndTheEndOfATrackFollowsIt() {
        // Three indicator clicks step through ONE_TRACK, ALL_TRACKS and OFF, each with its own
        // toast and stored name.
        String[] toasts = {"Repeating the current track.", "Repeating all tracks.", "Repeat is off."};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs().getString("REPEAT_MODE", null));
            assertEquals(Playlist.RepeatMode.valueOf(modes[i]), service.getRepeatMode());
        }

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        // Under ONE_TRACK, 3100 ms on the last track passes its 3000 ms end and restarts it: the
        // index stays 2 and the position is under 1000 ms.
        tapRow(2);
        idle(3100);
        assertEquals(2, service.playingIndex);
        assertTrue(service.getCurrentPosition() < 1000);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        // ALL_TRACKS is set while track 2 plays, so the end of that last track wraps to part 1.
        idle(3100);
        assertEquals("Sourat Al-Kahf, part 1", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
        // With repeat off, the end of the last track stops playback and resets the title.
        tapRow(2);
        idle(3100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("No track", text(R.id.track_title));
    }

    /** Play order beyond a track's end: a manual skip under repeat one, previous at the first track, a shuffled round. */
    @Test
    public void playOrderFollowsRepeatShuffleAndTheListEnds() {
        Playlist list = service.getPlaylist();
        list.setCurrentIndex(2);
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // A manual Next under ONE_TRACK still moves on, wrapping from the last index, 2, to 0.
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, previous at index 0 returns false and leaves the index; under
        // ALL_TRACKS it wraps to the last index, 2.
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(1);
        // Track 1 counts as played before the loop. Each COMPLETED advance must reach a track not
        // yet played, until next returns false.
        list.shuffle();
        Set<Integer> played = new HashSet<>(Collections.singleton(1));
        while (list.next(Playlist.AdvanceReason.COMPLETED))
            assertTrue(played.add(list.getCurrentIndex()));
        assertEquals(3, played.size());
        // The round ends on the last entry of the shuffle order, after all three tracks have
        // played.
        assertEquals(list.shuffleOrder.get(2), (Integer) list.getCurrentIndex());
    }

    @Test
    public void unknownTrackOrEmptyPlaylistEndsInAnError() {
        tapRow(0);
        // Asks the service directly to play index 7, outside the three-track list.
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.TRACK_INDEX", 7));
        host.pump();
        // The error shows in the track title while the service keeps playing the track from row 0.
        assertEquals("Could not get the selected track.", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // An empty playlist with the same id replaces the current one, after which next and prev
        // both report that there is no playlist.
        service.setPlaylist(new Playlist(service.getPlaylist().id, null, Collections.<AudioItem>emptyList()));
        click(R.id.next);
        assertEquals("There is no playlist.", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("There is no playlist.", text(R.id.track_title));
    }

    private SharedPreferences prefs() {
        // The screen's private preferences file, where the shuffle and repeat choices are stored.
        return activity.getSharedPreferences("com.ralsator.souratalkahfmuhammadayyub.AudioActivity", Context.MODE_PRIVATE);
    }
}
