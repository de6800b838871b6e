/*
 * Drives the podcast list and episode screens under Robolectric against a local HTTP feed of three
 * episodes. It checks that taps, options items and context-menu items reach AudioService, and that
 * the screens mirror its state. setUp serves the feed, gives every shadow MediaPlayer source a
 * 3000 ms length, marks external storage mounted and takes the service instance from AppHost.
 * Tests open the list first, wait for its three rows, and build episode screens from the intent a
 * row tap records. Time moves only through advance and host.pump, so each assertion sees the state
 * reached after the main looper has run for a known span.
 */
package com.ralsator.souratalkahfmuhammadayyub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The episode screen and podcast playback, with the feed served on localhost:8765 and AudioService joined by AppHost. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {
    /**
     * Created in setUp and stopped in tearDown, so every test serves the feed on the same port
     * anew.
     */
    private HttpServer server;
    private AppHost host;
    /**
     * The service instance the assertions read; the screens reach it through intents, so checks on
     * it come after a pump.
     */
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        server = AppHost.serveFeed();
        // MediaInfo(3000, 0) gives every data source a 3000 ms length and no preparation delay.
        // That is why the total reads 0:03 and why advancing 3500 ms runs past the first episode's
        // end.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Every screen and service in the test sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for exchanges in progress, freeing the port
        // for the next test.
        server.stop(0);
    }

    /**
     * Launches the list as the launcher would and returns only once three rows exist, because row
     * lookups by index fail before the feed arrives.
     */
    private Podcast27448 openList() throws Exception {
        Podcast27448 list = Robolectric.buildActivity(Podcast27448.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        host.waitForRows(list, 3);
        return list;
    }

    /** Taps the row and starts the screen the tap asked for. */
    private Podcast27448_Episode openEpisode(Podcast27448 list, int index) {
        AppHost.row(list, index).performClick();
        // Robolectric records started activities instead of launching them, so the episode screen
        // is built here from the recorded intent, keeping its extras.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast27448_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast27448_Episode episode = Robolectric.buildActivity(Podcast27448_Episode.class, intent).setup().get();
        // Runs the work the new screen queued during setup before the caller reads its views.
        host.pump();
        return episode;
    }

    /** Selects the row's context-menu entry with that title. */
    private void selectRowItem(Podcast27448 list, int index, int titleRes) {
        // Builds the row's real context menu and finds the item by its localized title, so the
        // item ids the list assigns don't matter here.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        AppHost.row(list, index).createContextMenu(menu);
        MenuItem found = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(list.getString(titleRes)))
                found = menu.getItem(i);
        // Fails with "<title> offered" when the row does not offer that action in its present
        // state, for example Play versus Stop on a downloaded episode.
        assertTrue(list.getString(titleRes) + " offered", found != null);
        list.onContextItemSelected(found);
        host.pump();
    }

    /** Lets the player run for ms, delivering what the screens start meanwhile. */
    private void advance(long ms) {
        // Pumping before the clock moves lets requests already sent reach the service, so playback
        // runs during the idle. The pump after it delivers what the idle set off.
        host.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void tapOnTheListOpensTheEpisodeAtThatIndex() throws Exception {
        Podcast27448 list = openList();
        Podcast27448_Episode second = openEpisode(list, 1);
        assertEquals("Episode 2: Verses 11-20", text(second, R.id.title_text));
        assertEquals("The cave and its companions.", text(second, R.id.description_text));
        // 0:03 comes from the 3000 ms MediaInfo; "2 of 3" is index 1 shown one-based against three
        // episodes.
        assertEquals("0:03", text(second, R.id.time_total));
        assertEquals("2 of 3", text(second, R.id.track_text));
        assertEquals(View.VISIBLE, visibility(second, R.id.date_text));
        // The parsed pubDate is shown as a span, not as the feed's raw text.
        String date = text(second, R.id.date_text);
        assertTrue(date, date.length() > 0 && !date.equals("Fri, 11 Dec 2026 08:00:00 GMT"));
        // Nothing has played yet, so the status line is empty.
        assertEquals("", text(second, R.id.status_text));
    }

    @Test
    public void playStreamsAndTheControlsFollowTheService() throws Exception {
        Podcast27448_Episode episode = openEpisode(openList(), 0);
        episode.findViewById(R.id.play).performClick();
        // Checked before any pump or idle, so the click alone must set the status.
        assertEquals("Streaming", text(episode, R.id.status_text));
        // 1500 ms in, the current time shows whole seconds only, so 1.5 s reads 0:01.
        advance(1500);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("http://localhost:8765/episode1.mp3", service.getCurrentItem().uri);
        assertTrue(service.isStreaming());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, visibility(episode, R.id.pause));
        assertEquals(View.GONE, visibility(episode, R.id.play));
        assertEquals("0:01", text(episode, R.id.time_current));

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would report it. 2000 ms of
        // the 3000 ms track then shows as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.pump();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        host.pump();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals("Paused", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, visibility(episode, R.id.play));
        // While paused, the current time blinks: it is hidden after the first 500 ms and shown
        // again after the next 500 ms.
        advance(500);
        assertEquals(View.INVISIBLE, visibility(episode, R.id.time_current));
        advance(500);
        assertEquals(View.VISIBLE, visibility(episode, R.id.time_current));

        // Rewind sets the service position to 0, and the screen resets both the time text and the
        // seek bar.
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.rewind));
        host.pump();
        assertEquals(0, service.getCurrentPosition());
        assertEquals("0:00", text(episode, R.id.time_current));
        assertEquals(0, seekBar.getProgress());
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pump();
        // After Stop, the play button returns and the status line is empty, as before playback.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, visibility(episode, R.id.play));
        assertEquals("", text(episode, R.id.status_text));
    }

    @Test
    public void contextMenuStreamsPausesRewindsAndStopsAnotherEpisode() throws Exception {
        Podcast27448_Episode episode = openEpisode(openList(), 2);
        // The raw ids are checked only by the service state after each call, so a change to the
        // screen's context-menu ids shows up here as a wrong playback state.
        episode.onContextItemSelected(new RoboMenuItem(14));
        advance(1500);
        assertEquals("http://localhost:8765/episode3.mp3", service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        episode.onContextItemSelected(new RoboMenuItem(16));
        host.pump();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        episode.onContextItemSelected(new RoboMenuItem(15));
        advance(1000);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // The pause came 1500 ms in and 1000 ms more ran after resuming. The position reaches 2000
        // ms only if playback resumed from the pause point; a restart from zero would give about
        // 1000 ms.
        assertTrue(service.getCurrentPosition() >= 2000);
        assertEquals("Streaming", text(episode, R.id.status_text));
        episode.onContextItemSelected(new RoboMenuItem(18));
        host.pump();
        assertEquals(0, service.getCurrentPosition());
        assertEquals("0:00", text(episode, R.id.time_current));
        episode.onContextItemSelected(new RoboMenuItem(17));
        host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void screenFollowsTrackChangesAndGoesToTheCurrentTrack() throws Exception {
        Podcast27448 list = openList();
        Podcast27448_Episode first = openEpisode(list, 0);
        first.findViewById(R.id.play).performClick();
        // 3500 ms exceeds the first episode's 3000 ms, so the service has moved to index 1 and the
        // screen already open retitles itself to episode 2.
        advance(3500);
        assertEquals(1, service.playingIndex);
        assertEquals("2 of 3", text(first, R.id.track_text));
        assertEquals("Episode 2: Verses 11-20", text(first, R.id.title_text));
        Podcast27448_Episode third = openEpisode(list, 2);
        // Goto current track on a screen opened at index 2 switches it to the playing index 1,
        // pause button included.
        third.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("2 of 3", text(third, R.id.track_text));
        assertEquals(View.VISIBLE, visibility(third, R.id.pause));
    }

    @Test
    public void screenWithoutPlaylistAdoptsTheServicePlaylistOfThisPodcast() throws Exception {
        Podcast27448 list = openList();
        // Streams row 1 from the list's own context menu, with no episode screen involved.
        selectRowItem(list, 1, R.string.audio_context_menu_stream);
        advance(1500);
        // A fresh process: no playlist handed over, no cache index in memory.
        Podcast27448_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Built with no intent extras, the screen takes the episode and index from the running
        // service, as the assertions below require.
        Podcast27448_Episode episode = Robolectric.buildActivity(Podcast27448_Episode.class).setup().get();
        host.pump();
        assertEquals("Episode 2: Verses 11-20", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals(View.VISIBLE, visibility(episode, R.id.pause));
    }

    @Test
    public void listRowMenuActsOnTheServiceAndTheListShowsWhichPlays() throws Exception {
        // episode 3 carries a pubDate in a form DateParser cannot read
        server.createContext("/podcast.xml", exchange -> {
            // Reads the stub feed on each request and swaps only episode 3's pubDate text, then
            // sends the result with its exact byte length.
            byte[] feed = new String(Files.readAllBytes(Paths.get("stubs/podcast/podcast.xml")), StandardCharsets.UTF_8)
                    .replace("Tue, 15 Dec 2026 08:00:00 GMT", "15 December 2026").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, feed.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(feed);
            }
        });
        Podcast27448 list = openList();
        selectRowItem(list, 2, R.string.audio_context_menu_stream);
        advance(1500);
        assertEquals("http://localhost:8765/episode3.mp3", service.getCurrentItem().uri);
        // item_playing marks only the row of the service's current item: visible on row 2,
        // invisible on row 0.
        assertEquals(View.VISIBLE, AppHost.row(list, 2).findViewById(R.id.item_playing).getVisibility());
        assertEquals(View.INVISIBLE, AppHost.row(list, 0).findViewById(R.id.item_playing).getVisibility());
        selectRowItem(list, 2, R.string.audio_context_menu_pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        selectRowItem(list, 2, R.string.audio_context_menu_rewind);
        assertEquals(0, service.getCurrentPosition());
        selectRowItem(list, 2, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Once playback stops, the marker is hidden even on the current row.
        assertEquals(View.INVISIBLE, AppHost.row(list, 2).findViewById(R.id.item_playing).getVisibility());
        // Share names the stopped current episode, its unreadable date left out.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        String shared = shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // Only the opening up to the artist and the closing URL are pinned, leaving the text
        // between them free.
        assertTrue(shared, shared.contains("Episode 3: Verses 21-31 (Muhammad Ayyub, ") && shared.endsWith(") http://localhost:8765/episode3.mp3"));

        // A downloaded episode (the download-first mode fetches it, then plays it) offers Stop, then Play, which plays the cached file.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // The download-first fetch takes real time, so waitFor polls until the service plays
        // episode 2's URL instead of using a fixed advance.
        openEpisode(list, 1).findViewById(R.id.play).performClick();
        host.waitFor(() -> service.isPlaying() && "http://localhost:8765/episode2.mp3".equals(service.getCurrentItem().uri));
        selectRowItem(list, 1, R.string.audio_context_menu_stop);
        selectRowItem(list, 1, R.string.audio_context_menu_play);
        advance(500);
        assertEquals("http://localhost:8765/episode2.mp3", service.getCurrentItem().uri);
        // getCurrentItem still reports the feed URL, while isPlayingCachedFile shows that the
        // second Play used the downloaded copy.
        assertTrue(service.isPlayingCachedFile());
        assertEquals(View.VISIBLE, AppHost.row(list, 1).findViewById(R.id.item_playing).getVisibility());
    }

    @Test
    public void playWithoutPlaylistOrOutOfRangeEndsInTheCodesMessage() throws Exception {
        // Opened with no intent and no list, so no playlist exists. Play leaves the service
        // Stopped, and goto current track only shows a toast.
        Podcast27448_Episode alone = Robolectric.buildActivity(Podcast27448_Episode.class).setup().get();
        host.pump();
        alone.findViewById(R.id.play).performClick();
        host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        alone.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());

        List<String> errors = new ArrayList<>();
        // Collects the message extra of every ERROR broadcast, in arrival order.
        host.listen("com.ralsator.souratalkahfmuhammadayyub.broadcast.ERROR", intent -> errors.add(intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.ERROR_MESSAGE")));
        // A play request with a null playlist produces the no-playlist error through the
        // broadcast.
        Podcast27448.createPlayPendingIntent(alone, null, 0, null, 98).send();
        host.pump();
        assertEquals(Arrays.asList("There is no playlist."), errors);

        Podcast27448 list = openList();
        Podcast27448_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        advance(1500);
        // Index 7 lies outside the three-episode playlist. The service reports the selected-track
        // error, and the open screen shows the ERROR status label.
        Podcast27448.createPlayPendingIntent(list, service.getPlaylist(), 7, null, 99).send();
        host.pump();
        assertEquals(Arrays.asList("There is no playlist.", "Could not get the selected track."), errors);
        assertEquals(CacheItem.CacheStatus.ERROR.label(episode), text(episode, R.id.status_text));
    }
}
