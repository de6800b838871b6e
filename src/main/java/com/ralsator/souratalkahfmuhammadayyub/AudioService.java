package com.ralsator.souratalkahfmuhammadayyub;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player of the audio list, the podcast list and the episode screen. It plays the current item
 * of its playlist with one MediaPlayer: an APK asset (relative to playlist.folder), a local file,
 * the downloaded copy of a remote item, or the remote url itself (streaming). The screens bind to
 * it, start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions, and follow it through local
 * broadcasts. All of its work runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The constant names travel as the STATE extra and are read back with valueOf, so they must
     * not change.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String
            ACTION_PLAY = "com.ralsator.souratalkahfmuhammadayyub.audio.action.PLAY",
            ACTION_PAUSE = "com.ralsator.souratalkahfmuhammadayyub.audio.action.PAUSE",
            ACTION_STOP = "com.ralsator.souratalkahfmuhammadayyub.audio.action.STOP",
            ACTION_PREVIOUS = "com.ralsator.souratalkahfmuhammadayyub.audio.action.PREVIOUS",
            ACTION_NEXT = "com.ralsator.souratalkahfmuhammadayyub.audio.action.NEXT",
            EXTRA_TRACK_INDEX = "com.ralsator.souratalkahfmuhammadayyub.extra.TRACK_INDEX",
            EXTRA_PLAYER_TYPE = "com.ralsator.souratalkahfmuhammadayyub.extra.PLAYER_TYPE",
            EXTRA_SEEK_TO = "com.ralsator.souratalkahfmuhammadayyub.extra.SEEK_TO",
            EXTRA_PLAYLIST_ID = "com.ralsator.souratalkahfmuhammadayyub.extra.PLAYLIST_ID",
            EXTRA_PLAYLIST_MANAGER_PREFIX = "com.ralsator.souratalkahfmuhammadayyub.extra.PLAYLIST_MANAGER_PREFIX",
            EXTRA_TITLE = "com.ralsator.souratalkahfmuhammadayyub.extra.TITLE",
            EXTRA_PLAYLIST_LOAD_INTENT = "com.ralsator.souratalkahfmuhammadayyub.extra.PLAYLIST_LOAD_INTENT",
            EXTRA_STATE = "com.ralsator.souratalkahfmuhammadayyub.extra.STATE",
            EXTRA_CURRENT_ITEM = "com.ralsator.souratalkahfmuhammadayyub.extra.CURRENT_ITEM",
            EXTRA_SEEK_POSITION = "com.ralsator.souratalkahfmuhammadayyub.extra.SEEK_POSITION",
            EXTRA_FILE = "com.ralsator.souratalkahfmuhammadayyub.extra.FILE",
            EXTRA_NOW_PLAYING_TEXT = "com.ralsator.souratalkahfmuhammadayyub.extra.NOW_PLAYING_TEXT",
            EXTRA_ERROR_MESSAGE = "com.ralsator.souratalkahfmuhammadayyub.extra.ERROR_MESSAGE",
            BROADCAST_STATE_CHANGED = "com.ralsator.souratalkahfmuhammadayyub.broadcast.STATE_CHANGED",
            BROADCAST_POSITION_CHANGED = "com.ralsator.souratalkahfmuhammadayyub.broadcast.POSITION_CHANGED",
            BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ralsator.souratalkahfmuhammadayyub.broadcast.NOW_PLAYING_TEXT_CHANGED",
            BROADCAST_TRACK_CHANGED = "com.ralsator.souratalkahfmuhammadayyub.broadcast.TRACK_CHANGED",
            BROADCAST_ERROR = "com.ralsator.souratalkahfmuhammadayyub.broadcast.ERROR",
            // Both playlist managers put their status under this key (their EXTRA_PREFIX).
            PM_EXTRA_STATUS = "com.ralsator.souratalkahfmuhammadayyub.PlaylistManager.extra.STATUS";

    /**
     * The running instance, for the static playlist hooks that the playlist managers call from
     * their worker threads. Null while no service exists.
     */
    private static volatile AudioService instance;

    /**
     * Which screen owns the player: 0 the audio list, 2 the podcast screens. Set by the screens
     * and by the PLAYER_TYPE extra of PLAY, and sent with every STATE_CHANGED.
     */
    public int playerType;
    /**
     * Index in the service playlist of the track in the player, -1 when the player holds none or
     * the playlist does not contain it.
     */
    public int playingIndex = -1;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean playWhenReady = true;
    private boolean streaming;
    private boolean playingCachedFile;
    /**
     * Position applied once the player is prepared (SEEK_TO, or a seek made while preparing); -1
     * for none.
     */
    private int startPosition = -1;
    private boolean cacheStatusUpdates;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheConnected;

    /**
     * A PLAY request that waits: for its playlist (pendingPlaylistId set, loaded through the
     * request's PLAYLIST_LOAD_INTENT), or for the cache service connection (pendingPlaylistId null).
     */
    private Intent pendingPlayIntent;
    private String pendingPlaylistId;
    private String managerPrefix;
    private boolean managerReceiverRegistered;

    private int lastStartId;
    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The cache service says whether a remote item is downloaded and where, and takes the playing
     * item's status when cache status updates are on.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheConnected = true;

            // A remote item asked for before the connection was held back, so that a downloaded
            // copy plays from its file.
            if (pendingPlayIntent != null && pendingPlaylistId == null) {
                Intent intent = pendingPlayIntent;
                pendingPlayIntent = null;
                play(intent);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Ends the wait of a pending PLAY when its playlist manager reports that the load failed, or
     * loaded another list (the hook onPlaylistLoaded runs first and takes a matching one).
     */
    private BroadcastReceiver managerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean failed = false;
            if (action.equals(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED") ||
                    action.equals(managerPrefix + "broadcast.PLAYLIST_LOADED")) {
                failed = true;
            }
            else if (action.equals(managerPrefix + "broadcast.ERROR")) {
                String status = intent.getStringExtra(PM_EXTRA_STATUS);
                failed = PlaylistStatus.ERROR_LOADING.name().equals(status) ||
                        PlaylistStatus.CANCELLED_LOADING.name().equals(status);
            }

            if (failed) {
                clearPendingPlay();
                sendError(getString(R.string.error_no_playlist));
            }
        }
    };

    /**
     * Sends the live position once a second while playing.
     */
    private Runnable positionUpdater = new Runnable() {

        @Override
        public final void run() {
            if (player != null && state == PlaybackState.Playing) {
                sendPosition(player.getCurrentPosition());
                handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this)
            instance = null;

        cancelPendingPlay();
        if (state != PlaybackState.Stopped)
            stopPlayer();
        else
            releasePlayer();

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cacheService = null;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * START (sent only to bind) needs no handling. PREVIOUS and NEXT move through the playlist by
     * its repeat and shuffle modes and play the track they reach. STOP, and the end of the
     * playlist, stop the service once no screen is bound.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            play(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            cancelPendingPlay();
            if (state != PlaybackState.Stopped)
                stopPlayer();
            stopSelf(startId);
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist == null || playlist.size() == 0)
                sendError(getString(R.string.error_no_playlist));
            else if (playlist.previous()) {
                playWhenReady = true;
                startTrack(playlist.getCurrentIndex(), -1, null);
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist == null || playlist.size() == 0)
                sendError(getString(R.string.error_no_playlist));
            else if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playWhenReady = true;
                startTrack(playlist.getCurrentIndex(), -1, null);
            }
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * PLAY plays TRACK_INDEX (default: the current index) of the service playlist, from SEEK_TO
     * when given. The item already in the player resumes instead of restarting. With a
     * PLAYLIST_ID that is not the service playlist's, the playlist is loaded first through
     * PLAYLIST_LOAD_INTENT and the request is replayed when onPlaylistLoaded brings it.
     */
    private void play(Intent intent) {
        cancelPendingPlay();

        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent == null) {
                sendError(getString(R.string.error_no_playlist));
                return;
            }

            try {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e) {
                sendError(getString(R.string.error_no_playlist));
                return;
            }

            pendingPlayIntent = intent;
            pendingPlaylistId = playlistId;
            managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            if (managerPrefix != null) {
                IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
                filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction(managerPrefix + "broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                localBroadcastManager.registerReceiver(managerReceiver, filter);
                managerReceiverRegistered = true;
            }
            return;
        }

        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }

        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        // No current track (-1, the play button of a list nothing was chosen in): the first
        // track in play order.
        if (index == -1 && playlist.next(Playlist.AdvanceReason.MANUAL))
            index = playlist.getCurrentIndex();
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }

        if (item.isCacheable() && cacheBound && !cacheConnected) {
            pendingPlayIntent = intent;
            return;
        }

        playlist.setCurrentIndex(index);
        playWhenReady = true;
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);

        if (player != null && state != PlaybackState.Stopped && AudioItem.areSameTrack(item, currentItem)) {
            playingIndex = index;
            if (seekTo >= 0)
                seekTo(seekTo);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }

        startTrack(index, seekTo, intent.getStringExtra(EXTRA_TITLE));
    }

    /**
     * A PAUSE while the track is still preparing keeps it paused once it is ready.
     */
    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            sendPosition(player.getCurrentPosition());
        }
        else if (state == PlaybackState.Preparing) {
            playWhenReady = false;
        }
    }

    /**
     * Loads the playlist item at index into a new player and prepares it asynchronously;
     * onPrepared starts it. The title, when given, is the now-playing text instead of the item's.
     */
    private void startTrack(int index, int seekTo, String title) {
        AudioItem item = playlist.getItem(index);

        // The item that leaves the player is reported stopped.
        if (state != PlaybackState.Stopped)
            reportCacheStatus(currentItem, CacheItem.CacheStatus.STOPPED);
        releasePlayer();

        currentItem = item;
        playingIndex = index;
        startPosition = seekTo;
        streaming = false;
        playingCachedFile = false;

        Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
        trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(trackIntent);

        if (title == null || title.length() == 0)
            title = item.title;
        setNowPlayingText(title != null && title.length() > 0 ? title : item.uri);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (item.isAsset()) {
                String path = item.uri;
                if (playlist.folder != null && playlist.folder.length() > 0)
                    path = playlist.folder + "/" + path;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally {
                    fd.close();
                }
            }
            else if (item.isLocalFile()) {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            else if (isCachedFileAvailable(item)) {
                player.setDataSource(cacheService.getFilePath(item.uri));
                playingCachedFile = true;
            }
            else {
                player.setDataSource(item.uri);
                streaming = true;
            }

            setState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            failPlayback(item);
        }
    }

    private boolean isCachedFileAvailable(AudioItem item) {
        return cacheService != null && cacheService.isDownloaded(item.uri) && new File(cacheService.getFilePath(item.uri)).exists();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player)
            return;

        if (startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = -1;

        if (playWhenReady) {
            mp.start();
            setState(PlaybackState.Playing);
        }
        else {
            setState(PlaybackState.Paused);
        }
    }

    /**
     * The playlist's repeat mode and shuffle order pick the next track; at the end of the list
     * without repeat, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;

        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentIndex(), -1, null);
        }
        else {
            stopPlayer();
            stopSelf(lastStartId);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player)
            failPlayback(currentItem);
        return true;
    }

    private void failPlayback(AudioItem item) {
        stopPlayer();
        String name = item != null ? (item.title != null && item.title.length() > 0 ? item.title : item.uri) : "";
        sendError(getString(R.string.error_unable_to_play, name));
    }

    /**
     * The Stopped broadcast still names the item that stopped; the player then holds none.
     */
    private void stopPlayer() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        currentItem = null;
        playingIndex = -1;
        streaming = false;
        playingCachedFile = false;
        setNowPlayingText("");
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The state goes to the service playlist (when the track is in it), to the cache status of the
     * item when cache status updates are on, and out as STATE_CHANGED.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null && (playingIndex != -1 || newState == PlaybackState.Stopped))
            playlist.playbackState = newState;

        switch (newState) {
            case Playing:
                reportCacheStatus(currentItem, streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                handler.removeCallbacks(positionUpdater);
                handler.postDelayed(positionUpdater, 1000L);
                break;

            case Paused:
                reportCacheStatus(currentItem, CacheItem.CacheStatus.PAUSED);
                handler.removeCallbacks(positionUpdater);
                break;

            case Stopped:
                reportCacheStatus(currentItem, CacheItem.CacheStatus.STOPPED);
                break;
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (currentItem != null)
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcast(intent);
    }

    private void reportCacheStatus(AudioItem item, CacheItem.CacheStatus status) {
        if (cacheStatusUpdates && cacheService != null && item != null && item.isCacheable())
            cacheService.setStatus(item.uri, status);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void sendPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        if (currentItem != null)
            intent.putExtra(EXTRA_FILE, currentItem.uri);
        broadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    /**
     * The screens' filters carry CATEGORY_DEFAULT, and so does every broadcast.
     */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Drops a waiting PLAY. A playlist load started for it is cancelled at its manager, through
     * the manager's prefix + "action.CANCEL" (the managers declare that action in the manifest).
     */
    private void cancelPendingPlay() {
        if (pendingPlaylistId != null && managerPrefix != null) {
            Intent cancelIntent = new Intent(managerPrefix + "action.CANCEL");
            cancelIntent.setPackage(getPackageName());
            try {
                startService(cancelIntent);
            }
            catch (IllegalStateException e) {
                // Refused while the app is in the background: the load then finishes unused.
            }
        }
        clearPendingPlay();
    }

    private void clearPendingPlay() {
        pendingPlayIntent = null;
        pendingPlaylistId = null;
        if (managerReceiverRegistered) {
            localBroadcastManager.unregisterReceiver(managerReceiver);
            managerReceiverRegistered = false;
        }
        managerPrefix = null;
    }

    /**
     * A pending PLAY for this list's id takes it and plays. Otherwise a fresh copy of the list
     * in use (same id, with tracks) replaces it, keeping the track in the player current.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (instance != this)
            return;

        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
            Intent intent = pendingPlayIntent;
            clearPendingPlay();
            setPlaylist(newPlaylist);
            play(intent);
        }
        else if (playlist != null && playlist != newPlaylist && newPlaylist.size() > 0 && playlist.isSameAs(newPlaylist)) {
            int index = currentItem != null ? indexOfItem(newPlaylist, currentItem) : indexOfItem(newPlaylist, playlist.getCurrentItem());
            if (newPlaylist.isValidIndex(index))
                newPlaylist.setCurrentIndex(index);
            setPlaylist(newPlaylist);
        }
    }

    /**
     * Index of item in list: the list's current index when that is the item, else the first
     * equal item, else the first with its uri; -1 when absent.
     */
    private static int indexOfItem(Playlist list, AudioItem item) {
        if (item == null)
            return -1;
        if (AudioItem.areSameTrack(list.getCurrentItem(), item))
            return list.getCurrentIndex();
        int index = list.indexOf(item);
        if (index == -1)
            index = list.indexOfUri(item.uri);
        return index;
    }

    /**
     * Called by the playlist managers on their worker threads when a saved playlist was read (null
     * when the read was cancelled). The work is handed to the main thread.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service == null || playlist == null)
            return;

        service.handler.post(new Runnable() {

            @Override
            public final void run() {
                service.adoptPlaylist(playlist);
            }
        });
    }

    /**
     * Called by the playlist managers on their worker threads with the expanded list, which
     * replaces the service's list of the same id.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The service works on this very object. The track in the player keeps playing; playingIndex
     * becomes its index in the new list, and the list's playbackState the player's state when it
     * holds that track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        playingIndex = playlist != null ? indexOfItem(playlist, currentItem) : -1;
        if (playlist != null)
            playlist.playbackState = playingIndex != -1 ? state : PlaybackState.Stopped;
    }

    /**
     * When on, the playing item's status (PLAYING, STREAMING, PAUSED, STOPPED) is written to the
     * audio cache as it changes.
     */
    public void setCacheStatusUpdates(boolean enabled) {
        cacheStatusUpdates = enabled;
    }

    /**
     * Whether a prepared track starts by itself. Every PLAY, PREVIOUS and NEXT request sets it.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /**
     * The item in the player; AudioItem.empty(), which matches no track, when there is none.
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Milliseconds; -1 until the track is prepared.
     */
    public int getCurrentPosition() {
        return isPlayerReady() ? player.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds; -1 until the track is prepared.
     */
    public int getDuration() {
        return isPlayerReady() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * A track is in the player: preparing, playing or paused.
     */
    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    /**
     * The track is prepared, so position and duration are known.
     */
    public boolean isPlayerReady() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * The track in the player comes from its remote url, not from a downloaded copy.
     */
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && streaming;
    }

    /**
     * The track in the player is the downloaded copy from the audio cache.
     */
    public boolean isPlayingCachedFile() {
        return state != PlaybackState.Stopped && playingCachedFile;
    }

    /**
     * A seek while the track prepares is applied once it is ready.
     */
    public void seekTo(int position) {
        if (isPlayerReady()) {
            player.seekTo(position);
            sendPosition(position);
        }
        else if (state == PlaybackState.Preparing) {
            startPosition = position;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
