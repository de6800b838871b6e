/*
 * Shows one fixed playlist of audio tracks in a list, with play, pause, previous, next, shuffle
 * and repeat controls, a seek bar, per-track context actions and a track info dialog. Playback
 * runs in a bound AudioService: the activity installs its Playlist object in the service and sends
 * it action intents, and local broadcasts from the service drive the controls back through
 * AudioServiceReceiver. Loading, expanding and saving the playlist happen in the
 * Audio222390_PlaylistManager service, which hands the resulting Playlist over through its static
 * current playlist and announces it by broadcast to PlaylistManagerReceiver. Shuffle and repeat
 * choices are kept in shared preferences and pushed to both the activity's and the service's
 * playlist. onCreate builds or requests the playlist, onStart binds the service and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters them again.
 */
package com.ralsator.souratalkahfmuhammadayyub;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons and the TrackListAdapter's item
 * click and context menu listener, so row taps arrive in onItemClick and row menus are built in
 * onCreateItemContextMenu.
 */
public class Audio222390 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ItemContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
     * from the view, onCreate restores it, showTrackInfo resets it to 0 for a new item, and
     * onPrepareDialog posts a scrollTo with it so the scroll runs after the dialog's layout is
     * done.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    /**
     * Item whose track info is being fetched. It is set before GETTING_TRACK_INFO_DIALOG is shown
     * and cleared by showTrackInfo, by cancelling the progress dialog, by a failed asset open and
     * in onDestroy. It is saved in the bundle, and a non-null restored value makes onCreate treat
     * the start as a restore for the loadPlaylist age.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Static, so every instance of this activity shares the one checker that isParentReachable
     * queries.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate looks the id up once and the share actions pass it to
     * AppInfo.getAppName for the fallback share text.
     */
    int appNameResId = -1;
    /**
     * Context menu group and track number remembered while a runtime permission request or the
     * write-settings screen is outstanding, so the result callbacks know what to set. -1 in either
     * field means nothing is pending; each dialog button, cancel and result path resets both.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    protected LinearLayoutManager layoutManager;

    /**
     * True when the track resources need the playlist manager to expand them. It decides in
     * onCreate whether to load a saved file or build the list directly, whether onRestart reloads,
     * and whether onStop saves a copy; it is kept across recreation in the bundle.
     */
    private boolean playlistExpandable;

    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Both colors start as white with alpha 0xdf and are replaced by applyColors, first in
     * onCreate from the toolbar theme and later when the toolbar swatch is ready.
     */
    private int activeColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;
    /**
     * Dialog ids for the managed dialogs; showDialog and removeDialog use them, and onCreateDialog
     * and onPrepareDialog switch on them.
     */
    private static final int
            TRACK_INFO_DIALOG = 2,
            GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate to rebuild the track
     * info dialog, the refresh state and the status text after recreation.
     */
    private static final String
            EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo",
            EXTRA_LAST_BAD7_HTML = "LastBad7Html",
            EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo",
            EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle",
            EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum",
            EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist",
            EXTRA_TRACK_INFO_YEAR = "TrackInfoYear",
            EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
            EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
            EXTRA_TRACK_INFO_SCROLLY = "TrackInfoScrollY",
            EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady",
            EXTRA_NEED_REFRESH = "NeedRefreshAction",
            EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable",
            EXTRA_STATUS_TEXT = "StatusText";

    /**
     * Action, extra and broadcast names exchanged with Audio222390_PlaylistManager. The broadcast
     * names must match those the manager sends, because onStart registers PlaylistManagerReceiver
     * for exactly these five actions.
     */
    private static final String
            PM_ACTION_LOAD = "com.ralsator.souratalkahfmuhammadayyub.Audio222390.PlaylistManager.action.LOAD",
            PM_ACTION_EXPAND = "com.ralsator.souratalkahfmuhammadayyub.Audio222390.PlaylistManager.action.EXPAND",
            PM_ACTION_SAVE = "com.ralsator.souratalkahfmuhammadayyub.Audio222390.PlaylistManager.action.SAVE",
            PM_EXTRA_FILENAME = "com.ralsator.souratalkahfmuhammadayyub.PlaylistManager.extra.FILENAME",
            PM_EXTRA_MAX_AGE_MILLISECS = "com.ralsator.souratalkahfmuhammadayyub.PlaylistManager.extra.MAX_AGE_MILLISECS",
            PM_EXTRA_FILES_RES_ID = "com.ralsator.souratalkahfmuhammadayyub.PlaylistManager.extra.FILES_RES_ID",
            PM_EXTRA_TITLES_RES_ID = "com.ralsator.souratalkahfmuhammadayyub.PlaylistManager.extra.TITLES_RES_ID",
            PM_EXTRA_DESCRIPTIONS_RES_ID = "com.ralsator.souratalkahfmuhammadayyub.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            PM_EXTRA_TRACK_TYPES_RES_ID = "com.ralsator.souratalkahfmuhammadayyub.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            PM_EXTRA_SAVE_AFTER_EXPANDING = "com.ralsator.souratalkahfmuhammadayyub.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            PM_EXTRA_STATUS = "com.ralsator.souratalkahfmuhammadayyub.PlaylistManager.extra.STATUS",
            PM_PLAYLIST_LOADED = "com.ralsator.souratalkahfmuhammadayyub.Audio222390.PlaylistManager.broadcast.PLAYLIST_LOADED",
            PM_PLAYLIST_NOT_LOADED = "com.ralsator.souratalkahfmuhammadayyub.Audio222390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            PM_PLAYLIST_SAVED = "com.ralsator.souratalkahfmuhammadayyub.Audio222390.PlaylistManager.broadcast.PLAYLIST_SAVED",
            PM_PLAYLIST_EXPANDED = "com.ralsator.souratalkahfmuhammadayyub.Audio222390.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            PM_ERROR = "com.ralsator.souratalkahfmuhammadayyub.Audio222390.PlaylistManager.broadcast.ERROR";

    /**
     * Action, extra and broadcast names exchanged with AudioService, AudioCacheService and
     * SetRingtoneService. AudioServiceReceiver and SetRingtoneReceiver are registered for the
     * broadcast names in onStart, and the intents built in this class carry the extras.
     */
    private static final String
            ACTION_PLAY = "com.ralsator.souratalkahfmuhammadayyub.audio.action.PLAY",
            ACTION_START = "com.ralsator.souratalkahfmuhammadayyub.audio.action.START",
            ACTION_CACHE_DOWNLOAD = "com.ralsator.souratalkahfmuhammadayyub.AudioCache.action.DOWNLOAD",
            ACTION_CACHE_DELETE = "com.ralsator.souratalkahfmuhammadayyub.AudioCache.action.DELETE",
            EXTRA_TRACK_INDEX = "com.ralsator.souratalkahfmuhammadayyub.extra.TRACK_INDEX",
            EXTRA_PLAYER_TYPE = "com.ralsator.souratalkahfmuhammadayyub.extra.PLAYER_TYPE",
            EXTRA_PLAYLIST_ID = "com.ralsator.souratalkahfmuhammadayyub.extra.PLAYLIST_ID",
            EXTRA_PLAYLIST_MANAGER_PREFIX = "com.ralsator.souratalkahfmuhammadayyub.extra.PLAYLIST_MANAGER_PREFIX",
            EXTRA_TITLE = "com.ralsator.souratalkahfmuhammadayyub.extra.TITLE",
            EXTRA_PLAYLIST_LOAD_INTENT = "com.ralsator.souratalkahfmuhammadayyub.extra.PLAYLIST_LOAD_INTENT",
            EXTRA_FROM_URI = "com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI",
            EXTRA_AUTOPLAY = "com.ralsator.souratalkahfmuhammadayyub.extra.AUTOPLAY",
            EXTRA_AUTOPLAY_INTENT = "com.ralsator.souratalkahfmuhammadayyub.extra.AUTOPLAY_INTENT",
            EXTRA_STATE = "com.ralsator.souratalkahfmuhammadayyub.extra.STATE",
            EXTRA_SEEK_POSITION = "com.ralsator.souratalkahfmuhammadayyub.extra.SEEK_POSITION",
            EXTRA_NOW_PLAYING_TEXT = "com.ralsator.souratalkahfmuhammadayyub.extra.NOW_PLAYING_TEXT",
            EXTRA_ERROR_MESSAGE = "com.ralsator.souratalkahfmuhammadayyub.extra.ERROR_MESSAGE",
            BROADCAST_STATE_CHANGED = "com.ralsator.souratalkahfmuhammadayyub.broadcast.STATE_CHANGED",
            BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ralsator.souratalkahfmuhammadayyub.broadcast.NOW_PLAYING_TEXT_CHANGED",
            BROADCAST_POSITION_CHANGED = "com.ralsator.souratalkahfmuhammadayyub.broadcast.POSITION_CHANGED",
            BROADCAST_TRACK_CHANGED = "com.ralsator.souratalkahfmuhammadayyub.broadcast.TRACK_CHANGED",
            BROADCAST_ERROR = "com.ralsator.souratalkahfmuhammadayyub.broadcast.ERROR",
            RINGTONE_AUDIO_ITEM = "com.ralsator.souratalkahfmuhammadayyub.SetRingtoneService.AUDIO_ITEM",
            RINGTONE_AUDIO_FOLDER = "com.ralsator.souratalkahfmuhammadayyub.SetRingtoneService.AUDIO_FOLDER",
            RINGTONE_TYPE = "com.ralsator.souratalkahfmuhammadayyub.SetRingtoneService.RINGTONE_TYPE",
            RINGTONE_SET = "com.ralsator.souratalkahfmuhammadayyub.SetRingtoneService.RINGTONE_SET",
            RINGTONE_ERROR = "com.ralsator.souratalkahfmuhammadayyub.SetRingtoneService.ERROR";

    /**
     * Sound types passed to SetRingtoneService in the RINGTONE_TYPE extra. getSoundTypeName maps
     * exactly these three values to display names and throws for any other value.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * serviceBound is true from onServiceConnected until unbind in onStop or a disconnect;
     * bindRequested stops onStart and playTrack from issuing a second bind while one is pending.
     * The enabled flags decide which entries the track context menu and the options menu offer.
     */
    private boolean serviceBound = false, bindRequested = false, ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareMenuEnabled = true;
    /**
     * Visibility to apply on the next blink tick; the blink runnable flips it after each use so
     * the current time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Constructed with the activity on the main thread, so runnables posted to it run on the main
     * thread; showTrackInfo and the asset error path use it to touch dialogs and toasts from a
     * task callback.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the EXTRA_AUTOPLAY_TRACK intent extra, -1 for none. refreshList or
     * onServiceConnected plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The activity's playlist. It can be replaced by the service's own Playlist object when both
     * describe the same list, so state changes made by the service are visible through this field
     * and the adapter.
     */
    private Playlist playlist;
    private AudioService audioService;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service rather than the service itself; get()
            // can yield null, which is why every later use checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();

            // if player is currently paused, start the blink timer
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null)
                blinkTimer.start();

            // if the service doesn't have a playlist, set it
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this activity's list, with player type 0 and cache status
                // updates off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setCacheStatusUpdates(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setCacheStatusUpdates(false);
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit autoplay track wins over autoPlayFirst; both are cleared afterwards,
                // so binding again later does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // getShuffleMode and getRepeatMode prefer the stored preferences, so after binding the
            // icons show the saved choice rather than whatever the service last used.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    /**
     * Connection to AudioCacheService. On connect it opens the shared cache database file and then
     * merges this activity's own cache file into it; the merge call comes second because it writes
     * into the file opened first.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.openFile(DATABASE_NAME);
            audioCacheService.mergeAndDeleteFile(CACHE_FILE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheControl is reset, but audioCacheService keeps its reference after a disconnect.
            cacheControl = null;
        }
    };

    /**
     * Receivers are created and registered in onStart and unregistered and set to null in onStop;
     * the null checks in onStart stop a second registration of the same kind.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private AudioCacheService audioCacheService;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Registered in onStart for RINGTONE_SET and RINGTONE_ERROR; both branches take no action, so
     * a ringtone result leaves the screen as it is.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (RINGTONE_SET.equals(action)) {
                // nothing to do here
            }
            else if (RINGTONE_ERROR.equals(action)) {
                // nothing to do here
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates: playback state changes switch the buttons,
     * blink and seek bar, position broadcasts move the seek bar, and text and error broadcasts
     * replace the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // playback started from another list does not change these controls.
            if (!isPlayingThisPlaylist())
                return;

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateExtra = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // valueOf needs the EXTRA_STATE extra to be the exact name of a PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                switch (state) {
                    // Playing refreshes all controls first, which also sets the seek bar maximum
                    // and starts the one-second progress runnable, then shows the pause button and
                    // ends any blink.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts the blinking current time; the blink
                    // ends on the next Playing, Stopped or Preparing state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it is not already the no-track text, so
                        // that message stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Preparing shows the service's now-playing text at once and resets the
                    // position to the start while the new track loads.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    default:
                        // nothing to do here
                        break;
                }

                // The adapter is redrawn after every state change so the per-row play and pause
                // indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // Picks the title line: an empty or missing text gives the no-track string; while
                // the service is stopped and the title is something else, it is blanked; otherwise
                // the broadcast text is shown. Example: text "Track 2" while playing gives "Track
                // 2"; the same text after a stop with title "Track 1" gives "".
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                String trackTitle = null;
                if (text == null || text.length() == 0)
                    trackTitle = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    trackTitle = "";
                else
                    trackTitle = text;
                setTrackTitle(trackTitle);
            }
            else if (BROADCAST_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the activity's
     * playlist and is pushed to the service, a missing saved list starts an expansion, and an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PM_PLAYLIST_LOADED.equals(action)) {
                // Evaluated before playlist is replaced, because isSameAs must compare against the
                // old list: the service gets the new list only if it had none or was holding this
                // activity's list, so another activity's playback is left alone.
                boolean setServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The current modes are read before the swap and copied onto the loaded list, so
                // the user's shuffle and repeat choices survive a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through its static current playlist, not in
                // the broadcast intent; null means there is nothing to apply.
                Playlist savedPlaylist = Audio222390_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current index and playback state into the loaded list
                    // before the adapter redraws it.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // save copy of playlist
                    savePlaylistFile();

                    if (setServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Controls are refreshed after the service has the new list, because
                    // updateControls checks isPlayingThisPlaylist.
                    updateControls();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null)
                        blinkTimer.start();
                }
            }
            else if (PM_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved list, so the tracks are rebuilt from the resource arrays; the
                // manager answers later with PM_PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if (PM_PLAYLIST_EXPANDED.equals(action)) {
                // Same steps as a load, except that no copy is saved here, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean setServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio222390_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (setServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Runs even when no playlist came back, so the refresh spinner does not stay on.
                stopRefreshAnimation();
            }
            else if (PM_PLAYLIST_SAVED.equals(action)) {
            }
            else if (PM_ERROR.equals(action)) {
                // Only an ERROR_EXPANDING status is acted on, by ending the refresh animation that
                // expandPlaylist started; valueOf needs the extra to be a PlaylistStatus name.
                String statusString = intent.getStringExtra(PM_EXTRA_STATUS);
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Makes newPlaylist carry the service's current track and playback state, then installs it in
     * the service. Both call sites assign newPlaylist to the playlist field first, so playlist and
     * newPlaylist are the same object at the matches check. When the service has no playlist,
     * newPlaylist is installed as is.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareMatching is called before matches on each pass; the two calls are kept in
                // that order.
                Playlist.prepareMatching();
                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist that is not the same list as newPlaylist belongs to other
                    // content. Returning here leaves the service playlist, its player type and
                    // newPlaylist's state untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // If:
                    //  1) the current track index has no meaning for the service playlist, or
                    //  2) the track at the current track index is different from the currently playing track
                    // then attempt to get the index from the new playlist by matching and set
                    // the current track index.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The index is recomputed when the service has none or its item there is not
                    // the playing item. Example: service index 3 while the playing item sits at 5
                    // in the new list gives 5 by item match, or by uri match if the item match
                    // fails; with nothing found, -1 fails isValidIndex and newPlaylist keeps its
                    // own index.
                    if (currentTrackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1)
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentTrackIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(currentTrackIndex))
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                }

                // Copy the playback state from the service controller
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Each tick toggles the current time view between visible and invisible while playback is
     * paused; stopBlinking stops the timer and forces the view visible, so the time is not left
     * hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing and moves the seek bar and time label.
     * It reposts itself only while isPlaying is true, so it stops after a pause; updateControls
     * starts it again. A position of -1 is passed to the seek bar and shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title followed by the non-empty artist, album and
     * year in parentheses, then the uri if the item has a shareable link; without a title only the
     * uri is used. Example: title "A", artist "B", no album, year "2000" gives "A (B, 2000)",
     * which is then placed into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            int titleLength = item.title != null ? item.title.length() : 0;
            int artistLength = item.artist != null ? item.artist.length() : 0;
            int albumLength = item.album != null ? item.album.length() : 0;
            int yearLength = item.year != null ? item.year.length() : 0;

            if (titleLength > 0) {
                nowPlayingText = item.title;
                if (artistLength > 0 || albumLength > 0 || yearLength > 0) {
                    nowPlayingText += " (";

                    if (artistLength > 0) {
                        nowPlayingText += item.artist;
                        if (albumLength > 0)
                            nowPlayingText += ", " + item.album;
                        if (yearLength > 0)
                            nowPlayingText += ", " + item.year;
                    }
                    else if (albumLength > 0) {
                        nowPlayingText += item.album;
                        if (yearLength > 0)
                            nowPlayingText += ", " + item.year;
                    }
                    else if (yearLength > 0)
                        nowPlayingText += item.year;

                    nowPlayingText += ")";
                }

                if (item.hasShareableLink())
                    nowPlayingText = (nowPlayingText.length() > 0 ? nowPlayingText + " " : nowPlayingText) + item.uri;
            }
            else {
                if (item.uri != null && item.uri.length() > 0)
                    nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets a sound only once WRITE_EXTERNAL_STORAGE is granted. Without it, status stays false and
     * the permission is requested with the context group as request code, either directly or after
     * the rationale dialog; onRequestPermissionsResult then calls setRingtone with
     * pendingPosition. With the permission, the matching sound type is set at once and the pending
     * values are cleared.
     */
    private void setSoundWithPermission(int type, int position) {
        boolean status = true;

        // Save the type so that if we have to request permission at run-time,
        // we'll have the type when we get the response.
        pendingType = type;
        pendingPosition = position;

        // check for run-time WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            status = false;

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRequest = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionRequest,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the context group, which
                                        // onRequestPermissionsResult switches on to choose the
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio222390.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Take no action
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Take no action
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            } else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }

        // Context groups 1, 2 and 3 map to sound types 1, 2 and 4; any other type sets nothing but
        // still clears the pending values.
        if (status) {
            switch (type) {
                case CONTEXT_GROUP_RINGTONE:
                    setRingtone(position, RINGTONE_TYPE_RINGTONE);
                    break;

                case CONTEXT_GROUP_NOTIFICATION_SOUND:
                    setRingtone(position, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case CONTEXT_GROUP_ALARM_SOUND:
                    setRingtone(position, RINGTONE_TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * maxAge is in milliseconds. Callers pass DateUtils.DAY_IN_MILLIS or 0.
     */
    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved playlist file; the manager answers with
        // PM_PLAYLIST_LOADED, or PM_PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver start
        // an expansion instead.
        Intent serviceIntent = new Intent(PM_ACTION_LOAD, null, this, Audio222390_PlaylistManager.class);

        // set the name of the file where we save the playlist
        serviceIntent.putExtra(PM_EXTRA_FILENAME, PLAYLIST_FILENAME);
        serviceIntent.putExtra(PM_EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(serviceIntent);
    }

    /**
     * Texts shown in the track info dialog by onPrepareDialog; a null or empty value hides that
     * section. All are saved in the bundle so a recreated dialog shows the same content.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Lookup currently running for the progress dialog; cancelling that dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri recorded when a live stream lookup returned null metadata; while a stream's
     * uri equals it, onPrepareDialog skips the network lookup and shows empty metadata. volatile
     * makes writes from one thread visible to reads on another.
     */
    volatile String lastBad7Html;

    /**
     * Called from a lookup's listener; the dialog work is posted to the main-thread handler
     * whichever thread the callback arrives on. It closes the progress dialog, fills the track
     * info fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // Metadata is used only when it is non-null and not the same reference as
                    // StreamMetadata.empty(). Example: item title "Radio" with station title
                    // "Song" gives "Radio", two line separators, then "Song"; an empty station
                    // title leaves just "Radio".
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // Shoutcast format: current listeners, peak listeners, max listeners, bitrate, title
                        String separator = System.getProperty("line.separator");
                        int station_title_length = metadata.getTitle().length();
                        trackInfoTitle = station_title_length > 0 ?
                                (item.title + separator + separator + metadata.getTitle()) : item.title;
                        // Five lines: online when streamStatus is non-zero, otherwise offline,
                        // then current and unique listeners, peak listeners, max listeners and
                        // bitrate.
                        trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are set to empty, so onPrepareDialog hides those
                    // sections; only title, stream status and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // Only a null result records the uri; the empty metadata case does not, so
                    // lookups for other uris still run.
                    if (metadata == null && differsFromLastHtml(item.uri))
                        lastBad7Html = item.uri;
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint to activeColor and keeps the current drawable; SEQUENTIAL and
     * any other mode reset the shuffle drawable and dim it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the activity's list and gives the service's list the same
     * order where the sizes allow, so both follow one sequence. The mode is stored under
     * PLAYLIST_MODE, which getSavedShuffleMode reads back, and commit writes it synchronously
     * before the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String status) {

        // Update the playlist.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Update the service playlist.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                if (playlist != null && playlist.shuffleOrder != null) {
                    // The order is copied when the service list is empty or has as many items as
                    // the order. Example: a 10-entry order and 10 service items are copied; with
                    // 12 service items the service list shuffles itself instead.
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copied = true;
                    }
                }

                if (!copied)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
            showToast(status);
    }

    /**
     * ALL_TRACKS and ONE_TRACK are tinted with activeColor, using the repeat and repeat-one
     * drawables; OFF and any other mode use the repeat drawable dimmed. For ALL_TRACKS the second
     * setColorFilter call replaces the first, so the button ends up in activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeResolver.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, then the activity's list, then stores it under REPEAT_MODE
     * for getSavedRepeatMode; a null or empty status shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String status) {

        // Update the service playlist.
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        // Update the playlist.
        if (playlist != null)
            playlist.repeatMode = newMode;

        updateRepeatIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
            showToast(status);
    }

    private AudioCacheControl cacheControl;

    /**
     * Both buttons use the same listener, which tells them apart by the which argument; back or
     * touch-outside goes to the cancel listener.
     */
    private void showPermissionDialog(String request, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(request);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Exactly one of the play and pause buttons is visible; pause shows only while playing this
     * activity's playlist. The button views are looked up once and then cached in the fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showingPauseButton = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (showingPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showingPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the cache service gives for that uri.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * A null uri counts as not different, so a live stream without a uri shows empty metadata
     * instead of starting a lookup.
     */
    private boolean differsFromLastHtml(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Used when the app may not yet change system settings. The positive button opens the system
     * write-settings screen for this package, and onActivityResult with
     * WRITE_SETTINGS_REQUEST_CODE re-runs setSoundWithPermission with the pending values; every
     * other outcome clears them.
     */
    private void requestWriteSettings(int type, int position) {

        // Save the type so that if we have to request write settings permission
        // we'll have the type when we return from Settings intent.
        pendingType = type;
        pendingPosition = position;

        String permissionRequest = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionRequest,
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;

                        default:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingPosition = -1;
                }
            }
        );
    }

    /**
     * One Toast instance is created on first use and its text updated for every later message;
     * null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(Audio222390.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A toolbarTextColor of -1 means no color was given, so the active color comes from the
     * toolbar theme's text color; -1 is also the int value of opaque white 0xFFFFFFFF, so that
     * color takes the theme path too. The dim color is derived from the active color when the
     * toolbar theme resolves, else equals it.
     */
    private void applyColors(int toolbarTextColor) {

        // Without a given text color, take it from the toolbar theme.
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeResolver.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeColor = ThemeResolver.getTextColor(ThemeResolver.createThemedContext(this, toolbarTheme));
        }
        else
            activeColor = toolbarTextColor;

        // dim colored indicators
        dimColor = activeColor;
        int toolbarTheme = ThemeResolver.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            dimColor = ThemeResolver.getDimmedColor(ThemeResolver.createThemedContext(this, toolbarTheme), activeColor);

        // Local lookups here shadow the cached button fields, so those fields are not filled by
        // this method.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Apply color to title and time.
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);

        // Apply color to buttons.
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Apply color to indicators.
        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        // Apply color to total time.
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, that it is not a live
     * stream, and phone service for the ringtone type, then starts SetRingtoneService with the
     * item, the playlist folder and the type. error stays -1 when the service was started or an
     * earlier toast already explained the refusal.
     */
    private void setRingtone(int position, int type) {
        boolean externalStorage = isExternalStorageMounted();
        if (externalStorage) {
            int error = -1;

            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Do not allow setting sounds for live streams.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // the ringtone type needs phone service.
                    boolean phoneService = hasPhoneService();
                    if (!phoneService && type == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra(RINGTONE_AUDIO_ITEM, item);
                    ringtoneIntent.putExtra(RINGTONE_AUDIO_FOLDER, playlist.folder);
                    ringtoneIntent.putExtra(RINGTONE_TYPE, type);
                    startService(ringtoneIntent);
                }
                else {
                    error = R.string.error_could_not_get_selected_item;
                }
            }
            else {
                error = R.string.error_no_playlist;
            }

            if (error != -1)
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The total time view is looked up once and cached; onStop does not clear this cache.
     */
    private void setTotalTime(String totalTimeString) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTimeString);
    }

    /**
     * Plays a track through the service: the index is set on the activity's list, the list is
     * installed in the service, and a play intent carries the index. The item is taken from the
     * adapter, which shows the same list. If no adapter exists, item is null and nothing starts,
     * although the index was already set.
     */
    private void playTrack(int trackIndex) {

        // update current track index
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // get track based on track index
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setCacheStatusUpdates(false);

                // The action string and target class come from the bound service instance, so the
                // intent reaches the same service that was given the playlist.
                Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio222390.this, audioService.getClass());
                startIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                startService(startIntent);

                // force title to be read again so it will reset to new value
                trackTitleView = null;

                // bind to the service if not already bound
                if (!serviceBound) {
                    // When not yet bound, controls are refreshed later by onServiceConnected
                    // instead of updateControls here.
                    bindRequested = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateControls();
            }
        }
    }

    private TextView currentTimeView;
    private TextView totalTimeView;
    private void setCurrentTime(String currentTimeString) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTimeString);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its display name for toasts; any value other than 1, 2 or 4 throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringId = 0;

        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    private String statusText;

    /**
     * statusText keeps the last title even when the view is missing; other code compares it with
     * the no-track string, and it is saved in the bundle and restored in onCreate.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    private TextView trackTitleView;

    private void expandPlaylist() {
        // An expansion request: the manager fills the list from the four track resource arrays,
        // writes it to PLAYLIST_FILENAME because of the save flag, and broadcasts
        // PM_PLAYLIST_EXPANDED or PM_ERROR.
        Intent serviceIntent = new Intent(PM_ACTION_EXPAND, null, getApplicationContext(), Audio222390_PlaylistManager.class);

        // create new playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_NODE;
        expander.creationMode = Playlist.CreationMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio222390_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra(PM_EXTRA_FILES_RES_ID, R.array.Audio222390_track_files);
        serviceIntent.putExtra(PM_EXTRA_TITLES_RES_ID, R.array.Audio222390_track_titles);
        serviceIntent.putExtra(PM_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio222390_track_descriptions);
        serviceIntent.putExtra(PM_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio222390_track_types);
        serviceIntent.putExtra(PM_EXTRA_FILENAME, PLAYLIST_FILENAME);
        serviceIntent.putExtra(PM_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(serviceIntent);

        // The spinner runs until PlaylistManagerReceiver sees PM_PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status; if the menu does not exist yet, it starts when the menu is
        // created.
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use with this
     * activity as both listeners, and restores the saved scroll position. It then handles pending
     * autoplay, which needs both a playlist and a bound service.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        // set the adapter
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new TrackListAdapter(Audio222390.this, this, this, playlist, null));
        else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // restore the list position for configuration changes
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Auto-play only if the service is stopped, or paused on another playlist.
            if (autoPlayTrack >= 0) {
                // Autoplay runs only when the service is stopped or paused on a different list.
                // Example: service paused on this list, so nothing plays and the user's pause is
                // kept; service stopped, so the requested track starts. The request is dropped
                // either way.
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // Without a pending autoPlayFirst the method returns here and leaves the flag as
                // it is.
                if (!autoPlayFirst)
                    return;
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
                    playTrack(0);
            }

            autoPlayFirst = false;
        }
    }

    /**
     * A named preferences file for shuffle and repeat modes, separate from the activity's
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ralsator.souratalkahfmuhammadayyub.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode supplies OFF as the default, so it returns a mode whenever preferences
     * are available; the playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default and final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * setRepeatMode stores newMode.name(), which valueOf maps back to the same constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    protected RecyclerView recyclerView;
    /**
     * Scrolls to the first fully visible row index that saveListPosition stored, or to row 0 when
     * none was stored.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, and the playlist's
     * playback state and current index in the activity's own preferences file; onPause and the
     * refresh action call it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION)
                itemIndex = 0;

            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares by isSameAs rather than by reference, so a separate copy of the same list in the
     * service still counts as this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so writing is taken as allowed;
     * from API 23 the system is asked.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * A missing telephony service counts as having phone service; only PHONE_TYPE_NONE reports no
     * phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True while the track info dialog should be showing; cleared by its OK button or cancel, and
     * saved across recreation so onPrepareDialog fills the dialog again.
     */
    boolean showingTrackInfo;

    /**
     * Set when the refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu starts the animation when it sees it.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private boolean needRefresh;

    /**
     * Replaces the refresh menu item's view with a progress layout; without the menu item, the
     * request is recorded in startProgressWhenReady instead.
     */
    private void startRefreshAnimation() {
        boolean progressWhenReady = false;

        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        else
            progressWhenReady = true;

        startProgressWhenReady = progressWhenReady;
    }

    /**
     * Restores the plain refresh icon and clears any deferred start so a later menu creation does
     * not resume the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        startProgressWhenReady = false;
    }

    /**
     * Re-reads the seek bar and sets every control from the service. When this playlist is playing
     * in the service, the bar is enabled and, for an active player, gets duration, position, total
     * time and the progress runnable; otherwise everything shows the stopped, no-track state and
     * the list is redrawn.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none is shown yet or it shows
                    // the no-track text, so an existing title or error message is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code also calls this listener and
                        // must not seek. The time label follows the drag even when another
                        // playlist is playing.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * File name for the saved playlist, the activity's cache file merged into the shared cache
     * database, and the id given to the playlist built here.
     */
    private static final String PLAYLIST_FILENAME = "Audio222390_playlist.json", CACHE_FILE_NAME = "Audio222390_cache.dat", DATABASE_NAME = "audio_cache.dat",
            PLAYLIST_NODE = "Audio222390/playlist_0";

    /**
     * Hands the current playlist to the manager through its static slot and starts a save to
     * PLAYLIST_FILENAME; the resulting PM_PLAYLIST_SAVED broadcast changes nothing on screen.
     */
    private void savePlaylistFile() {
        Intent serviceIntent = new Intent(PM_ACTION_SAVE, null, Audio222390.this, Audio222390_PlaylistManager.class);

        // set the name of the file where we save the playlist
        serviceIntent.putExtra(PM_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio222390_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Does nothing until the current time view has been looked up, which setCurrentTime does on
     * first use.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Return from the system write-settings screen: with permission now granted and a pending
     * request, the sound setting continues with the storage permission check; without it, the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1)
                    setSoundWithPermission(pendingType, pendingPosition);
            }
            else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Negative row numbers are ignored; any other row starts playing through playTrack.
     */
    @Override
    public final void onItemClick(int trackNum) {
        if (trackNum < 0)
            return;

        // play the audio
        playTrack(trackNum);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu. Each entry's item id is the track number and its group id the action,
     * which onContextItemSelected reads back; this method adds track info, ringtone, notification,
     * alarm and share entries, and the ringtone entry only on devices with phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackNum) {

        // check for valid index
        if (playlist == null || playlist.isValidIndex(trackNum) == false)
            return;

        // get track based on track number
        AudioItem item = playlist.getItem(trackNum);
        if (item != null) {
            // set menu title to the track title
            menu.setHeaderTitle(item.title);

            // add "track info" option to menu
            menu.add(CONTEXT_GROUP_TRACK_INFO, trackNum, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // add "ringtone" option to menu
        if (ringtoneEnabled && hasPhoneService())
            menu.add(CONTEXT_GROUP_RINGTONE, trackNum, 0, R.string.audio_context_menu_ringtone);

        // add "notification sound" option to menu
        if (notificationEnabled)
            menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, trackNum, 0, R.string.audio_context_menu_notification_sound);

        // add "alarm sound" option to menu
        if (alarmEnabled)
            menu.add(CONTEXT_GROUP_ALARM_SOUND, trackNum, 0, R.string.audio_context_menu_alarm_sound);

        // add "share" option to menu
        if (shareEnabled)
            menu.add(CONTEXT_GROUP_SHARE, trackNum, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio222390_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static checker, passing "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
       return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play installs this playlist in the service and starts it at the current index, or 0 without
     * a playlist. Previous and next go to the service only while it plays this list; otherwise
     * they just move the list's current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {

        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio222390.this, audioService.getClass());
                startIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio222390.this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio222390.this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio222390.this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(Audio222390.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio222390.this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(Audio222390.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes with a toast; any mode other than SEQUENTIAL
            // counts as on.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String statusMessage = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, statusMessage);
            }
            else {
                String statusMessage = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, statusMessage);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode; an unknown mode changes nothing.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String statusMessage = null;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    statusMessage = getString(R.string.repeating_current_song);
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    statusMessage = getString(R.string.repeating_all_songs);
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    statusMessage = getString(R.string.repeat_is_off);
                    break;

                default:
                    return;
            }

            setRepeatMode(repeatMode, statusMessage);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the track number set in onCreateItemContextMenu. -1 means the item
        // is not one of these.
        int trackNum = item.getItemId();
        if (trackNum != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Setting a sound takes two steps: write-settings access first, then storage
                // permission. Example: a notification sound on API 23 without write access opens
                // the settings screen; on return setSoundWithPermission(2, track) may request
                // storage with code 2, and onRequestPermissionsResult then calls
                // setRingtone(track, 2).
                case CONTEXT_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        boolean status = canWriteSettings();
                        if (status)
                            setSoundWithPermission(CONTEXT_GROUP_RINGTONE, trackNum);
                        else
                            requestWriteSettings(CONTEXT_GROUP_RINGTONE, trackNum);
                    }
                    break;

                case CONTEXT_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        boolean status = canWriteSettings();
                        if (status)
                            setSoundWithPermission(CONTEXT_GROUP_NOTIFICATION_SOUND, trackNum);
                        else
                            requestWriteSettings(CONTEXT_GROUP_NOTIFICATION_SOUND, trackNum);
                    }
                    break;

                // Group 3 maps to sound type 4 further on, so group and type numbers differ for
                // alarms.
                case CONTEXT_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        boolean status = canWriteSettings();
                        if (status)
                            setSoundWithPermission(CONTEXT_GROUP_ALARM_SOUND, trackNum);
                        else
                            requestWriteSettings(CONTEXT_GROUP_ALARM_SOUND, trackNum);
                    }
                    break;

                // Downloads only cacheable, non-live items; when the cache service is not bound,
                // the download is started by intent with autoplay off.
                case CONTEXT_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false);
                            else {
                                // The cache service can be started directly.
                                Intent serviceIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                serviceIntent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_GROUP_STREAM:
                case CONTEXT_GROUP_PLAY:
                    playTrack(trackNum);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // A pause is sent only when the chosen row is the current track of this playlist
                // in the service; other rows do nothing.
                case CONTEXT_GROUP_PAUSE: {
                    Intent pauseIntent = null;

                    // check whether this track is playing
                    boolean isPlaying = false;

                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isPlayingThisPlaylist)
                            isPlaying = playlist.isCurrentIndex(trackNum);

                        if (isPlaying) {
                            audioService.playerType = 0;
                            audioService.setCacheStatusUpdates(false);

                            pauseIntent = new Intent(audioService.getPauseAction(), null, Audio222390.this, audioService.getClass());
                        }
                    }

                    if (pauseIntent != null)
                        startService(pauseIntent);

                    break;
                }

                // Same checks as pause, but sends the service's stop action.
                case CONTEXT_GROUP_STOP: {
                    Intent stopIntent = null;

                    // check whether this track is playing
                    boolean isPlaying = false;
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isPlayingThisPlaylist)
                            isPlaying = playlist.isCurrentIndex(trackNum);

                        if (isPlaying) {
                            audioService.playerType = 0;
                            audioService.setCacheStatusUpdates(false);

                            stopIntent = new Intent(audioService.getStopAction(), null, Audio222390.this, audioService.getClass());
                        }
                    }

                    if (stopIntent != null)
                        startService(stopIntent);

                    break;
                }

                // For the current playing row this seeks the player to 0 and clears the stored
                // cache progress; for other rows it clears stored progress only when the cache
                // service is bound. The list redraws only when something changed.
                case CONTEXT_GROUP_RESET: {
                    boolean changed = false;

                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isPlaying = false;
                        if (isPlayingThisPlaylist)
                            isPlaying = playlist.isCurrentIndex(trackNum);

                        if (isPlaying) {
                            audioService.playerType = 0;
                            audioService.setCacheStatusUpdates(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(trackNum), 0);
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackNum), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }

                // Downloads the item and then plays it. A play intent for AudioService carrying
                // the track index, playlist id, manager prefix, title and a PendingIntent for the
                // manager's load intent is wrapped in a PendingIntent and given to the cache, to
                // be fired after the download. Separate request codes from RequestCodeGenerator
                // keep the two PendingIntents distinct.
                case CONTEXT_GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodeGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, trackNum);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio222390_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra(EXTRA_TITLE, title);
                            Intent loadIntent = Audio222390_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                            PendingIntent playCacheIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playCacheIntent != null) {
                                if (audioCacheService != null)
                                    audioCacheService.startDownload(audioItem.uri, false, true, playCacheIntent);
                                else {
                                    // The cache service can be started directly.
                                    Intent serviceIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                    serviceIntent.putExtra(EXTRA_AUTOPLAY, true);
                                    serviceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playCacheIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it, nothing happens.
                case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                }

                // Deletes the cached file through the bound cache service, or by starting the
                // service with a delete intent when not bound.
                case CONTEXT_GROUP_DELETE_FROM_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null) {
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            else {
                                // The cache service can be started directly.
                                Intent serviceIntent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_GROUP_SHARE: {
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackNum);
                            if (audioItem != null) {
                                // A shared row uses the same text format as the now-playing share;
                                // the app name fallback applies only if that text is empty.
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    String appTitle = AppInfo.getAppName(Audio222390.this, appNameResId);
                                    text = getString(R.string.listening_to, appTitle);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else
                                Toast.makeText(Audio222390.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(Audio222390.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                }

                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null) {
                            // Set the gettingTrackItem so we can restore the track info dialog
                            // in onSaveInstanceState()/onRestoreInstanceState()
                            gettingTrackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }

                    break;

                // Item ids that are not -1 but belong to another group go to the superclass.
                default:
                    // not one of our groups
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio222390_activity_title);

        // View.NO_ID leaves the inflated root with the id from its layout file instead of giving
        // it a new one.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View control = stub.inflate();
            if (control == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);


        // The layout is expected to contain the recycler; the calls below use it without a null
        // check.
        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name as not yet resolved.
        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        boolean savedInstanceBoolean = false;
        // Restores the dialog and refresh state saved in onSaveInstanceState. savedInstanceBoolean
        // becomes true when the info dialog was showing or a lookup was pending, which later
        // changes the age passed to loadPlaylist.
        if (savedInstanceState != null) {
            savedInstanceBoolean = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            showingTrackInfo = savedInstanceBoolean;
            lastBad7Html = savedInstanceState.getString(EXTRA_LAST_BAD7_HTML);
            gettingTrackInfoItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (gettingTrackInfoItem != null)
                savedInstanceBoolean = true;
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is already loading or expanding, no new request is sent; the pending
        // result will arrive through PlaylistManagerReceiver. A fresh start still works out
        // whether a refresh entry is needed, and a running expansion gets its spinner back.
        if (Audio222390_PlaylistManager.isLoadingOrExpanding(this)) {

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio222390_track_types, R.array.Audio222390_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio222390_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio222390_track_types, R.array.Audio222390_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // reload the playlist if more than a day old
                loadPlaylist(!showingTrackInfo && !savedInstanceBoolean ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // create new playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_NODE;
                expander = expander.fromResources(this, R.array.Audio222390_track_files, R.array.Audio222390_track_titles, R.array.Audio222390_track_descriptions, R.array.Audio222390_track_types);
                expander.creationMode = Playlist.CreationMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        // let the hardware volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(Audio222390.this, findViewById(R.id.contentAdLayout));

        // Rotation at creation time; lastRotation stays -1 when no display is returned.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Theme-based colors are applied until onToolbarSwatchReady supplies the toolbar's own
        // colors.
        applyColors(-1);
    }

    /**
     * Managed dialogs are created once per id and then refilled by onPrepareDialog on each show;
     * removeDialog discards one so the next showDialog creates it anew. The info dialog's content
     * view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and forgets the item,
                // so showTrackInfo is not expected to follow.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * The share item is pinned to the toolbar when sharing is enabled, else removed. The refresh
     * item is kept only when needRefresh is set and is remembered for the spinner; a spinner
     * requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(Audio222390.this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the item and the service reference so no later callback
     * uses them.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio222390.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Only a toast is shown; the list is not scrolled.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(Audio222390.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Saves the scroll position before expanding, so refreshList can return to it when the
            // new list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // While the service has an active player, the text is its now-playing title plus a
            // shareable uri; otherwise the playlist's current item is used. Example: title "Track
            // 1" with a shareable link gives the listening_to text followed by a space and the
            // uri. With no text at all, the app name is shared instead.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableLink()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If there is no text, add the name of the app to the message.
                if (text.length() == 0) {
                    String appTitle = AppInfo.getAppName(Audio222390.this, appNameResId);
                    text = getString(R.string.listening_to, appTitle);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items act only when a playlist exists; otherwise the superclass gets them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause so refreshList can restore it after recreation or
     * refresh.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();

        retainingInstance = false;
    }

    private View trackInfoView;

    /**
     * Fills a managed dialog just before it shows. For TRACK_INFO_DIALOG each section's heading,
     * divider line and text are shown only when its text is non-empty. For
     * GETTING_TRACK_INFO_DIALOG the lookup for gettingTrackInfoItem starts, and each result goes
     * to showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                TextView title_text = trackInfoView.findViewById(R.id.title_text);
                if (title_text != null)
                    title_text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist_text = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artist_heading != null)
                        artist_heading.setVisibility(View.VISIBLE);
                    if (artist_line != null)
                        artist_line.setVisibility(View.VISIBLE);
                    if (artist_text != null) {
                        artist_text.setText(trackInfoArtist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artist_heading != null)
                        artist_heading.setVisibility(View.GONE);
                    if (artist_line != null)
                        artist_line.setVisibility(View.GONE);
                    if (artist_text != null)
                        artist_text.setVisibility(View.GONE);
                }

                View album_heading = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                TextView album_text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (album_heading != null)
                        album_heading.setVisibility(View.VISIBLE);
                    if (album_line != null)
                        album_line.setVisibility(View.VISIBLE);
                    if (album_text != null) {
                        album_text.setText(trackInfoAlbum);
                        album_text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (album_heading != null)
                        album_heading.setVisibility(View.GONE);
                    if (album_line != null)
                        album_line.setVisibility(View.GONE);
                    if (album_text != null)
                        album_text.setVisibility(View.GONE);
                }

                View year_heading = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                TextView year_text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (year_heading != null)
                        year_heading.setVisibility(View.VISIBLE);
                    if (year_line != null)
                        year_line.setVisibility(View.VISIBLE);
                    if (year_text != null) {
                        year_text.setText(trackInfoYear);
                        year_text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (year_heading != null)
                        year_heading.setVisibility(View.GONE);
                    if (year_line != null)
                        year_line.setVisibility(View.GONE);
                    if (year_text != null)
                        year_text.setVisibility(View.GONE);
                }

                View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcast_heading != null)
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    if (shoutcast_line != null)
                        shoutcast_line.setVisibility(View.VISIBLE);
                    if (shoutcast_text != null) {
                        shoutcast_text.setText(trackInfoShoutcast);
                        shoutcast_text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcast_heading != null)
                        shoutcast_heading.setVisibility(View.GONE);
                    if (shoutcast_line != null)
                        shoutcast_line.setVisibility(View.GONE);
                    if (shoutcast_text != null)
                        shoutcast_text.setVisibility(View.GONE);
                }

                View description_heading = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);
                TextView description_text= trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (description_heading != null)
                        description_heading.setVisibility(View.VISIBLE);
                    if (description_line != null)
                        description_line.setVisibility(View.VISIBLE);
                    if (description_text != null) {
                        description_text.setText(trackInfoDescription);
                        description_text.setVisibility(View.VISIBLE);

                        // The scroll is posted because the scroll view has no laid-out content yet
                        // while the dialog is being prepared.
                        final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (description_heading != null)
                        description_heading.setVisibility(View.GONE);
                    if (description_line != null)
                        description_line.setVisibility(View.GONE);
                    if (description_text != null)
                        description_text.setVisibility(View.GONE);
                }

                break;

            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem audioItem = gettingTrackInfoItem;
                if (audioItem != null) {
                    // Live streams use a network lookup unless their uri equals lastBad7Html, in
                    // which case empty metadata is shown without a request.
                    if (audioItem.type.isLiveStream()) {
                        if (differsFromLastHtml(audioItem.uri)) {
                            gettingTrackInfoItem = audioItem;

                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                                @Override
                                public final void onTrackInfo(StreamMetadata metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }
                            };

                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                        else
                            showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                    else {
                        gettingTrackInfoItem = audioItem;

                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                            @Override
                            public final void onTrackInfo(StreamMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };

                        // Assets are read through a file descriptor from the asset manager; other
                        // items are read by uri in FileTrackInfoTask.
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String soundFilePath = audioItem.uri;
                                String folder = playlist.folder;
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens the uri as is.
                                if (folder != null && !"".equals(folder))
                                    soundFilePath = folder + "/" + soundFilePath;
                                // openFd throws IOException when the asset is missing or stored
                                // compressed. The lookup is then abandoned, the progress dialog
                                // removed and an error toast shown.
                                AssetFileDescriptor assetFile = getAssets().openFd(soundFilePath);
                                assetTask.execute(new AssetFileDescriptor[]{assetFile});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            Toast.makeText(Audio222390.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            Toast.makeText(Audio222390.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(shuffleItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(repeatItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the context group ids used in setSoundWithPermission; 1, 2 and 3
        // map to sound types 1, 2 and 4. An empty result array is how a cancelled request arrives.
        switch (requestCode) {
            case CONTEXT_GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPosition, RINGTONE_TYPE_RINGTONE);
                break;

            case CONTEXT_GROUP_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPosition, RINGTONE_TYPE_NOTIFICATION);
                break;

            case CONTEXT_GROUP_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPosition, RINGTONE_TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared after every result, including codes handed to the superclass.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Only expandable lists are refreshed on return: an EXPANDED manager status triggers a new
     * expansion, SAVED reloads the file with a one-day age, and other statuses leave the list
     * alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio222390_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog texts, the live scroll offset when the info dialog is open, the lookup
     * item, the refresh flags and the title so onCreate can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null)
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, gettingTrackInfoItem);
        outState.putString(EXTRA_LAST_BAD7_HTML, lastBad7Html);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH, needRefresh);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * Reads the default play mode, binds AudioService with a start intent unless bound or already
     * binding, and registers the three receivers for their action sets. updateControls here runs
     * before the connection callback, which calls it again once the service is bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        // read the default playback mode
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent(ACTION_START, null, Audio222390.this, AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PM_PLAYLIST_LOADED);
            filter.addAction(PM_PLAYLIST_NOT_LOADED);
            filter.addAction(PM_PLAYLIST_SAVED);
            filter.addAction(PM_PLAYLIST_EXPANDED);
            filter.addAction(PM_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, and unregisters every receiver. The title view and seek bar are dropped
     * so they are looked up again after the next start, and the refresh spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // save copy of playlist to be refreshed
        if (playlistExpandable && !Audio222390_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blink restarts with the service connection in onStart.
        stopBlinking();

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A background of -1 keeps the controls' background unchanged; a text color of -1 reaches
     * applyColors and makes it use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicLayout = findViewById(R.id.music_controls);
            if (musicLayout != null)
                musicLayout.setBackgroundColor(toolbarColor);
        }

        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private int toolbarColor;

    /**
     * Context menu group ids; onContextItemSelected switches on them, and groups 1 to 3 also serve
     * as runtime permission request codes.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_STREAM = 14;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET = 18;
    private static final int CONTEXT_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Intent extra read in onCreate to choose a track to play once the list and the service are
     * ready.
     */
    protected static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private int lastRotation = -1;

    /**
     * Set to false in onCreate; refreshList and onServiceConnected play track 0 only when it is
     * true and then clear it.
     */
    private boolean autoPlayFirst;

    /**
     * Cached views; updateControls re-reads the seek bar each time and onStop clears it, while the
     * buttons are looked up once.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on storage
     * and with the service's playback, returning whether any entry changed so onPostExecute can
     * redraw the list. With a bound service it also starts queued downloads and updates play
     * statuses; without one it only fixes downloaded flags.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; it must be set before execute,
         * because doInBackground dereferences it at once.
         */
        Audio222390 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = ConnectivityChecker.canAccessStorage();
                boolean networkAvailable = ConnectivityChecker.isConnected();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() stands in for the current
                    // item so no row counts as current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);
                            if (activity.audioCacheService.hasCacheEntry(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // A downloaded flag whose file is gone is cleared. A DOWNLOADED
                                // status without the flag gets the flag back when the file exists;
                                // otherwise the status becomes NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(path))) {
                                        activity.audioCacheService.setFileFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(path))
                                        activity.audioCacheService.setFileFlag(path, true);
                                    else
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheStatus.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries start downloading when the network is up; playing
                                // or streaming entries that are not the current item of this list
                                // become STOPPED.
                                if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri, false);
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status mirrors the service: playing becomes
                            // STREAMING or PLAYING, paused becomes PAUSED, and any other state
                            // leaves the entry untouched.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    else
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setStatus(path, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are reconciled; entries
                    // already in order are skipped with continue, so changed stays false for them.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.hasCacheEntry(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(path))
                                        continue;
                                    activity.audioCacheService.setFileFlag(path, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && activity.isCachedFileAvailable(path))
                                        activity.audioCacheService.setFileFlag(path, true);
                                    else
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the rows are redrawn only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
