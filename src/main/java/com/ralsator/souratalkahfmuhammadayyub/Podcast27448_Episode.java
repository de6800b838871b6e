/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services: an audio playback service and an audio cache service. onStart binds
 * both services and registers three local broadcast receivers, and onStop saves the cache, unbinds
 * the services and unregisters the receivers, so either service reference may be null at any time
 * and each method checks it. Playback state, position, download progress and cache status
 * broadcasts are filtered against the URI of the shown track, playlist item trackIndex. They then
 * update the seek bar, time labels, status text, play and pause buttons and menu visibility. User
 * actions become service calls, or start commands sent as intents when a service is not bound.
 */
package com.ralsator.souratalkahfmuhammadayyub;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsator.souratalkahfmuhammadayyub.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast27448_Episode extends AndromoActivity {
    /**
     * Static, so one checker serves every instance; only isParentReachable reads it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Static and read by onPrepareOptionsMenu and onCreateContextMenu: while it is false, the
     * options menu hides Download, Cancel download and Delete, and the context menu leaves out
     * Download and Download and Play for the shown track.
     */
    private static boolean downloadsEnabled;
    /**
     * cacheBindRequested stops onStart from binding the cache service a second time before the
     * connection callback has arrived, while cacheServiceBound is set inside that callback; onStop
     * clears both so the next onStart binds again.
     */
    private boolean cacheBindRequested;
    private boolean cacheServiceBound;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Visibility the blink runnable applies on its next tick; the flag flips after every tick, so
     * a blink that starts with false hides the time first, shows it on the next tick, hides it
     * again, and so on.
     */
    private boolean blinkVisible;

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label is found lazily by setCurrentTime, so ticks that run before that first
            // lookup do nothing and leave the flag unflipped.
            if (timeCurrentText != null) {
                if (blinkVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Returns the URI of the shown track, or an empty string when there is no playlist or the
     * playlist has no item at trackIndex, for example -1 before any track is shown. Receivers
     * compare broadcast URIs with this value, and because they also reject empty URIs an empty
     * result matches no broadcast.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * True only for a non-empty URI equal to the shown track's; null and empty strings are
     * rejected so the empty current URI of a screen without a track never matches.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * Handles cache service broadcasts registered in onStart. Every branch except LOADED first
     * compares the broadcast URI with the shown track, so events for other episodes are ignored.
     * The branches rewrite the status line and menu visibility and, when a download completes,
     * write the DOWNLOADED status and the live position back into the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FILENAME");

                // LOADED names a cache file; only the shared file and this podcast's file, the two
                // names the cache connection passes to openFile and mergeAndDeleteFile, refresh
                // the menu, because download and delete visibility depend on the entries they
                // hold.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                         filename.equals("Podcast27448_cache.dat")))
                {
                    updateMenuItems();
                }
            }
            else if ("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            }
            else if ("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // Hides the download bar and recomputes the menu from the cache service's
                    // isDownloaded answer, then shows DOWNLOADED in the status line.
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheStatus.DOWNLOADED);

                    if (audioCacheService != null && playlist != null) {
                        int position = -1;

                        // The live position is read only when the playback service is on this same
                        // URI; a position from any other item would belong to a different episode.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                            position = audioService.getCurrentPosition();
                        }

                        // When a live position of this episode exists, it is saved together with
                        // DOWNLOADED. A position of -1 means no bound audio service or one on
                        // another track, so only the status is stored.
                        if (position != -1) {
                            audioCacheService.setProgressWithStatus(
                                    uri, position, CacheStatus.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setStatus(uri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // Shows the deleted message at once; 4500 ms (4.5 seconds) later it is
                    // replaced by PLAYING or PAUSED from the playback service, or else by the
                    // cache status, and the menu is refreshed so Delete hides and Download can
                    // come back.
                    setStatusMessage(context.getString(
                            R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        setStatusText(CacheStatus.PAUSED);
                                    }
                                    else if (audioCacheService != null) {
                                        setStatusText(
                                                audioCacheService.getStatus(getCurrentUri()));
                                    }
                                }
                                else if (audioCacheService != null) {
                                    setStatusText(
                                            audioCacheService.getStatus(getCurrentUri()));
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast27448_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatusText(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FILE");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage =
                            intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.ERROR_MESSAGE");

                    // A non-empty ERROR_MESSAGE is shown inside the error_message template; a
                    // missing or empty one falls back to the generic ERROR label.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(
                                R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusText(CacheStatus.ERROR);
                    }

                    updateMenuItems();
                }
            }
            else if ("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries its URI in the FILE extra; the other cache actions use
                // FROM_URI (ERROR uses FILE too).
                String uri = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FILE");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // statusName must be the exact name of a CacheStatus constant, because valueOf
                    // throws IllegalArgumentException for any other string; a missing extra skips
                    // the update.
                    String statusName = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.STATUS");

                    if (statusName != null) {
                        CacheStatus status = CacheStatus.valueOf(statusName);

                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Non-null only between onStart and onStop; onStart uses null to decide whether to create and
     * register it.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Handles file downloader broadcasts for the shown track's URI: progress updates the status
     * line and the download bar, while cancel and error set the status, hide the bar and refresh
     * the menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralsator.souratalkahfmuhammadayyub.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long bytes = intent.getLongExtra("com.ralsator.souratalkahfmuhammadayyub.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ralsator.souratalkahfmuhammadayyub.extra.TOTAL_BYTES", 0);

                    // Without a positive total only the byte count so far is formatted, and the
                    // progress bar is not touched.
                    if (totalBytes > 0)   {
                        setStatusMessage(TimeFormatter.formatProgress(context,
                                bytes,
                                totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both values pass through toKilobytes so max and progress share one unit
                        // and fit the bar's int range while the extras are long. When the last
                        // update arrives with bytes equal to totalBytes, progress equals total and
                        // the bar is set to GONE instead of showing full.
                        int progress = TimeFormatter.toKilobytes(bytes);
                        int total = TimeFormatter.toKilobytes(totalBytes);

                        // The bar is looked up once and kept, so later progress updates reuse the
                        // same view.
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);

                            if (progress < total) {
                                downloadProgress.setVisibility(View.VISIBLE);
                            }
                            else {
                                downloadProgress.setVisibility(View.GONE);
                            }
                        }
                    }
                    else {
                        setStatusMessage(TimeFormatter.formatProgress(context,
                                bytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            }
            else if ("com.ralsator.souratalkahfmuhammadayyub.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.ralsator.souratalkahfmuhammadayyub.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage =
                            intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(
                                R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusText(CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Brings the Download, Cancel download and Delete option items in line with the cache state of
     * the shown track. supportInvalidateOptionsMenu is called only when at least one visibility
     * really changed, so the frequent progress broadcasts do not rebuild the menu every time. The
     * items stay null until onCreateOptionsMenu runs, and with no cache service or no playlist all
     * three are hidden.
     */
    private void updateMenuItems() {
        boolean changed = false;

        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Example: a cacheable item in status QUEUED gives showIfMenuOpen true, canDownload
            // false and isDownloading false, so both Download and Cancel download are hidden; once
            // the status turns DOWNLOADING, Cancel download appears.
            boolean showIfMenuOpen = (item != null) &&
                    item.isCacheable() && !audioCacheService.isDownloaded(uri);

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = showIfMenuOpen && canDownload(uri);

                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = showIfMenuOpen && isDownloading(uri);

                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                // Delete depends only on the item being cacheable and downloaded, so it can show
                // while Download and Cancel are both hidden.
                boolean shouldBeVisible = (item != null) && item.isCacheable() &&
                        audioCacheService.isDownloaded(getCurrentUri());

                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Copies the cache service's status for uri into the status line; does nothing while that
     * service is unbound.
     */
    private void refreshStatus(String uri) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(uri));
        }
    }

    /**
     * Bound to the play button and, while not playing, to the buttons container; it starts the
     * shown track in the mode that onStart read from the preferences.
     */
    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            play(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Bound to the pause button and, while playing, to the buttons container; pausePlayback
     * ignores the click unless the service is on this track.
     */
    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private ProgressBar downloadProgress;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Index of this podcast in the activity_000_classes array, found in onCreate; it stays -1 when
     * the class name is not in that array.
     */
    int classIndex = -1;
    /**
     * Position of the shown episode in playlist, with -1 meaning none is shown. Only showTrack
     * sets it, and only after the item exists; it is saved under the "Track" key and compared with
     * the service's playing and current indices throughout.
     */
    private int trackIndex = -1;
    /**
     * Taken from Podcast27448_PlaylistManager; when the playback service connects it is replaced
     * by the service's own playlist if isSameAs holds, or the service's playlist is adopted when
     * this one is still null.
     */
    private Playlist playlist;
    private boolean shareEnabled = false;
    /**
     * Mode used by the play button and context Play; it is STREAM until onStart reads the
     * preferred mode, which it does again on every start.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is set only after a non-null service arrives in onServiceConnected.
     * serviceStartRequested marks a bind in flight so that onStart and startAndBind never bind
     * twice; onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceStartRequested;
    /**
     * Handler on the main thread, used for the delayed status reset after a delete.
     */
    private final Handler handler = new Handler();
    /**
     * Color that applyTint puts on the control icons and labels; it changes whenever applyTint
     * gets a specific color or resolves one from the toolbar theme.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Last toolbar swatch color, painted as background of the controls and of the episode header.
     */
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;

    /**
     * Option items cached in onCreateOptionsMenu; they are null before the menu is created, and
     * every visibility helper checks for that.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Looks the seek bar up lazily because onStop clears the field; returns null when the layout
     * has no seekbar view. Callers then read the filled field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Cleared in onStop and found again lazily by setStatusText and setStatusMessage.
     */
    private TextView statusText;

    /**
     * Prefers the cache service's status for file and uses fallback only when that status is NONE
     * or the service is unbound. Example: while a downloaded episode plays, the cache reports
     * DOWNLOADED, so the status line shows DOWNLOADED instead of the PLAYING fallback.
     */
    private CacheStatus resolveCacheStatus(String file, CacheStatus fallback) {
        CacheStatus status;

        if (audioCacheService != null) {
            status = audioCacheService.getStatus(file);
        }
        else {
            status = CacheStatus.NONE;
        }

        return status != CacheStatus.NONE ? status : fallback;
    }

    /**
     * Bound from onStart and null after onStop or a disconnect; every cache read and write in this
     * class checks it first.
     */
    private AudioCacheService audioCacheService;

    /**
     * Receives playback service broadcasts. STATE_CHANGED drives buttons, seek bar, blink and
     * status, but only for this activity's player type and the shown track. POSITION_CHANGED moves
     * the seek bar and saves progress, TRACK_CHANGED follows the service to another episode, and
     * ERROR shows the error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ralsator.souratalkahfmuhammadayyub.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.STATE");
                int playerType = intent.getIntExtra("com.ralsator.souratalkahfmuhammadayyub.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.ralsator.souratalkahfmuhammadayyub.extra.CURRENT_ITEM");
                // An event belongs to this screen only when the playlist's current index is the
                // shown track and the broadcast item matches the playlist's current item. Example:
                // the service moves on to track 3 while track 2 is shown; isSameItem is false, so
                // the else branch below resets this screen's progress and shows Play.
                boolean isSameItem = (item != null) &&
                        (playlist != null) &&
                        (playlist.getCurrentIndex() == trackIndex) &&
                        item.isSameItem(playlist.getCurrentItem());

                // Player type 2 is the value this activity puts into its own service intents and
                // sets on the service, so state events from other player types fall through to the
                // reset branch.
                if (playerType == 2 &&
                        playlist != null && isSameItem) {
                    // stateName must name a PlaybackState constant, because valueOf throws for any
                    // other string.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    updatePlayButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlink();
                        // Playing restarts the seek bar polling through setupSeekBar and stops the
                        // pause blink before the status is shown.
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatusText(CacheStatus.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        // While preparing, the buffering message is shown only for a cacheable
                        // item that is not downloaded yet, or whose download state is unknown
                        // because the cache service is unbound; local and downloaded files keep
                        // the current status.
                        stopBlink();

                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);

                            if (item != null && item.isCacheable()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    state = AudioService.PlaybackState.valueOf(stateName);

                    if (state == AudioService.PlaybackState.Playing) {
                        // Playing can change which track is current, so the Go to current track
                        // item is recomputed.
                        updateGoToItem();
                    }
                }
                else {
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlink();
                }
            }
            else if ("com.ralsator.souratalkahfmuhammadayyub.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FILE");

                // Position broadcasts for other files are dropped, so progress on another episode
                // never moves this bar.
                if (isCurrentFile(uri)) {
                    int position = intent.getIntExtra("com.ralsator.souratalkahfmuhammadayyub.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();

                    if (seekBar != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                    if (audioCacheService != null) {
                        // Each position is also written to the cache entry, so restoreProgress and
                        // setupSeekBar can put the bar back when the episode is shown again.
                        audioCacheService.setProgress(uri, position);
                    }
                }
            }
            else if ("com.ralsator.souratalkahfmuhammadayyub.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.ralsator.souratalkahfmuhammadayyub.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra gives -1; showTrack does nothing when the playlist has no item
                // for the index, so the view stays as it is.
                int index = intent.getIntExtra("com.ralsator.souratalkahfmuhammadayyub.extra.TRACK_INDEX", -1);

                if (index != trackIndex) {
                    showTrack(index);
                }
            }
            else if ("com.ralsator.souratalkahfmuhammadayyub.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the playback service is bound.
                if (audioService != null) {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Pauses only when the service holds this same playlist and its playing index is the shown
     * track; otherwise the click has no effect. It marks the cache entry PAUSED and then sends
     * PAUSE as a start command to the service.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                (audioService.playingIndex == trackIndex))
        {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
            }

            Intent intent = new Intent("com.ralsator.souratalkahfmuhammadayyub.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Sends the command with startService first, so the service is started and not only bound,
     * then binds only if not yet bound; serviceStartRequested keeps onStart from binding a second
     * time while this bind is pending. When already bound no connection callback follows, so the
     * seek bar is refreshed straight away.
     */
    private void startAndBind(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceStartRequested = true;

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }

    /**
     * Adds the item only when its id is not yet in the menu, so a repeated call never produces a
     * duplicate entry; group and order are 0 for every item.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * The value 0xFFFFFFFF is treated as a request for the text color of the toolbar theme; if
     * that theme attribute does not resolve (0), tintColor keeps its previous value. Any other
     * color is used as given. The result becomes a SRC_IN color filter on the play and pause icons
     * and the text color of the time, status, track and date labels.
     */
    private void applyTint(int color) {
        if (color == 0xFFFFFFFF) {
            int attr = ThemeResolver.resolveResourceId(this, R.attr.toolbar_theme);

            if (attr != 0) {
                Context toolbarContext = ThemeResolver.createThemedContext(this, attr);

                color = ThemeResolver.getTextColor(toolbarContext);
                tintColor = color;
            }
        }
        else {
            tintColor = color;
        }

        ImageView playView = findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentText = findViewById(R.id.time_current);

        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(tintColor);
        }

        TextView statusText = findViewById(R.id.status_text);

        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }

        TextView timeTotalText = findViewById(R.id.time_total);

        if (timeTotalText != null) {
            timeTotalText.setTextColor(tintColor);
        }

        TextView trackText = findViewById(R.id.track_text);

        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }

        TextView dateText = findViewById(R.id.date_text);

        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * True only with a bound cache service and a status other than QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING; for example NONE, CANCELLED, ERROR or PAUSED allow a new download.
     */
    private boolean canDownload(String file) {
        boolean canDownload = false;

        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(file);

            canDownload = (status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) &&
                    (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING);
        }

        return canDownload;
    }

    /**
     * False while the cache service is unbound; used for the Cancel download item in
     * updateMenuItems.
     */
    private boolean isDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }

        CacheStatus status = audioCacheService.getStatus(file);

        return (status == CacheStatus.DOWNLOADING);
    }

    /**
     * Also counts QUEUED, unlike isDownloading; used by onPrepareOptionsMenu and the context menu.
     * False while the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }

        CacheStatus status = audioCacheService.getStatus(file);

        return (status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING);
    }

    /**
     * Go to current track is shown only when the service is bound, a track is shown, the service
     * has this playlist and its current index differs from the shown track; the menu is
     * invalidated only when the visibility changes.
     */
    private void updateGoToItem() {
        if (goToCurrentTrackItem != null) {
            boolean isVisible = goToCurrentTrackItem.isVisible();
            boolean shouldBeVisible = (audioService != null) &&
                    (trackIndex != -1) && isPlayingPlaylist() && !isCurrentTrack();

            if (isVisible != shouldBeVisible) {
                goToCurrentTrackItem.setVisible(shouldBeVisible);

                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * True when the service holds this playlist and its playingIndex is the shown track, whether
     * that track is playing, paused or stopped; callers add isPlaying or isPaused checks where
     * they need them.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                (audioService.playingIndex == trackIndex);
    }

    /**
     * Uses the playlist's own current index, which follows the service only after
     * onServiceConnected has swapped in the service's playlist instance.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Same playlist as the service, whatever track it is on; Stop and Rewind act on this
     * condition, so they can affect another episode of the same list.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Connects the playback service and reconciles playlists: it fills the service when empty,
     * adopts the service's copy when equal, or takes over the service's playlist when this screen
     * has none.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service; when it yields null the method returns
            // early and serviceBound stays false.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();

            if (audioService == null) {
                return;
            }

            serviceBound = true;
            setupSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases: an empty service receives this playlist and player type 2; an equal
                // playlist is taken from the service; a different playlist replaces the service's
                // only when that one is not preparing, playing or paused, so an active episode of
                // another list keeps its place.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Keeps the service's own instance, so playlist.getCurrentIndex() follows the
                    // service's track changes.
                    playlist = servicePlaylist;
                }
                else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                        servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                        servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The menu is rebuilt so onPrepareOptionsMenu sees the service that is now bound.
                supportInvalidateOptionsMenu();

                // Returning to an episode that the service holds paused restarts the blink, which
                // onStop had stopped.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    AudioItem item = playlist.getCurrentItem();

                    if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            }
            else {
                // With no playlist of its own, the screen adopts the service's playlist when it is
                // non-empty, belongs to player type 2 and either names this class as className or
                // has a classSuffix contained in this class name, and then shows the service's
                // current track.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                        audioService.playerType == 2)
                {
                    String activityName = Podcast27448_Episode.this.getClass().getName();

                    if (activityName.equals(servicePlaylist.className) || activityName.contains(servicePlaylist.classSuffix)) {
                        playlist = servicePlaylist;

                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
    };

    /**
     * Connects the cache service, opens its files and refreshes the status, progress and menu of
     * the shown track.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            // cacheServiceBound is set even when the binder yields no service, so onStop still
            // unbinds.
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // Opens the shared cache file, then calls mergeAndDeleteFile with this podcast's
                // own file name; onStart repeats the same pair when the service is still bound.
                audioCacheService.openFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteFile("Podcast27448_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        refreshStatus(item.uri);

                        // The stored position is restored only when the service is not on this
                        // track; when it is, setupSeekBar and position broadcasts already show the
                        // live position and the stored one could be older.
                        boolean restorePosition = true;

                        if (audioService != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) &&
                                    (audioService.playingIndex == trackIndex))
                            {
                                restorePosition = false;
                            }
                        }

                        if (restorePosition) {
                            restoreProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }
    };

    /**
     * Moves the bar and the current time to the stored position. A stored 0, a missing entry or an
     * unbound cache service leaves both untouched; getSeekBar fills the seekBar field, which is
     * why the field is used directly after the check.
     */
    private void restoreProgress(String file) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(file);

            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);

                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The time label is made visible again after stopping, because the blink may have stopped on
     * its hidden phase. Nothing happens before the label has first been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once and schedules itself again after 1000 ms only while playing, so a
     * pause ends the loop after one last update that leaves the bar at the paused position. A
     * position of 0 or less shows 0:00. After onStop clears the seekBar field, a pending run does
     * nothing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isCurrent = ((playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            (audioService.playingIndex == trackIndex));

                    if (isCurrent) {
                        int position = audioService.getCurrentPosition();

                        if (position > 0) {
                            seekBar.setProgress(position);

                            setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            seekBar.setProgress(0);

                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Always looks the seek bar up again because onStop clears it. When the service is ready and
     * on this track, the bar's max and both time labels come from the service and polling starts
     * if it is playing. Otherwise the bar shows the cached progress of the shown episode, or 0
     * without a cache service. It then installs the drag listener and syncs the buttons; without a
     * bound service nothing changes, not even the listener.
     */
    private void setupSeekBar() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isCurrent = ((playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    (audioService.playingIndex == trackIndex));

            if (audioService.isPlayerReady() && isCurrent) {
                seekBar.setMax(audioService.getDuration());

                String time = "";
                int position = audioService.getCurrentPosition();

                if (position > 0) {
                    seekBar.setProgress(position);

                    time = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);

                    time = "0:00";
                }

                setCurrentTime(time);

                // The position variable is reused for the duration; a duration of 0 or less shows
                // 0:00 as the total.
                position = audioService.getDuration();

                if (position > 0) {
                    setTotalTime(TimeFormatter.format(position));
                }
                else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                AudioItem item = null;

                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    String time = "";

                    if (progress > 0) {
                        seekBar.setProgress(progress);

                        time = TimeFormatter.format(progress);
                    }
                    else {
                        seekBar.setProgress(0);

                        time = "0:00";
                    }

                    setCurrentTime(time);
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are handled, so setProgress calls from polling and
                        // broadcasts never feed back into seekTo. On a screen whose track is not
                        // playing, a drag only moves the bar and stores a new start position in
                        // the cache, and play later reads it from the bar through getSeekPosition.
                        if (fromUser && audioService != null) {
                            boolean isCurrent = ((playlist != null) &&
                                    playlist.isSameAs(audioService.getPlaylist()) &&
                                    (audioService.playingIndex == trackIndex));

                            if (isCurrent) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentUri(), progress);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

            // Pause is shown only when the service is playing this very track; playback of another
            // episode leaves Play visible here.
            updatePlayButtons(audioService.isPlaying() && isCurrent);
        }
    }

    /**
     * Shows exactly one of play and pause and points the container's click at the matching action,
     * so a tap on the controls toggles playback. Views are looked up lazily and skipped when
     * absent.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Lazily finds the download bar and hides it; nothing happens when the layout has none.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Pulls the current playback state from the bound service and applies the same button, seek
     * bar, blink and status updates as a STATE_CHANGED broadcast; it does nothing while the
     * service is unbound.
     */
    private void syncWithService() {
        if (audioService != null) {
            updatePlayButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlaybackState();

            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                setStatusText(resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                setStatusText(CacheStatus.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                setStatusText(resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null && item.isCacheable()) {
                        if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Zeroes the bar and shows 0:00; the stored progress in the cache is left untouched.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Makes index the shown track and fills the header from its item: title, x of y position,
     * publication date, description and duration, then cache status, stored progress, menu items
     * and service state. An index without an item leaves everything unchanged, including
     * trackIndex. Callers are onCreate, onStart, onNewIntent, the Go to current track option, the
     * service connection and track change broadcasts.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                trackIndex = index;

                String title = item.title;
                String description = item.description;
                String pubDateString = "";

                // A parsable pubDate becomes a relative span measured in minutes with abbreviated
                // units and months; an unparsable one is shown as the raw text, and a null or
                // empty one hides the date line.
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    Date date = DateParser.parse(item.pubDate);
                    Date now = new Date();

                    if (date != null) {
                        CharSequence relativeTimeSpanString =
                                DateUtils.getRelativeTimeSpanString(
                                        date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);

                        pubDateString = relativeTimeSpanString.toString();
                    }
                    else {
                        pubDateString = item.pubDate;
                    }
                }

                TextView titleText = findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = findViewById(R.id.track_text);

                if (trackIndex != -1 && playlist != null) {
                    // Positions are shown 1-based: trackIndex 0 in a playlist of 12 gives x_of_y
                    // with 1 and 12.
                    String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (trackText != null) {
                        trackText.setText(text);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = findViewById(R.id.date_text);

                if (pubDateString != null && pubDateString.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(pubDateString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = findViewById(R.id.description_text);

                if (descriptionText != null) {
                    // A null description shows no_description; an empty string is shown as it is.
                    descriptionText.setText((description == null)
                            ? getString(R.string.no_description)
                            : description);
                }

                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);

                String artist = "";

                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                refreshStatus(item.uri);

                // The download bar stays only while the cache reports DOWNLOADING for this URI, so
                // switching episodes does not leave another download's bar on screen.
                if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                restoreProgress(item.uri);

                // durationSeconds sets the total label and the bar maximum in milliseconds, for
                // example 90 seconds gives a max of 90000; a duration of 0 or less keeps the
                // previous values until setupSeekBar takes the duration from the service.
                int duration = item.durationSeconds;

                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(duration));

                    if (getSeekBar() != null) {
                        getSeekBar().setMax(duration * 1000);
                    }
                }

                updateGoToItem();
                updateMenuItems();
                // syncWithService comes after the cache-based status and progress above, so the
                // service's live state overrides them when it is bound.
                syncWithService();
                getActivityTitleForAnalytics();

                new StringBuilder("Podcast (")
                        .append(ClassNames.indexName(this, classIndex)).append(")");
            }
        }
    }

    /**
     * Starts the shown track. With a bound service it first hands over this playlist, player type
     * 2, cache status updates and play when ready. Local files and assets play at once; cacheable
     * items that are not live streams play from the cache when downloaded, stream in STREAM mode,
     * or else start a download. Other items get no play command. Every PLAY intent carries the
     * track index, player type 2 and the bar position as SEEK_TO, which is also stored as cached
     * progress.
     */
    private void play(PlaybackMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheStatusUpdates(true);
                audioService.setPlayWhenReady(true);
            }

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent("com.ralsator.souratalkahfmuhammadayyub.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);

                    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.PLAYER_TYPE", 2);

                    int position = getSeekPosition();

                    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.SEEK_TO", position);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, position);
                    }

                    setStatusText(CacheStatus.PLAYING);
                    startAndBind(intent);
                }
                else if (!item.type.isLiveStream() && item.isCacheable()) {
                    // Cacheable items need the cache service to decide between cache, stream and
                    // download; without it only a toast is shown.
                    if (audioCacheService != null) {
                        if (audioCacheService.isDownloaded(item.uri)) {
                            Intent intent = new Intent("com.ralsator.souratalkahfmuhammadayyub.audio.action.PLAY",
                                    null, getApplicationContext(), AudioService.class);

                            intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.PLAYER_TYPE", 2);

                            int position = getSeekPosition();

                            intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.uri, position);
                            // Status for a downloaded file: STREAMING only when the service is
                            // already on this URI and reports that it streams, otherwise PLAYING.
                            setStatusText(audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming()
                                    ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                            startAndBind(intent);

                            return;
                        }

                        if (mode == PlaybackMode.STREAM) {
                            Intent intent = new Intent("com.ralsator.souratalkahfmuhammadayyub.audio.action.PLAY",
                                    null, getApplicationContext(), AudioService.class);

                            intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.PLAYER_TYPE", 2);

                            int position = getSeekPosition();

                            intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.uri, position);
                            // Status in stream mode: PLAYING when the service is already on this
                            // URI and plays the cached file, otherwise STREAMING.
                            setStatusText(audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingCachedFile()
                                    ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                            startAndBind(intent);

                            return;
                        }

                        // Reached only when the mode is not STREAM and the file is not downloaded.
                        // Nothing happens when canDownload is false, for example while QUEUED or
                        // DOWNLOADING, or when the URI is null or empty.
                        if (canDownload(item.uri)) {
                            String uri = item.uri;

                            if (uri != null && uri.length() > 0) {
                                if (ConnectivityChecker.canAccessStorage()) {
                                    // The current bar position is stored as this episode's
                                    // progress before startDownload is called with the pending
                                    // intent from Podcast27448.createPlayPendingIntent; a false
                                    // result shows a toast.
                                    audioCacheService.setProgress(item.uri, getSeekPosition());

                                    if (!audioCacheService.startDownload(uri, false, true, Podcast27448.createPlayPendingIntent(
                                            this, playlist, trackIndex, item.title, RequestCodeGenerator.next()))) {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }

                                    return;
                                }

                                Toast.makeText(this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns the seek bar's progress as the start position, or 0 without a seek bar; getSeekBar
     * fills the field that is read here.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Lazily finds the total time label and skips the update when the layout has none.
     */
    private void setTotalTime(String time) {
        if (timeTotalText == null) {
            timeTotalText = findViewById(R.id.time_total);
        }

        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    /**
     * timeCurrentText is also read by the blink runnable and stopBlink, which do nothing until
     * this first lookup has filled it.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentText == null) {
            timeCurrentText = findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    /**
     * STOPPED and READY clear the line, while any other status shows its label; status must not be
     * null because its label is read.
     */
    private void setStatusText(CacheStatus status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.label(this));
            }
        }
    }

    /**
     * Free text such as buffering, byte progress or an error message; the next setStatusText call
     * replaces it.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns NONE while the cache service is unbound, so showTrack then hides the download bar.
     */
    private CacheStatus getCacheStatus(String file) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(file);
        }
        else {
            return CacheStatus.NONE;
        }
    }

    private TextView timeTotalText;
    private TextView timeCurrentText;

    /**
     * The ids are those added in onCreateContextMenu: 11 download and play, 12 download, 13 cancel
     * download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Any other id goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 14:
                // Stream forces STREAM mode whatever the preference is, while Play below uses the
                // preferred playbackMode.
                play(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();

                return true;

            case 15:
                play(playbackMode);
                getActivityTitleForAnalytics();

                return true;

            case 16:
                // Pause

                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }

                return true;

            case 17:
                // Stop

                if (isPlayingPlaylist()) {
                    Intent intent = new Intent("com.ralsator.souratalkahfmuhammadayyub.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;

            case 18:
                // Rewind

                if (isPlayingPlaylist()) {
                    // Rewind zeroes the service position and the cached progress of the playlist's
                    // current item, which may differ from the shown track; the bar is reset only
                    // when the shown track is the one in the service.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }

                return true;

            case 11:
                // Download and Play

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        int requestCode = RequestCodeGenerator.next();

                        PendingIntent pendingIntent = Podcast27448
                                .createPlayPendingIntent(
                                        this, playlist, trackIndex, audioItem.title, requestCode);

                        // Without a bound cache service, the same request goes out as a DOWNLOAD
                        // start command, with AUTOPLAY true and the pending intent as extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUri(),
                                    false, true, pendingIntent);
                        }
                        else {
                            Intent intent = new Intent("com.ralsator.souratalkahfmuhammadayyub.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.AUTOPLAY", true);
                            intent.putExtra(
                                    "com.ralsator.souratalkahfmuhammadayyub.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }

                return true;

            case 12:
                // Download

                if (audioCacheService != null) {
                    // download with false, and the fallback intent with AUTOPLAY false, both ask
                    // for a download without the autoplay pending intent.
                    audioCacheService.download(getCurrentUri(), false);
                }
                else {
                    Intent intent = new Intent("com.ralsator.souratalkahfmuhammadayyub.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.AUTOPLAY", false);

                    startService(intent);
                }

                return true;

            case 13:
                // Cancel Download

                if (audioCacheService != null) {
                    // Cancel has no intent fallback and does nothing unless the cache service is
                    // bound.
                    audioCacheService.cancelDownload(getCurrentUri());
                }

                return true;

            case 19:
                // Delete

                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                }
                else {
                    Intent intent = new Intent("com.ralsator.souratalkahfmuhammadayyub.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI", getCurrentUri());

                    startService(intent);
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the options menu and caches the four items that updateGoToItem, updateMenuItems and
     * onPrepareOptionsMenu toggle. When sharing is enabled, the share item is always shown as an
     * action with the share icon; otherwise it is removed from the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Sets up the screen in this order: inflate the controls stub, attach click listeners and
     * context menus to play, pause and the buttons container, find classIndex, pick up the track
     * index, load an ad, route volume keys to the music stream and apply the theme tint. Services
     * and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast27448_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);

            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);

            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Scans each class-name array for this podcast's full class name, built as package name
        // plus "." plus the entry; the first match sets classIndex and stops the scan. Example: an
        // array whose entry at index 2 is Podcast27448 under this package gives classIndex 2. With
        // no match classIndex is -1.
        if (classIndex == -1) {
            int[] classNamesArrayIds = new int[]{R.array.activity_000_classes};
            int l = classNamesArrayIds.length;

            for (int i = 0; i < l; i++) {
                String[] arr =
                        getResources().getStringArray(classNamesArrayIds[i]);
                String prefix = getPackageName() + ".";
                int index = -1;
                int n = arr.length;

                for (int j = 0; j < n; j++) {
                    String fullClassName = prefix + arr[j];

                    if ("com.ralsator.souratalkahfmuhammadayyub.Podcast27448".equals(fullClassName)) {
                        index = j;
                        break;
                    }
                }

                classIndex = index;
                if (classIndex != -1) {
                    break;
                }
            }
        }

        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing. The restored index is shown by
            // onStart once the playlist has been loaded from the manager.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast27448_PlaylistManager.getCurrentPlaylist();

                showTrack(index);
            }
        }

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

        // Volume keys on this screen adjust the music stream even while nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 0xFFFFFFFF makes applyTint use the toolbar theme's text color until onToolbarSwatchReady
        // supplies another.
        applyTint(0xFFFFFFFF);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Paired with the "Track" read in onCreate so the shown episode survives recreation.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Recomputes visibility each time the menu is prepared. Go to current track shows when the
     * service has this playlist and its current index is valid and differs from the shown track.
     * Download, Cancel download and Delete need downloadsEnabled, a bound cache service and a
     * playlist; here Cancel also counts QUEUED, unlike in updateMenuItems, and all three are
     * hidden otherwise.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            boolean shouldBeVisible = false;

            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();

                if (isSamePlaylist && currentTrackIndex != -1 &&
                        currentTrackIndex != trackIndex)
                {
                    shouldBeVisible = true;
                }
            }

            goToCurrentTrackItem.setVisible(shouldBeVisible);
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isVisible = (item != null) &&
                    item.isCacheable() && !audioCacheService.isDownloaded(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(isVisible && canDownload(uri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isVisible && isQueuedOrDownloading(uri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isCacheable() && audioCacheService.isDownloaded(getCurrentUri()));
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;

        if (id == R.id.stop) {
            if (isPlayingPlaylist()) {
                intent = new Intent("com.ralsator.souratalkahfmuhammadayyub.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }

            return true;
        }
        else if (id == R.id.rewind) {
            if (isPlayingPlaylist()) {
                audioService.seekTo(0);

                if (audioCacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    if (audioItem != null) {
                        audioCacheService.setProgress(audioItem.uri, 0);
                    }
                }

                if (getSeekBar() != null && isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);

                    setCurrentTime("0:00");
                }
            }

            return true;
        }
        else if (id == R.id.goto_current_track) {
            if (playlist != null) {
                // -1 means the playlist has no current track, which shows a toast instead of
                // switching.
                int index = playlist.getCurrentIndex();

                if (index != -1) {
                    showTrack(index);

                    return true;
                }

                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return true;
        }
        else if (id == R.id.download) {
            if (audioCacheService != null) {
                audioCacheService.download(getCurrentUri(), false);
            }
            else {
                intent = new Intent("com.ralsator.souratalkahfmuhammadayyub.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.AUTOPLAY", false);

                startService(intent);
            }

            return true;
        }
        else if (id == R.id.cancel_download) {
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentUri());
            }

            return true;
        }
        else if (id == R.id.delete) {
            if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(getCurrentUri());
            }
            else {
                intent = new Intent("com.ralsator.souratalkahfmuhammadayyub.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI", getCurrentUri());

                startService(intent);
            }

            return true;
        }
        else if (id == R.id.share) {
            // Starts from the screen title; with a playlist it is replaced by the text built from
            // the shown episode.
            String podcast = getTitle().toString();
            String shareText = "";

            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    String episode = audioItem.title;
                    String author = audioItem.artist;
                    String showName = audioItem.album;
                    String episodePubDate = audioItem.pubDate;

                    boolean hasAuthor = author != null && author.length() > 0;
                    boolean hasShow = showName != null && showName.length() > 0;
                    boolean hasPubDate = episodePubDate != null && episodePubDate.length() > 0;

                    // Builds "title (details) uri", where details join author, show name and a
                    // formatted date with commas, skipping missing parts and an unparsable date.
                    // Example: author A, no show and a parsable date D give "title (A, D) uri";
                    // with none of the three the text is "title uri".
                    if (hasAuthor || hasShow || hasPubDate) {
                        episode += " (";

                        if (hasAuthor) {
                            episode += author;

                            if (hasShow) {
                                episode += ", " + showName;
                            }

                            if (hasPubDate) {
                                Date date = DateParser.parse(episodePubDate);

                                if (date != null) {
                                    episode += ", " +
                                            DateUtils.formatDateTime(this, date.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE |
                                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if (hasShow) {
                            episode += showName;

                            if (hasPubDate) {
                                Date date = DateParser.parse(episodePubDate);

                                if (date != null) {
                                    episode += ", " +
                                            DateUtils.formatDateTime(this,
                                                    date.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE |
                                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if (hasPubDate) {
                            Date date = DateParser.parse(episodePubDate);

                            if (date != null) {
                                episode += DateUtils.formatDateTime(
                                        this,
                                        date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }

                        episode += ")";
                    }

                    episode += " ";
                    shareText = episode + audioItem.uri;
                }

                podcast = shareText;
            }

            // Shares through ACTION_SEND as plain text, with the built text placed inside the
            // listening_to string.
            intent = new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.listening_to, podcast));

            startActivity(intent);

            return true;
        }
        else if (id == R.id.preferences) {
            // Opens the podcast preferences; the changed play mode is read again in the next
            // onStart.
            startActivity(new Intent(this, PodcastPreferences.class));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Adds items for the shown track's cache and playback state, each id at most once; only the
     * header is set without a bound cache service and a playlist. A cacheable, not downloaded item
     * gets download options when allowed, cancel while queued or downloading, stream unless
     * already streaming, downloading, downloaded, playing or paused, and pause or stop when live
     * in the service; Play is not offered there. Otherwise Play appears unless this track plays.
     * Rewind needs bar progress above 0 and Delete a downloaded file.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        int resId = R.string.audio_context_menu_title;

        menu.setHeaderTitle(resId);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null && item.isCacheable() && !audioCacheService.isDownloaded(getCurrentUri())) {
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    resId = R.string.audio_context_menu_download_and_play;

                    addMenuItemIfAbsent(menu, 11, resId);

                    resId = R.string.audio_context_menu_download;

                    addMenuItemIfAbsent(menu, 12, resId);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    resId = R.string.audio_context_menu_cancel_download;

                    addMenuItemIfAbsent(menu, 13, resId);
                }

                boolean canStream = false;
                String file = getCurrentUri();

                if (audioCacheService != null) {
                    CacheStatus status = audioCacheService.getStatus(file);

                    if (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING &&
                            status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING &&
                            status != CacheStatus.PAUSED)
                    {
                        canStream = true;
                    }
                }

                if (canStream) {
                    resId = R.string.audio_context_menu_stream;

                    addMenuItemIfAbsent(menu, 14, resId);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    resId = R.string.audio_context_menu_pause;

                    addMenuItemIfAbsent(menu, 16, resId);
                }

                if (isPlayingCurrentTrack() &&
                        (audioService.isPlaying() || audioService.isPaused()))
                {
                    resId = R.string.audio_context_menu_stop;

                    addMenuItemIfAbsent(menu, 17, resId);
                }
            }
            else if (audioService == null) {
                // With no service bound isPlayingCurrentTrack is false, so this condition holds
                // and Play is always added.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    resId = R.string.audio_context_menu_play;

                    addMenuItemIfAbsent(menu, 15, resId);
                }
            }
            else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    resId = R.string.audio_context_menu_play;

                    addMenuItemIfAbsent(menu, 15, resId);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    resId = R.string.audio_context_menu_pause;

                    addMenuItemIfAbsent(menu, 16, resId);
                }

                if (isPlayingCurrentTrack() &&
                        (audioService.isPlaying() || audioService.isPaused()))
                {
                    resId = R.string.audio_context_menu_stop;

                    addMenuItemIfAbsent(menu, 17, resId);
                }
            }

            if (seekBar != null && seekBar.getProgress() > 0) {
                resId = R.string.audio_context_menu_rewind;

                addMenuItemIfAbsent(menu, 18, resId);
            }

            if (audioCacheService.isDownloaded(getCurrentUri())) {
                resId = R.string.audio_context_menu_delete;

                addMenuItemIfAbsent(menu, 19, resId);
            }
        }
    }

    /**
     * Loads the playlist from the manager if needed and shows the saved or intent track, reads the
     * play mode, binds the playback service, starts and binds the cache service or reopens its
     * files when still bound, registers the three local receivers and finally sets up the seek
     * bar. The receiver fields double as registration flags, so a second onStart without onStop
     * registers nothing twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast27448_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();

                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);

                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStartRequested) {
            // BIND_AUTO_CREATE creates the playback service for the bind only; the START intent is
            // not sent as a start command here, and startAndBind starts the service when playback
            // begins.
            serviceStartRequested = true;

            Intent intent = new Intent("com.ralsator.souratalkahfmuhammadayyub.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.PLAYER_TYPE", 2);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("com.ralsator.souratalkahfmuhammadayyub.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            // The cache service is started as well as bound, so unbinding in onStop does not stop
            // it.
            startService(intent);

            bindService(intent, audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound) {
            // Still bound from before: reopen the shared cache file and merge this podcast's file
            // again, as the connection callback does on first connect.
            if (audioCacheService != null) {
                audioCacheService.openFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteFile("Podcast27448_cache.dat");
            }
        }

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent through
        // that manager inside this process reach them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralsator.souratalkahfmuhammadayyub.broadcast.STATE_CHANGED");

            filter.addAction("com.ralsator.souratalkahfmuhammadayyub.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralsator.souratalkahfmuhammadayyub.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralsator.souratalkahfmuhammadayyub.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralsator.souratalkahfmuhammadayyub.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralsator.souratalkahfmuhammadayyub.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.ralsator.souratalkahfmuhammadayyub.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ralsator.souratalkahfmuhammadayyub.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ralsator.souratalkahfmuhammadayyub.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.DELETED");
            filter.addAction("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.ERROR");
            filter.addAction("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.LOADED");
            filter.addAction("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // On a first start the services are not connected yet, so this leaves the bar alone;
        // onServiceConnected calls it again.
        setupSeekBar();
    }

    /**
     * Saves the cache first, while audioCacheService is still set, then unbinds both services and
     * resets their flags so the next onStart binds again, unregisters the receivers and drops the
     * view references that setupSeekBar and the status setters look up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestCacheSave(this, audioCacheService);

        if (serviceBound) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceStartRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);

            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // The blink restarts with the service connection in onStart.
        stopBlink();

        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reuses this instance for a new episode: the intent replaces getIntent for later onStart
     * calls, the manager's current playlist replaces the held one when there is one, and a
     * TRACK_INDEX other than -1 is shown at once.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast27448_PlaylistManager.getCurrentPlaylist();

            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);

            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same container when the superclass reports a delayed load.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * A swatch of 0xFFFFFFFF leaves the controls and header backgrounds unchanged; titleRgb always
     * goes to applyTint, which turns 0xFFFFFFFF into the theme text color.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleRgb) {
        if (rgb != 0xFFFFFFFF) {
            toolbarColor = rgb;

            LinearLayout musicControlsHolder =
                    findViewById(R.id.music_controls);

            if (musicControlsHolder != null) {
                musicControlsHolder.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeContainer =
                    findViewById(R.id.episode_header);

            if (episodeContainer != null) {
                episodeContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyTint(titleRgb);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * The same array that onCreate scans to find classIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27448_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
