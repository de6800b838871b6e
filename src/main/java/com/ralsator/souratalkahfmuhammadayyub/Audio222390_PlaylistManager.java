/*
 * An IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves it, handling one request at a time on its worker thread.
 * onStartCommand acts on cancel requests at once on the main thread, flagging the service and the
 * active loader or expander, while onHandleIntent dispatches load, expand and save actions. Each
 * status change is held in a volatile field and persisted to private SharedPreferences, so the
 * static query methods can read it from other components. Results go out as local broadcasts; a
 * loaded or expanded playlist is also stored in a static field and passed to AudioService.
 */
package com.ralsator.souratalkahfmuhammadayyub;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ralsator.souratalkahfmuhammadayyub.Playlist.PlaylistExpander;
import com.ralsator.souratalkahfmuhammadayyub.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio222390_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts are built from PREFIX, while extras are built from EXTRA_PREFIX, so a
     * receiver must read extras with the EXTRA_PREFIX keys rather than with PREFIX.
     */
    private static final String PREFIX = "com.ralsator.souratalkahfmuhammadayyub.Audio222390.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.ralsator.souratalkahfmuhammadayyub.PlaylistManager.";
    private static final String ACTION_LOAD          = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND        = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE          = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL        = PREFIX + "action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED     = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR               = PREFIX + "broadcast.ERROR";

    // in
    // load
    private static final String EXTRA_FILENAME		= EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    // expand
    private static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    // Output
    private static final String EXTRA_STATUS        = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID   = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * The status is persisted under this key, in the preferences file named by SHARED_PREFS_KEY.
     */
    private static final String STATUS_PREFS_KEY = "STATUS";
    private static final String SHARED_PREFS_KEY = "com.ralsator.souratalkahfmuhammadayyub.Audio222390.PlaylistManager";

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads and writes them on the worker thread.
     */
    private volatile PlaylistLoader  playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives a single service instance; expand reads it, load and expand
     * replace it, and the static accessors share it with other classes.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    public Audio222390_PlaylistManager() {
        super("Audio222390_PlaylistManager");
    }

    /**
     * Builds an explicit intent addressed to this service for the load action.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio222390_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Disable max age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Replaces the loader field so that onStartCommand and onDestroy can cancel this read. It
     * returns null when the copy is stale, the read failed or was cancelled, or the file is
     * missing; on cancellation no status is set, so the caller's LOADING remains until it checks
     * for cancellation.
     */
    private Playlist load(String filename, long maxMillis) {
        playlistLoader = new PlaylistLoader();

        Playlist playlist = null;

        if (playlistLoader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long dt = now - playlistLoader.timestamp;
                    // With the default 86,400,000 ms limit and a timestamp 25 hours old, dt is
                    // 90,000,000 and the copy is STALE. A negative dt, meaning a timestamp in the
                    // future, also counts as stale. A maxMillis of 0 or less skips the check.
                    if (maxMillis > 0 && (dt < 0 || dt > maxMillis)) {
                        // Cached copy is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been persisted yet. Values are written only through
     * status.name() in this class; valueOf throws IllegalArgumentException for any other string.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREFS_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The broadcast action constants are private, so other components need this prefix to build
     * matching action strings.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename becomes ERROR_SAVING plus an error broadcast;
     * the filename extra is left out when it is null. The write reuses the loader field, which is
     * why onDestroy leaves that field alone while the status is SAVING.
     */
    private void save(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new PlaylistLoader(playlist);

        if (playlistLoader != null) {
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * Every status change goes through here, so the field and the persisted value move together
     * and the static queries see the same transitions.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(STATUS_PREFS_KEY, status);
    }

    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a getStatus call made right after this sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * The current status name is included so that one error action can carry several causes, such
     * as ERROR_SAVING, CANCELLED_LOADING or ERROR_EXPANDING; the filename and playlist id extras
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the instance field, so they work from any
     * component without a reference to the service; they reflect the last status written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Use the local broadcast manager to communicate with other components within the app
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is cancelled by setting its state directly, except while the status is SAVING, so
     * a write in progress is not cut off that way. The expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // Stop loading and expanding if possible
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time, so load, expand and
     * save never overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is validated, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Will not rebuild/fetch a cached copy if older than this
                final Long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = load(filename, maxAgeMillis);
                // Cancellation is checked after load returns, so a cancel that arrives during the
                // read turns any result into CANCELLED_LOADING.
                if (cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent intentToBroadcast = new Intent();
                        intentToBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast is sent, so a receiver
                        // that calls getCurrentPlaylist gets the new one.
                        currentPlaylist = playlist;
                        intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
                        intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(intentToBroadcast);
                    }
                    return;
                }
                // Reached when load returned null without a cancellation; the status extra tells
                // receivers why, for example STALE, NOT_FOUND or ERROR_LOADING.
                Intent intentToBroadcast = new Intent();
                intentToBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
                intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intentToBroadcast);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist that a load or an earlier expand left in the
                // static field; with none, it ends in ERROR_EXPANDING with no id.
                Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Missing ids default to 0. getStringArray throws Resources.NotFoundException
                    // for an id that names no string array, and this code does not catch that
                    // exception, so callers should supply all four ids.
                    int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename       = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set save is
                    // true and save() then reports ERROR_SAVING; only an empty string turns saving
                    // off here.
                    boolean save          = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expansion, so a cancel
                            // from onStartCommand or onDestroy can reach it while expand and build
                            // run.
                            playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes   = resources.getStringArray(trackTypesResId);
                                PlaylistExpander expander = playlistExpander;
                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                // The four arrays are passed in parallel, in files, titles,
                                // descriptions, track types order, and build() produces the new
                                // playlist.
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel from onStartCommand during expand/build takes precedence over a
                    // built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // EXPANDED is persisted and AudioService is notified before the broadcast goes
                    // out.
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent intentToBroadcast = new Intent();
                            intentToBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only after onPlaylistExpanded has
                            // been called with the new one.
                            currentPlaylist = newPlaylist;
                            intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(intentToBroadcast);
                        }
                        // Saving happens after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error for the save.
                        if (save) {
                            // Save after expanding
                            save(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save() sets SAVING again and moves to ERROR_SAVING if there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                save(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
     * loader or expander that the worker thread is busy with. The cancel intent is still passed to
     * super, so it is queued and later reaches onHandleIntent, which does nothing with it.
     * stopSelf then leads to onDestroy, which repeats the cancellation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
