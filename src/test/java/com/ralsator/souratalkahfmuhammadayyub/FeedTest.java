/*
 * Checks the podcast feed's life cycle: the first fetch and save, reuse of the saved file within a
 * day, refresh, failure while the server is down, and refetch of a stale file. It also covers the
 * audio screen's built-in arrays, date and duration parsing, and missing or unreadable playlist
 * files. Screens are opened through open, which records each controller so tearDown can close any
 * left open and stop the server if it is still running. Progress is observed through the playlist
 * managers' static status and current playlist, polled with host.waitFor, and through the
 * toolbar's refresh spinner and the laid-out recycler rows.
 */
package com.ralsator.souratalkahfmuhammadayyub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The podcast feed: fetched, listed, saved, reloaded and refreshed by the screens and the playlist managers. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    /**
     * The feed URL handed straight to the expander.
     */
    private static final String FEED = "http://localhost:8765/podcast.xml";
    /**
     * Prefix of the playlist manager's intent extra keys; FILENAME and MAX_AGE_MILLISECS are
     * appended to it.
     */
    private static final String PM = "com.ralsator.souratalkahfmuhammadayyub.PlaylistManager.extra.";
    /**
     * The expected row titles, in feed order.
     */
    private static final List<String> EPISODES = Arrays.asList("Episode 1: Verses 1-10", "Episode 2: Verses 11-20", "Episode 3: Verses 21-31");
    /**
     * Every controller that open created, so tearDown can close the ones a test left open.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private HttpServer server;

    /** Closed screens unregister their receivers from the process-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens)
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
        stopServer();
    }

    @Test
    public void firstOpenFetchesTheFeedListsItsEpisodesAndSavesThem() throws Exception {
        AppHost host = new AppHost();
        serve();
        // The IntentService worker looper is taken by reflection so the test can hold and release
        // the manager's queue.
        Looper worker = workerLooper(host.service(Podcast27448_PlaylistManager.class));
        // The manager's worker is held: LOAD runs alone (no file), then the EXPAND the screen sends waits, spinner on.
        shadowOf(worker).pause();
        Podcast27448 activity = open().get();
        host.pump();
        shadowOf(worker).idle();
        host.pump();
        // With EXPAND still queued, the refresh item shows its spinner action view.
        assertNotNull(spinner(activity));
        shadowOf(worker).unPause();
        // After unPause the worker expands and saves; SAVED means the file is written and the rows
        // can be read.
        host.waitFor(() -> Podcast27448_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED);
        assertEquals(EPISODES, titles(activity));
        assertNull(spinner(activity));
        // Reading the saved file back proves all three episodes were written, independent of the
        // in-memory playlist.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(activity, "Podcast27448_playlist.json");
        assertEquals(3, loader.toPlaylist(activity).size());
    }

    @Test
    public void openedAgainWithinADayListsTheSavedEpisodesWithoutTheServer() throws Exception {
        AppHost host = new AppHost();
        serve();
        closeAfterSave(host);
        // With the server stopped after the save, the three rows can only come from the saved
        // file.
        stopServer();
        Podcast27448 activity = open().get();
        host.waitFor(() -> titles(activity).size() == 3);
        assertEquals(EPISODES, titles(activity));
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception {
        AppHost host = new AppHost();
        serve();
        Podcast27448 activity = open().get();
        host.waitFor(() -> Podcast27448_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED);
        Playlist shown = Podcast27448_PlaylistManager.getCurrentPlaylist();
        // Refresh is handled (true) and the spinner appears at once, before any pump.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertNotNull(spinner(activity));
        host.waitFor(() -> spinner(activity) == null);
        // A refresh replaces the playlist object even when its titles are unchanged.
        assertNotSame(shown, Podcast27448_PlaylistManager.getCurrentPlaylist());
        assertEquals(EPISODES, titles(activity));
        // Refreshed, then closed before the feed came: the manager hands the player the new list itself.
        AudioService player = host.service(AudioService.class);
        Playlist before = player.getPlaylist();
        // Before the second refresh, the player holds the same object as the manager.
        assertSame(Podcast27448_PlaylistManager.getCurrentPlaylist(), before);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The only opened screen is destroyed while the expand is still pending.
        screens.get(0).pause().stop().destroy();
        // Both conditions are needed: a new object proves the refetch ran, and SAVED shows it
        // finished.
        host.waitFor(() -> Podcast27448_PlaylistManager.getCurrentPlaylist() != before && Podcast27448_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED);
        // Delivers the manager's handover to the player before the identity check.
        host.pump();
        assertSame(Podcast27448_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
    }

    @Test
    public void withTheServerDownExpandingEndsInErrorAndTheSpinnerStops() throws Exception {
        AppHost host = new AppHost();
        serve();
        Podcast27448 activity = open().get();
        host.waitFor(() -> Podcast27448_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED);
        // Stopping the server after the first save makes the refresh's fetch fail.
        stopServer();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertNotNull(spinner(activity));
        host.waitFor(() -> spinner(activity) == null);
        // The failure leaves ERROR_EXPANDING as the status, yet the three rows already shown stay
        // listed.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast27448_PlaylistManager.getStatus(activity));
        assertEquals(EPISODES, titles(activity));
    }

    @Test
    public void aSavedFeedOlderThanADayIsFetchedAgain() throws Exception {
        AppHost host = new AppHost();
        serve();
        File file = new File(closeAfterSave(host).getFilesDir(), "Podcast27448_playlist.json");
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // The file's first line holds the timestamp object. 90,000,000 ms is 25 hours, past the
        // one-day limit of 86,400,000 ms, so the file counts as stale.
        lines.set(0, "{\"timestamp\":" + (System.currentTimeMillis() - 90000000L) + "}");
        // Renaming episode 1 in the saved copy would make the final assertion fail if the stale
        // file were listed instead of the fetched feed.
        lines.set(1, lines.get(1).replace("Episode 1: Verses 1-10", "Old title"));
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        Podcast27448 activity = open().get();
        host.waitFor(() -> titles(activity).size() == 3);
        assertEquals(EPISODES, titles(activity));
    }

    @Test
    public void audioPlaylistManagerExpandsSavesAndLoadsTheAudioScreensArrays() throws Exception {
        AppHost host = new AppHost();
        Audio222390 activity = open(Audio222390.class).get();
        // A LOAD intent for the audio screen's manager, naming the file and a maximum age of one
        // day (86,400,000 ms).
        Intent load = new Intent("com.ralsator.souratalkahfmuhammadayyub.Audio222390.PlaylistManager.action.LOAD", null, activity, Audio222390_PlaylistManager.class);
        load.putExtra(PM + "FILENAME", "Audio222390_playlist.json");
        load.putExtra(PM + "MAX_AGE_MILLISECS", 86400000L);
        // No file exists yet, so this LOAD ends with the playlist built from the screen's arrays
        // and saved.
        activity.startService(load);
        host.waitFor(() -> Audio222390_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED);
        Playlist expanded = Audio222390_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("track1.mp3", "track2.mp3", "track3.mp3"), Arrays.asList(expanded.getUri(0), expanded.getUri(1), expanded.getUri(2)));
        assertEquals("Sourat Al-Kahf, part 2", titles(activity).get(1));
        // Keeps the first save's timestamp for comparison after the reload.
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.read(activity, "Audio222390_playlist.json");
        // Clearing the static playlist makes the second LOAD's result visible as a non-null
        // playlist again.
        Audio222390_PlaylistManager.setCurrentPlaylist(null);
        activity.startService(load);
        // The screen takes the loaded list and sends SAVE, which stamps the file anew.
        host.waitFor(() -> Audio222390_PlaylistManager.getCurrentPlaylist() != null && Audio222390_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED);
        assertTrue(expanded.matches(Audio222390_PlaylistManager.getCurrentPlaylist()));
        Playlist.PlaylistLoader resaved = new Playlist.PlaylistLoader();
        resaved.read(activity, "Audio222390_playlist.json");
        // A later timestamp proves the reloaded list was saved again, not merely read.
        assertTrue(resaved.timestamp > saved.timestamp);
    }

    @Test
    public void dateParserReadsRssDatesAndGivesNullForOtherText() {
        // Every accepted form names the same instant; the +0200 offset turns 10:00 local time into
        // 08:00 UTC.
        Date expected = Date.from(Instant.parse("2026-12-04T08:00:00Z"));
        for (String text : new String[] {"Fri, 04 Dec 2026 08:00:00 GMT", "Fri, 4 Dec 2026 10:00:00 +0200", "04 Dec 2026 08:00:00 GMT", "2026-12-04T08:00:00Z"})
            assertEquals(text, expected, DateParser.parse(text));
        // Null, free text and an ISO string with trailing text all give null instead of a date.
        for (String text : new String[] {null, "next Friday", "2026-12-04T08:00:00Z trailing"})
            assertNull(text, DateParser.parse(text));
    }

    @Test
    public void feedEpisodesCarryTheirFieldsAndAFailedFetchBuildsNothing() throws Exception {
        serve();
        // The expander takes parallel arrays with one element per source. A PODCAST_FEED entry
        // expands into its episodes, while an ASSET entry stays a single item.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast27448/feed", null);
        Playlist feed = expander.expand(new String[] {FEED, "track1.mp3"}, new String[] {"Feed", "Track"}, new String[] {"", ""}, new String[] {"PODCAST_FEED", "ASSET"}).build();
        // Three feed episodes plus the one asset track make 4 items, with the asset last.
        assertEquals(4, feed.size());
        AudioItem first = feed.getItem(0);
        assertEquals("http://localhost:8765/episode1.mp3", first.uri);
        assertEquals("Episode 1: Verses 1-10", first.title);
        assertEquals("The first ten verses.", first.description);
        assertEquals("Fri, 04 Dec 2026 08:00:00 GMT", first.pubDate);
        assertEquals("Muhammad Ayyub", first.artist);
        assertEquals("Sourat Al-Kahf Podcast", first.album);
        // Episode durations come out as whole seconds: 2, 3 and 4.
        assertEquals(Arrays.asList(2, 3, 4), Arrays.asList(first.durationSeconds, feed.getItem(1).durationSeconds, feed.getItem(2).durationSeconds));
        // 1:02:03 is 1 × 3600 + 2 × 60 + 3 = 3723 seconds.
        assertEquals(3723, Playlist.PlaylistExpander.parseDuration("1:02:03"));
        assertEquals("track1.mp3", feed.getUri(3));
        // The playlist takes its title from the feed.
        assertEquals("Sourat Al-Kahf Podcast", feed.title);
        // A source that fails to fetch makes build return null instead of an empty playlist.
        assertNull(new Playlist.PlaylistExpander("x", null).expand(new String[] {"http://localhost:8765/none.xml"}, new String[] {"F"}, new String[] {""}, new String[] {"PODCAST_FEED"}).build());
    }

    @Test
    public void aMissingOrBrokenPlaylistFileIsNotLoaded() throws Exception {
        AppHost host = new AppHost();
        // With no saved file, LOAD ends in NOT_FOUND.
        host.app.startService(Podcast27448_PlaylistManager.createLoadIntent(host.app, "Podcast27448_playlist.json"));
        host.waitFor(() -> Podcast27448_PlaylistManager.getStatus(host.app) == PlaylistStatus.NOT_FOUND);
        // A file that is not JSON ends in ERROR_LOADING instead.
        Files.write(new File(host.app.getFilesDir(), "Podcast27448_playlist.json").toPath(), "not json\n".getBytes(StandardCharsets.UTF_8));
        host.app.startService(Podcast27448_PlaylistManager.createLoadIntent(host.app, "Podcast27448_playlist.json"));
        host.waitFor(() -> Podcast27448_PlaylistManager.getStatus(host.app) == PlaylistStatus.ERROR_LOADING);
    }

    private void serve() throws Exception {
        server = AppHost.serveFeed();
    }

    private void stopServer() {
        // The null check lets tearDown run after a test that stopped the server itself or never
        // started one.
        if (server != null)
            server.stop(0);
        server = null;
    }

    private ActivityController<Podcast27448> open() {
        return open(Podcast27448.class);
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // Launched as from the home screen, with ACTION_MAIN and the launcher category.
        ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        screens.add(controller);
        return controller;
    }

    /** Opens the podcast screen, waits for the fetched list to be saved, closes the screen and lets its onStop save end. */
    private Activity closeAfterSave(AppHost host) throws Exception {
        ActivityController<Podcast27448> controller = open();
        host.waitFor(() -> Podcast27448_PlaylistManager.getStatus(controller.get()) == PlaylistStatus.SAVED);
        controller.pause().stop().destroy();
        host.pump();
        shadowOf(workerLooper(host.service(Podcast27448_PlaylistManager.class))).idle();
        // Clearing the static playlist forces the next screen to read the saved file instead of
        // reusing the list in memory.
        Podcast27448_PlaylistManager.setCurrentPlaylist(null);
        return controller.get();
    }

    private static Looper workerLooper(IntentService service) throws Exception {
        // IntentService keeps its worker looper in a private field; reading it lets tests pause
        // and idle the queue that handles manager intents.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        return (Looper) field.get(service);
    }

    private static View spinner(Activity activity) {
        // The refresh item's action view is the spinner, which the tests expect to be non-null
        // while a fetch runs and null once it ends.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView();
    }

    private static List<String> titles(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Before the adapter is set, the list counts as empty.
        if (list.getAdapter() != null) {
            // Measuring and laying out the list at 480 × 2000 px makes the RecyclerView create its
            // row views, which getChildCount then counts. Only rows that fit the 2000 px height
            // are read.
            list.measure(0, 0);
            list.layout(0, 0, 480, 2000);
            for (int i = 0; i < list.getChildCount(); i++)
                titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }
}
