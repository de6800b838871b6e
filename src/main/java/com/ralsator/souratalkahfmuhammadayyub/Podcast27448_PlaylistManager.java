/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file,
 * EXPAND builds a fuller playlist from string-array resources, and SAVE writes the current
 * playlist out. Every step records a PlaylistStatus in a field and in SharedPreferences, so other
 * components can query progress through the static helpers even when the service is not running.
 * Results go out as local broadcasts. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come first.
 * CANCEL is acted on in onStartCommand, before queueing, by setting flags that the worker thread
 * checks.
 */
package com.ralsator.souratalkahfmuhammadayyub;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.ralsator.souratalkahfmuhammadayyub.Playlist.PlaylistExpander;
import com.ralsator.souratalkahfmuhammadayyub.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast27448_PlaylistManager extends IntentService {
    /**
     * Common start of every action name. getPrefix() returns this followed by "PlaylistManager.".
     */
    public static final String ACTION_PREFIX = "com.ralsator.souratalkahfmuhammadayyub.Podcast27448.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PREFIX = "com.ralsator.souratalkahfmuhammadayyub.Podcast27448.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "PlaylistManager.broadcast.ERROR";
    /**
     * Name of the preferences file that holds the persisted status under KEY_STATUS.
     */
    public static final String SHARED_PREFERENCES = BROADCAST_PREFIX + "PlaylistManager";
    public static final String KEY_STATUS = "STATUS";
    public static final String EXTRA_PREFIX = "com.ralsator.souratalkahfmuhammadayyub.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Static, so the playlist stays in the process after this service instance stops. EXPAND and
     * SAVE both depend on it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread. setStatus also keeps the persisted copy in step with it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL on the main thread and read by the worker. Only ever assigned true, so it
     * stays set for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * The loader currently in use. It is kept in a field so that CANCEL and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile PlaylistLoader playlistStore;
    private volatile PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Podcast27448_PlaylistManager() {
        super("Podcast27448_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age. Without the extra,
     * onHandleIntent would apply a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast27448_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);

        return intent;
    }

    /**
     * Reads the persisted status, so it works from any component without a running service. It
     * returns UNKNOWN when the key is absent. The stored string must be a PlaylistStatus name, or
     * valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        return ACTION_PREFIX + "PlaylistManager" + ".";
    }

    /**
     * Returns a playlist only if the read neither failed nor was cancelled and the file is young
     * enough. The age is the current time minus the stored timestamp. For example, with max
     * 86,400,000 (one day) and a file written 2 h ago, the age is 7,200,000, so the result is
     * FRESH. At 25 h old it is STALE and null is returned. A negative age is also STALE unless
     * max_age_millis <= 0.
     */
    private Playlist loadPlaylist(String filename, long max_age_millis) {
        playlistStore = new PlaylistLoader();
        if (playlistStore == null) return null;

        Playlist playlist = null;
        try {
            // The time is taken before reading, so the duration of the read does not count toward
            // the age.
            long current_time = System.currentTimeMillis();
            playlistStore.read(this, filename);
            // A cancelled read that did not fail sets no status here. The caller detects the
            // cancellation and reports it.
            if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                long age = current_time - playlistStore.timestamp;
                if (max_age_millis <= 0 || (age >= 0 && age <= max_age_millis)) {
                    playlist = playlistStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before the LOADED broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (playlistStore.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // A missing file gets its own status, separate from other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * A null playlist or an empty filename gives ERROR_SAVING without writing anything. Either
     * way, the outcome is reported by reading back the status field that was just set.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename))
            setStatus(PlaylistStatus.ERROR_SAVING);
        else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistLoader(playlist);
            if (playlistStore == null) return;
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
            }
        }

        if (status == PlaylistStatus.SAVED)
            sendPlaylistSaved(filename);
        else if (status == PlaylistStatus.ERROR_SAVING)
            sendError(filename, null);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell which failure happened. The filename
     * and playlist id are added only when they are non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the status is on disk before the next step runs and
     * another component can read it at once.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * All status changes pass through here, so the in-memory and persisted values match.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled only when no save is under way, so a write that has started can
        // finish. A running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
            playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any validation, so isLoadingOrExpanding turns true
                // straight away.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long max_age_millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, max_age_millis);

                // Cancellation is checked after the load and wins over any result. It replaces a
                // FRESH status that loadPlaylist already set.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent intent_out = new Intent();
                        intent_out.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent_out.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before broadcasting, so receivers that call
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        intent_out.putExtra(EXTRA_FILENAME, filename);
                        intent_out.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent_out);
                    }
                } else {
                    Intent intent_out = new Intent();
                    intent_out.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent_out.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    intent_out.putExtra(EXTRA_STATUS, status.name());
                    intent_out.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent_out);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever playlist an earlier LOAD or setCurrentPlaylist left
                // here.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }

                // The original id is kept so that failures are reported against the playlist that
                // was asked for.
                final String unexpandedId = playlist.id;
                boolean save_after_expanding = false;

                // The caller must supply all four array resource ids. A missing extra defaults to
                // 0.
                final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check. Saving then runs, and savePlaylist reports
                // ERROR_SAVING.
                if (!"".equals(filename))
                    save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist_out = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlist.id);
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before the long expand call, so
                        // CANCEL or onDestroy can stop it midway.
                        expander = new PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(files_res_id);
                            String[] titles = resources.getStringArray(titles_res_id);
                            String[] descriptions = resources.getStringArray(descriptions_res_id);
                            String[] track_types = resources.getStringArray(track_types_res_id);
                            PlaylistExpander playlistExpander = expander;
                            // The new playlist inherits its metadata from the source playlist.
                            // Only the tracks come from the resources.
                            playlistExpander.author = playlist.author;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.description = playlist.description;
                            playlistExpander.website = playlist.website;
                            playlist_out = playlistExpander.expand(files, titles, descriptions, track_types).build();
                        }
                    }
                }

                // Cancellation during expansion is reported with the unexpanded id, and no
                // playlist replaces the current one.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, unexpandedId);
                    return;
                }

                if (playlist_out != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then currentPlaylist is replaced and the
                    // EXPANDED broadcast is sent.
                    AudioService.onPlaylistExpanded(playlist_out);
                    if (playlist_out != null) {
                        Intent intent_out = new Intent();
                        intent_out.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent_out.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist_out;
                        intent_out.putExtra(EXTRA_PLAYLIST_ID, playlist_out.id);
                        broadcastManager.sendBroadcast(intent_out);
                    }

                    // Saving after the broadcast means any SAVED or error broadcast follows
                    // EXPANDED.
                    if (save_after_expanding) savePlaylist(playlist_out, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, unexpandedId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or an empty filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
}
