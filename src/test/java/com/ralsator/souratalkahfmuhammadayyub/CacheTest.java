/*
 * Drives the download cache end to end: a local HTTP server serves the podcast stub files, the
 * real list and episode screens start downloads through the real services, and the tests wait on
 * cache status, files on disk, broadcasts and toasts. setUp mounts external storage, gives every
 * media source a 3000 ms duration, starts the server before the AppHost, and stores DOWNLOAD as
 * the default play mode so that play downloads first. Error broadcasts collect in errors, and the
 * episode screen's status text at each progress broadcast collects in shown. tearDown opens the
 * release latch before it stops the server, so a stalled handler can finish.
 */
package com.ralsator.souratalkahfmuhammadayyub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The download cache: download-first play, cancel, delete, the saved index and download errors. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of the app's action and extra names as the broadcasts and intent extras carry them.
     */
    private static final String P = "com.ralsator.souratalkahfmuhammadayyub.";
    private AppHost host;
    private HttpServer server;
    /**
     * Holds back the stalled episode 2 response in the cancel test; tearDown opens it too, so the
     * handler does not wait out its full timeout.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> shown = new ArrayList<>();
    private final List<Intent> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaInfo(3000, 0) gives a 3000 ms duration and no preparation delay, so prepared
        // players can seek to 2000.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        server = AppHost.serveFeed();
        host = new AppHost();
        // commit writes synchronously, so the preference is stored before any screen reads it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        host.listen(P + "AudioCache.broadcast.ERROR", errors::add);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /**
     * Index 0 maps to episode1.mp3, because the stub files are numbered from one.
     */
    private static String uri(int index) {
        return "http://localhost:8765/episode" + (index + 1) + ".mp3";
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /**
     * Waits for all three rows, so the tests can use positions 0 to 2.
     */
    private ActivityController<Podcast27448> openList() throws Exception {
        ActivityController<Podcast27448> controller = Robolectric.buildActivity(Podcast27448.class, new Intent(Intent.ACTION_MAIN)).setup();
        host.waitForRows(controller.get(), 3);
        return controller;
    }

    /** Opens an episode from the list; the screen's status line is recorded at each download progress. */
    private Podcast27448_Episode openEpisode(Podcast27448 list, int index) throws Exception {
        // Robolectric records the started episode activity instead of launching it, so the test
        // builds that activity from the recorded intent.
        list.onItemClick(index);
        Podcast27448_Episode episode = Robolectric.buildActivity(Podcast27448_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // Pumping here handles the bindings and start intents from the screen's setup before the
        // test listens.
        host.pump();
        // Progress broadcasts for other episodes are ignored, so shown holds only this screen's
        // status during its own download.
        host.listen(P + "FileDownloader.broadcast.PROGRESS", intent -> {
            if (uri(index).equals(intent.getStringExtra(P + "extra.FROM_URI")))
                shown.add(status(episode));
        });
        return episode;
    }

    private static String status(Podcast27448_Episode episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    /**
     * The row position goes in as the item id and the group picks the action: in these tests 12
     * starts a download and 19 deletes the file.
     */
    private static MenuItem contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void playDownloadsTheEpisodeFirstThenPlaysTheCachedFile() throws Exception {
        Podcast27448 list = openList().get();
        AudioService player = host.service(AudioService.class);
        Podcast27448_Episode episode = openEpisode(list, 1);
        episode.findViewById(R.id.play).performClick();
        // Because the default mode is DOWNLOAD, the player switches to episode 2 only after its
        // download ends.
        host.waitFor(() -> player.isPlaying() && uri(1).equals(player.getCurrentItem().uri));
        // The last status recorded at a progress broadcast must still read as a download in
        // progress.
        assertTrue(shown.get(shown.size() - 1), shown.get(shown.size() - 1).matches("Downloading .+ of .+"));
        // Equal lengths show that the cached copy holds the whole stub file.
        assertEquals(new File("stubs/podcast/episode2.mp3").length(), new File(cache().getFilePath(uri(1))).length());
        assertTrue(player.isPlayingCachedFile());
        assertFalse(player.isStreaming());
        assertEquals("Playing", status(episode));
        // the next episode downloads while this one plays on: its stored position stays its own
        player.seekTo(2000);
        openEpisode(list, 2).findViewById(R.id.play).performClick();
        host.waitFor(() -> player.isPlaying() && uri(2).equals(player.getCurrentItem().uri));
        // Episode 3 still has a stored position of zero, so the seek on episode 2 was not recorded
        // against it.
        assertEquals(0, cache().getProgress(uri(2)));
    }

    @Test
    public void cancelDownloadStopsAQueuedAndARunningDownload() throws Exception {
        // episode 2 sends its first kilobyte, then stalls
        server.createContext("/episode2.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The response declares 3000 bytes but sends only 1000 until release opens, which
            // keeps the download running.
            exchange.sendResponseHeaders(200, 3000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                // The handler waits at most 20 seconds, and a write error after the client has
                // gone is swallowed.
                release.await(20, TimeUnit.SECONDS);
                out.write(new byte[2000]);
            } catch (Exception ignored) {
            }
        });
        Podcast27448 list = openList().get();
        Podcast27448_Episode running = openEpisode(list, 1);
        running.findViewById(R.id.play).performClick();
        // Only once episode 2 is downloading does the second play queue behind it.
        host.waitFor(() -> cache().getStatus(uri(1)) == CacheItem.CacheStatus.DOWNLOADING);
        Podcast27448_Episode queued = openEpisode(list, 2);
        queued.findViewById(R.id.play).performClick();
        host.pump();
        // While episode 2 stalls, episode 3 waits as QUEUED.
        assertEquals(CacheItem.CacheStatus.QUEUED, cache().getStatus(uri(2)));

        // The queued download is cancelled first and the running one second, each from its own
        // screen's menu.
        for (Podcast27448_Episode episode : new Podcast27448_Episode[] {queued, running}) {
            episode.onOptionsItemSelected(new RoboMenuItem(R.id.cancel_download));
            host.waitFor(() -> "Download cancelled".equals(status(episode)));
        }
        // the stalled transfer ends later, without another broadcast and without its file
        release.countDown();
        // A running download writes to its path with .part appended, so the removal of that file
        // marks the end of the stalled transfer.
        File part = new File(cache().getFilePath(uri(1)) + ".part");
        host.waitFor(() -> !part.exists());
        // Indexes 1 and 2 are episodes 2 and 3.
        for (int i = 1; i < 3; i++) {
            assertEquals(CacheItem.CacheStatus.CANCELLED, cache().getStatus(uri(i)));
            assertFalse(cache().isDownloaded(uri(i)) || new File(cache().getFilePath(uri(i))).exists());
        }
        // The status is still the same after the stalled transfer ends, so no later broadcast
        // overwrote it.
        assertEquals("Download cancelled", status(running));
    }

    @Test
    public void deleteFromTheListRemovesTheFileAndShowsTheDeletedToast() throws Exception {
        Podcast27448 list = openList().get();
        // Group 12 on positions 0 and 1 downloads episodes 1 and 2 without playing them.
        list.onContextItemSelected(contextItem(12, 0));
        list.onContextItemSelected(contextItem(12, 1));
        host.waitFor(() -> cache().isDownloaded(uri(0)) && cache().isDownloaded(uri(1)));
        File first = new File(cache().getFilePath(uri(0)));
        File second = new File(cache().getFilePath(uri(1)));
        assertTrue(first.exists() && second.exists());

        // Group 19 on position 0 deletes the first file only.
        list.onContextItemSelected(contextItem(19, 0));
        host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The downloaded file was deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(first.exists());
        // After a delete the entry stays in the cache with status READY rather than being removed.
        assertEquals(CacheItem.CacheStatus.READY, cache().getStatus(uri(0)));
        assertTrue(second.exists() && cache().isDownloaded(uri(1)));
    }

    @Test
    public void cacheIndexIsSavedAndLoadedOnTheNextStart() throws Exception {
        ActivityController<Podcast27448> controller = openList();
        controller.get().onContextItemSelected(contextItem(12, 2));
        host.waitFor(() -> cache().isDownloaded(uri(2)));
        // Stopping the list screen is what writes the index to audio_cache.dat.
        controller.pause().stop();
        host.waitFor(() -> host.app.getFileStreamPath("audio_cache.dat").exists());

        // next start: a new process with new services
        cache().onDestroy();
        host = new AppHost();
        // The new service knows nothing yet; opening the list is what loads the saved index.
        assertFalse(cache().isDownloaded(uri(2)));
        openList();
        host.waitFor(() -> cache().isDownloaded(uri(2)));
        assertTrue(new File(cache().getFilePath(uri(2))).exists());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache().getStatus(uri(2)));
        // Only the entry that was downloaded comes back, because episode 2 was never downloaded.
        assertFalse(cache().isDownloaded(uri(1)));
    }

    @Test
    public void legacyPodcastIndexIsMergedInAndDeleted() throws Exception {
        // The capacity comes from defaultCacheSize, with no eviction listener.
        AudioCacheMap legacy = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // the old files are there, so the list's sync with the disk keeps them downloaded
        File old = new File(host.app.getCacheDir(), "old");
        old.mkdirs();
        for (int i = 0; i < 2; i++) {
            new File(old, i + ".mp3").createNewFile();
            legacy.setPath(uri(i), old + "/" + i + ".mp3");
            // Each entry is marked as having its file and as DOWNLOADED, as a finished download
            // would be.
            legacy.setFileFlag(uri(i), true);
            legacy.setStatus(uri(i), CacheItem.CacheStatus.DOWNLOADED);
        }
        // Written under the legacy index name, which the list merges in and then deletes.
        AudioCacheSaver.writeFile(host.app, "Podcast27448_cache.dat", legacy);
        ActivityController<Podcast27448> controller = openList();
        host.waitFor(() -> !host.app.getFileStreamPath("Podcast27448_cache.dat").exists());
        assertTrue(cache().isDownloaded(uri(0)) && cache().isDownloaded(uri(1)));
        // The merged entry keeps its old path, so the file is not moved.
        assertEquals(old + "/1.mp3", cache().getFilePath(uri(1)));

        controller.pause().stop();
        host.waitFor(() -> host.app.getFileStreamPath("audio_cache.dat").exists());
        // The merged entries are saved in the new index file as well.
        assertTrue(AudioCacheLoader.readFile(host.app, "audio_cache.dat").isDownloaded(uri(1)));
    }

    @Test
    public void downloadFromAnUnreachableUrlReportsItsErrorOnTheScreen() throws Exception {
        Podcast27448 list = openList().get();
        // Stopping the server after the list has loaded makes the episode download fail to
        // connect.
        server.stop(0);
        Podcast27448_Episode episode = openEpisode(list, 1);
        // Clearing here drops any error broadcast sent before the play click.
        errors.clear();
        episode.findViewById(R.id.play).performClick();
        host.waitFor(() -> !errors.isEmpty());
        String message = errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE");
        assertEquals(uri(1), errors.get(0).getStringExtra(P + "extra.FILE"));
        // Only the prefix is fixed; the rest of the message comes from the connection failure.
        assertTrue(message, message.startsWith("Download of " + uri(1) + " failed: "));
        // The episode screen shows the same message with "Error: " in front.
        assertEquals("Error: " + message, status(episode));
        assertEquals(CacheItem.CacheStatus.ERROR, cache().getStatus(uri(1)));
    }

    @Test
    public void evictionDeletesTheFileOfTheLeastRecentlyUsedEntryOnly() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity is two, and the listener records each evicted key with whether its file
        // deletion succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, successful) -> deleted.add(key + " " + successful));
        // x has a status but no path, so its eviction reports nothing to the listener.
        map.setStatus("x", CacheItem.CacheStatus.QUEUED);
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(host.app.getFilesDir(), i + ".mp3");
            assertTrue(files[i].createNewFile());
        }
        map.setPath("a", files[0].getPath());
        map.setPath("b", files[1].getPath()); // evicts x, which has no file
        // Reading a marks it as recently used, which leaves b as the oldest entry.
        map.getStatus("a");
        map.setPath("c", files[2].getPath()); // evicts b, the least recently used
        // Pumps until the listener has fired; the exact list that follows shows that no other key
        // was reported.
        host.waitFor(() -> !deleted.isEmpty());
        assertEquals("[b true]", deleted.toString());
        assertFalse(files[1].exists() || map.hasEntry("b") || map.hasEntry("x"));
        assertTrue(files[0].exists() && files[2].exists());
    }

    @Test
    public void downloaderRefusesErrorPagesAndFailedRequests() throws Exception {
        List<String> accepts = new ArrayList<>();
        // Answers any request with an HTML page and status 200, as a network sign-in page would.
        server.createContext("/portal.mp3", exchange -> {
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            byte[] body = "<html>sign in</html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        String portal = "http://localhost:8765/portal.mp3";
        String missing = "http://localhost:8765/missing.mp3";
        // startDownload accepts both, so the refusal and the failure arrive only as error
        // broadcasts.
        assertTrue(cache().startDownload(portal, false, false, null));
        assertTrue(cache().startDownload(missing, false, false, null));
        host.waitFor(() -> errors.size() == 2);
        assertEquals("[audio/*]", accepts.toString());
        // A 200 response with an HTML content type is refused rather than saved.
        assertEquals("Download of " + portal + " refused: the server sent text/html", errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Download of " + missing + " failed: HTTP 404 Not Found", errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE"));
        for (String url : new String[] {portal, missing}) {
            assertEquals(CacheItem.CacheStatus.ERROR, cache().getStatus(url));
            // Neither the final file nor a .part file remains after a refused or failed download.
            assertFalse(cache().isDownloaded(url) || new File(cache().getFilePath(url)).exists() || new File(cache().getFilePath(url) + ".part").exists());
        }
    }
}
