/*
 * Shows a podcast track list and drives playback through a bound audio service and a bound audio
 * cache service. The playlist comes from one of two routes. It is either built at once from
 * resource arrays, or requested from a playlist manager service that loads or expands it and
 * reports back by local broadcast. A received playlist replaces the field, is reconciled with the
 * playlist the audio service holds, and is pushed into the list adapter. onStart binds both
 * services and registers four local receivers, and onStop saves, cancels, unbinds and unregisters
 * them, so service use is confined to the started state. Context and options menu actions become
 * service intents, cache downloads, ringtone requests gated by permission checks, shares, or a
 * track info dialog that background metadata tasks fill.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Implements the adapter's row callbacks, so taps and long presses on list rows come back into
 * onItemClick and onCreateItemContextMenu with the row position, which doubles as the playlist
 * index.
 */
public class Podcast27448 extends AndromoActivity
  implements View.OnClickListener,
  TrackListAdapter.ItemClickListener, TrackListAdapter.ItemContextMenuListener
{
  /**
   * Gates the download and download-and-play entries in the item context menu; the cancel, stream,
   * play and rewind entries do not depend on it.
   */
  private static boolean downloadEnabled = false;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screens listed in
   * activity_000_classes can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Last status text put into the track_title view; it is saved under StatusText and reapplied in
   * onCreate so an error message survives recreation.
   */
  private String currentTitle;
  /**
   * Set when the player binding connects and cleared in onDestroy; most call sites check it for
   * null, because commands before the connection have no service to go to.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * cacheBound and cacheStarting together stop onStart from binding the cache service twice;
   * cacheStarting is raised before the bind request and both are cleared in onStop only once the
   * binding has been made.
   */
  private boolean cacheBound;
  private boolean cacheStarting;
  private AudioCacheService cacheService;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * The sync task most recently started; onStop cancels it so a background pass does not outlive
   * the bound services.
   */
  private CacheSyncTask cacheTask;
  /**
   * Inflated once by onCreateDialog for dialog 2 and reused by onPrepareDialog and
   * onSaveInstanceState to reach its text views and scroll view.
   */
  private View trackInfoView;
  /**
   * The trackInfo fields hold what dialog 2 displays; applyTrackInfo fills them and
   * onSaveInstanceState and onCreate carry them across recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info dialog 3 is fetching; a non-null value restored in onCreate counts as
   * track info in progress and switches the playlist load to a zero age limit.
   */
  AudioItem pendingAudioItem;
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last live stream whose fetch produced no metadata; isNewHtml compares against it so
   * a repeat request for that uri shows empty metadata without fetching again.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  private boolean needsAutoPlay;
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * refreshInProgress records a spinner request made before the refresh menu item existed, and
   * onCreateOptionsMenu replays it; needRefresh decides whether that menu item is kept at all.
   */
  private boolean refreshInProgress;
  private boolean needRefresh;
  /**
   * True while dialog 2 is open; its OK and cancel handlers clear it, and a true value in saved
   * state makes onCreate load the playlist with a zero age limit.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheControl cacheControl;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private Toast toast;
  private int toolbarSwatch;
  /**
   * Minus one means the app name resource has not been looked up yet; onCreate fills it, and the
   * share actions use it for the fallback text.
   */
  int appNameResId = -1;
  /**
   * Request type 1, 2 or 3 and the track index of a ringtone action waiting for a permission;
   * minus one means none. They live across the rationale dialog, the system permission prompt and
   * the settings screen round trip.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionTrack = -1;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlaybackMode playbackMode = PlaybackMode.STREAM;
  private int lastSeekPosition = -536870913;
  private int lastDuration = -536870913;
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = false;
  private boolean shareMenuEnabled = false;
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted to it run there even when a
   * metadata task's listener is called from elsewhere.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra; whichever of refreshList or
   * onServiceConnected first has both playlist and service consumes it and resets it to minus one.
   */
  private int autoPlayTrack = -1;

  /**
   * Player binding. On connect the activity and the service agree on one playlist instance, cache
   * status updates are switched on, and any pending auto play runs.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The service is reached through a reference held by the binder; if that reference has been
      // cleared, audioService stays null and only the menu is invalidated below.
      Podcast27448.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      Podcast27448.this.serviceBound = true;
      if ((Podcast27448.this.playlist != null) && (Podcast27448.this.audioService != null))
      {
        // If the service already holds a non-empty playlist, the activity adopts the service's
        // instance only when it is the same playlist, so the list shows the live current index and
        // state; a different playlist in the service is left playing untouched.
        Playlist servicePlaylist = Podcast27448.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Podcast27448.this.playlist.isSameAs(servicePlaylist))
          {
            Podcast27448.this.playlist = servicePlaylist;
            Podcast27448.this.audioService.playerType = 2;
            Podcast27448.this.audioService.setCacheStatusUpdates(true);
            TrackListAdapter adapter = (TrackListAdapter)Podcast27448.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          // The service has no playlist or an empty one, so this activity's playlist is handed
          // over.
          Podcast27448.this.audioService.setPlaylist(Podcast27448.this.playlist);
          Podcast27448.this.audioService.playerType = 2;
          Podcast27448.this.audioService.setCacheStatusUpdates(true);
        }
        // A sync runs on every connect because the service's current item and state are only now
        // readable.
        Podcast27448.this.startCacheSync();
        // An explicit track from the intent wins over needsAutoPlay; both are cleared after use so
        // a reconnect does not restart playback.
        if (Podcast27448.this.autoPlayTrack >= 0)
        {
          Podcast27448.this.playTrackAt(Podcast27448.this.autoPlayTrack);
          Podcast27448.this.autoPlayTrack = -1;
          Podcast27448.this.needsAutoPlay = false;
        }
        else if (Podcast27448.this.needsAutoPlay)
        {
          Podcast27448.this.playTrackAt(0);
          Podcast27448.this.needsAutoPlay = false;
        }
      }
      // Lets onPrepareOptionsMenu re-evaluate goto_current_track now that the service's playlist
      // can be compared.
      Podcast27448.this.supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Podcast27448.this.serviceBound = false;
    }
  };
  /**
   * Cache binding. On connect it loads the cache files, wires the service into the adapter and
   * starts a sync.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Podcast27448.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      Podcast27448.this.cacheBound = true;
      // openFile on the shared audio_cache.dat is followed by mergeAndDeleteFile on the per-screen
      // file; onStart repeats the same pair when the service is already bound, and a LOADED
      // broadcast for either file name triggers another sync.
      Podcast27448.this.cacheService.openFile("audio_cache.dat");
      Podcast27448.this.cacheService.mergeAndDeleteFile("Podcast27448_cache.dat");
      // Cache status updates are switched on only when the player is playing this very playlist.
      if ((Podcast27448.this.audioService != null) && (Podcast27448.this.playlist != null) && (Podcast27448.this.playlist.isSameAs(Podcast27448.this.audioService.getPlaylist())))
        Podcast27448.this.audioService.setCacheStatusUpdates(true);
      TrackListAdapter adapter = (TrackListAdapter)Podcast27448.this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCacheControl(Podcast27448.this.cacheService);
      Podcast27448.this.startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // The adapter stops using the lost service, and the cache control is dropped with it.
      Podcast27448.this.cacheBound = false;
      Podcast27448.this.cacheControl = null;
      TrackListAdapter adapter = (TrackListAdapter)Podcast27448.this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCacheControl(null);
    }
  };

  /**
   * Each tick flips the time label between visible and invisible, and blinkVisible flips after
   * each run so the two states alternate.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Podcast27448.this.currentTimeView != null)
      {
        if (Podcast27448.this.blinkVisible)
          Podcast27448.this.currentTimeView.setVisibility(View.VISIBLE);
        else
          Podcast27448.this.currentTimeView.setVisibility(View.INVISIBLE);
        Podcast27448.this.blinkVisible = !Podcast27448.this.blinkVisible;
      }
    }
  });
  /**
   * Polls the service position into the seek bar and time label, and reposts itself every 1000 ms
   * only while the service reports playing, so the loop ends by itself on pause or stop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((Podcast27448.this.audioService != null) && (Podcast27448.this.seekBar != null))
      {
        int position = Podcast27448.this.audioService.getCurrentPosition();
        // Minus one from getCurrentPosition means no position is available, and the label falls
        // back to 0:00.
        if (position != -1)
        {
          Podcast27448.this.seekBar.setProgress(position);
          Podcast27448.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          Podcast27448.this.seekBar.setProgress(position);
          Podcast27448.this.setCurrentTimeText("0:00");
        }
        if (Podcast27448.this.audioService.isPlaying())
          Podcast27448.this.seekBar.postDelayed(Podcast27448.this.progressUpdater, 1000L);
      }
    }
  };

  /**
   * PendingIntent equality ignores extras, so two play intents differing only in track index would
   * collapse into one; the caller's request code keeps them apart, and flag 0 would otherwise hand
   * back an existing match with its old extras.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
  {
    return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
  }

  /**
   * Builds the PLAY intent for AudioService. Besides the track index it carries the player type,
   * playlist id, the manager prefix and a pending intent that starts the manager's load of
   * Podcast27448_playlist.json. The title is added only when non-empty.
   */
  private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
  {
    Intent intent = new Intent("com.ralsator.souratalkahfmuhammadayyub.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.PLAYER_TYPE", 2);
    if (playlist != null)
      intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.PLAYLIST_ID", playlist.id);
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.PLAYLIST_MANAGER_PREFIX", Podcast27448_PlaylistManager.getPrefix());
    if ((title != null) && (!title.isEmpty()))
      intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.TITLE", title);
    Intent loadIntent = Podcast27448_PlaylistManager.createLoadIntent(context, "Podcast27448_playlist.json");
    // The nested load intent also gets its own request code from RequestCodeGenerator.next, for
    // the same PendingIntent matching reason as in createPlayPendingIntent.
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0));
    return intent;
  }

  /**
   * Builds "<title> (<details>) <uri>", e.g. title "Ep 1", artist "Ann", album "Live" and a date
   * give "Ep 1 (Ann, Live, <date>) <uri>". With only a date it is "Ep 1 (<date>) <uri>". Without a
   * title just the uri is used, and a null item gives an empty insert. A date that DateParser
   * cannot read is left out. The result is always wrapped in the listening_to string.
   */
  private String describeTrack(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String pubDate = item.pubDate;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasDate = (pubDate != null) && (pubDate.length() > 0);
        if (hasArtist || hasAlbum || hasDate)
        {
          String details = title + " (";
          // Artist first, then album and date each after a comma, e.g. "Ep 1 (Ann, Live, <date>".
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasDate)
            {
              Date date = DateParser.parse(pubDate);
              if (date != null)
                details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (!hasAlbum)
          {
            if (hasDate)
            {
              Date date = DateParser.parse(pubDate);
              if (date != null)
                details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else
          {
            // Album without artist: "Ep 1 (Live" plus ", <date>" when the date parses.
            details = details + album;
            if (hasDate)
            {
              Date date = DateParser.parse(pubDate);
              if (date != null)
                details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          title = details + ")";
        }
        // title is never empty at this point, so a space always separates it from the uri.
        text = (title.length() > 0 ? title + " " : title) + item.uri;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
          text = item.uri;
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Ringtone actions need WRITE_EXTERNAL_STORAGE. The pending fields are set first so that the
   * rationale dialog, onRequestPermissionsResult and onActivityResult can all finish or drop the
   * same request. The request type doubles as the permission request code, which
   * onRequestPermissionsResult switches on.
   */
  private void setRingtoneWithPermission(int requestType, int trackIndex)
  {
    this.pendingPermissionRequest = requestType;
    this.pendingPermissionTrack = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // When Android advises a rationale, the system prompt waits until the user taps OK; the
      // negative button and cancelling both clear the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Anything other than the positive button drops the pending request.
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE:
              Podcast27448.this.pendingPermissionRequest = -1;
              Podcast27448.this.pendingPermissionTrack = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Podcast27448.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Podcast27448.this.pendingPermissionRequest);
              return;
            default:
              Podcast27448.this.pendingPermissionRequest = -1;
              Podcast27448.this.pendingPermissionTrack = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Podcast27448.this.pendingPermissionRequest = -1;
            Podcast27448.this.pendingPermissionTrack = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
      return;
    }
    // Permission already granted: request types 1, 2 and 3 become sound types 1, 2 and 4, matching
    // the ringtone, notification and alarm names in getSoundTypeName.
    switch (requestType)
    {
    case 1:
      setTrackAsSound(trackIndex, 1);
      break;
    case 2:
      setTrackAsSound(trackIndex, 2);
      break;
    case 3:
      setTrackAsSound(trackIndex, 4);
      break;
    default:
      break;
    }
    // Clearing here stops a later onActivityResult for request code 50 from replaying a request
    // that has already run.
    this.pendingPermissionRequest = -1;
    this.pendingPermissionTrack = -1;
  }

  /**
   * Asks the manager service to load the saved playlist file if it is no older than maxAgeMillis;
   * the answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
   * the playlist from resources instead.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.ralsator.souratalkahfmuhammadayyub.Podcast27448.PlaylistManager.action.LOAD", null, this, Podcast27448_PlaylistManager.class);
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.PlaylistManager.extra.FILENAME", "Podcast27448_playlist.json");
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Listener target of every metadata task. It drops the task and pending item at once, then posts
   * the dialog work to the main thread. There the progress dialog 3 is removed, fields are filled,
   * scroll is reset and dialog 2 is shown, in that order so the progress dialog never stays on
   * top.
   */
  private void prepareTrackInfo(final AudioItem item, final StreamMetadata metadata)
  {
    this.trackInfoTask = null;
    this.pendingAudioItem = null;
    if (this.handler != null)
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Podcast27448.this.removeDialog(3);
          Podcast27448.this.applyTrackInfo(item, metadata);
          Podcast27448.this.trackInfoScrollY = 0;
          Podcast27448.this.showingTrackInfo = true;
          Podcast27448.this.showDialog(2);
          // A live stream that returned null metadata is remembered; asking again for the same uri
          // then skips the network and shows empty metadata, as onPrepareDialog does for dialog 3.
          if ((metadata == null) && (Podcast27448.this.isNewHtml(item.uri)))
            Podcast27448.this.lastBadHtml = item.uri;
        }
      });
  }

  /**
   * Applies the repeat mode to the service and to the local playlist, stores its name under
   * REPEAT_MODE, and shows the message if one is given. The Toast is created once and reused, so
   * quick repeated taps replace the text instead of queueing toasts; menu calls pass null and show
   * nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(repeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = repeatMode;
    SharedPreferences preferences = getSharedPreferences("com.ralsator.souratalkahfmuhammadayyub.SoundBoardActivity", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously, so the value is on disk before the toast appears.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Fills the dialog 2 fields from the item and any stream metadata. Example: item title "Radio"
   * with stream title "Song" gives "Radio", two line separators, then "Song". The listener block
   * has five lines: online or offline status, current and unique listeners, peak, maximum and
   * bitrate. Artist, album and year are always blanked, so onPrepareDialog hides those rows.
   */
  private void applyTrackInfo(AudioItem item, StreamMetadata metadata)
  {
    String shoutcastText;
    // The comparison is by reference, so only the instance returned by StreamMetadata.empty()
    // counts as no metadata here, the same as null.
    if ((metadata != null) && (metadata != StreamMetadata.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      this.trackInfoTitle = metadata.getTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getTitle() : item.title;
      shoutcastText = new StringBuilder()
        .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * The same click listener serves OK and Cancel; it tells them apart by the which argument, and
   * the cancel listener covers back presses and outside taps.
   */
  private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * False without a bound cache service or a uri; otherwise it checks that the path getFilePath
   * gives for the uri exists on disk.
   */
  private boolean isFileCached(String uri)
  {
    return (this.cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(this.cacheService.getFilePath(uri)).exists());
  }

  /**
   * A null uri never counts as new, so onPrepareDialog then shows empty metadata without starting
   * a fetch.
   */
  private boolean isNewHtml(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }

  /**
   * From Android M on, writing system settings needs the user to grant it on the system settings
   * screen. OK opens ACTION_MANAGE_WRITE_SETTINGS for this package with request code 50.
   * onActivityResult then rechecks canWriteSettings and continues with the stored pending values.
   */
  private void requestWriteSettingsPermission(int requestType, int trackIndex)
  {
    this.pendingPermissionRequest = requestType;
    this.pendingPermissionTrack = trackIndex;
    showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE:
          Podcast27448.this.pendingPermissionRequest = -1;
          Podcast27448.this.pendingPermissionTrack = -1;
          return;
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.ralsator.souratalkahfmuhammadayyub"));
          Podcast27448.this.startActivityForResult(intent, 50);
          return;
        default:
          Podcast27448.this.pendingPermissionRequest = -1;
          Podcast27448.this.pendingPermissionTrack = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Podcast27448.this.pendingPermissionRequest = -1;
        Podcast27448.this.pendingPermissionTrack = -1;
      }
    });
  }

  /**
   * Merges a newly loaded or expanded playlist with the service; callers have already stored it in
   * the playlist field. A service on a different playlist is left alone. For the same playlist,
   * the current index is carried over: the service's own index if it still points at the service's
   * current item, otherwise the current item is searched for by item and then by uri. Example: a
   * stale index of minus one and a current item whose uri sits at index 4 of the new list make 4
   * current.
   */
  private void syncPlaylistWithService(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // prepareMatching is always called before matches in this method.
        Playlist.prepareMatching();
        if (!servicePlaylist.matches(this.playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The service's playback state is copied even when no index was carried over, so the list
        // shows the same playing or paused state as the service.
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 2;
    }
  }

  /**
   * The text is kept in currentTitle even when the view is missing; the view is looked up lazily,
   * and playTrackAt and onStop drop it so the next call looks it up again.
   */
  private void setStatusText(String text)
  {
    this.currentTitle = text;
    if (this.trackTitleView == null)
      this.trackTitleView = findViewById(R.id.track_title);
    if (this.trackTitleView != null)
      this.trackTitleView.setText(text);
  }

  /**
   * Makes index current, hands the playlist to the service, and sends a PLAY intent. A saved cache
   * position of zero or more for the item goes along as SEEK_TO, so playback resumes where it
   * stopped and a rewind from the menu, which stores 0, restarts from the beginning. Without an
   * adapter item or a service only the playlist index moves.
   */
  private void playTrackAt(int index)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
    AudioItem item;
    if (adapter != null)
      item = adapter.getItem(index);
    else
      item = null;
    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 2;
      this.audioService.setCacheStatusUpdates(true);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.TRACK_INDEX", index);
      if (this.cacheService != null)
      {
        int seekTo = this.cacheService.getProgress(item.uri);
        if (seekTo >= 0)
          intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.SEEK_TO", seekTo);
      }
      // startService comes before bindService so the service is started and keeps playing after
      // the activity unbinds in onStop; the bind only happens when no binding exists yet.
      startService(intent);
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream, and, for ringtones (type 1), that the device has phone service.
   * Each failure ends with its own toast. On success SetRingtoneService gets the item, playlist
   * folder and sound type, and reports back by RINGTONE_SET or ERROR broadcast.
   */
  private void setTrackAsSound(int index, int soundType)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(index))
          item = this.playlist.getItem(index);
        else
          item = null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasPhoneService()) && (soundType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Maps sound type 1 to the ringtone name, 2 to notification sound and 4 to alarm sound; any
   * other value throws IllegalArgumentException, so callers may pass only these three.
   */
  private String getSoundTypeName(int soundType)
  {
    int resId;
    if (soundType != 4)
    {
      switch (soundType)
      {
      case 1:
        resId = R.string.ringtone;
        break;
      case 2:
        resId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * Always yields "podcast_event".
   */
  private static String getEventName()
  {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * The playlist template is handed over through the static setCurrentPlaylist because the intent carries
   * only resource ids and the file name. Repeat starts OFF, and the manager is asked to save after
   * expanding.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.ralsator.souratalkahfmuhammadayyub.Podcast27448.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast27448_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Podcast27448/podcast_playlist_2";
    expander.sortOrder = Playlist.SortOrder.MANUAL;
    expander.shuffleMode = getPlaybackOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.detailActivityClass = "com.ralsator.souratalkahfmuhammadayyub.Podcast27448_Episode";
    Podcast27448_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27448_track_files);
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27448_track_titles);
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27448_track_descriptions);
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27448_track_types);
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.PlaylistManager.extra.FILENAME", "Podcast27448_playlist.json");
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner stops on a PLAYLIST_EXPANDED broadcast, on an ERROR broadcast with status
    // ERROR_EXPANDING, or in onStop.
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use, with the cache service if already bound, and later only
   * swaps in the current playlist and cache service. Then it restores the saved scroll position
   * and runs a pending auto play. Auto play starts only when the service is stopped, or paused on
   * another playlist, so a track of this playlist that is already playing or paused is not
   * restarted. Example: autoPlayTrack 2 with the service paused on this playlist plays nothing but
   * still resets autoPlayTrack to minus one.
   */
  private void refreshList()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, this.cacheService));
    }
    else
    {
      TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(this.playlist);
        if (this.cacheService != null)
          adapter.setCacheControl(this.cacheService);
      }
    }
    restoreListPosition();
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean isServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isServicePlaylist)))
          playTrackAt(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      }
      else
      {
        // With no auto play pending, there is nothing more to do.
        if (!this.needsAutoPlay)
          return;
        boolean isServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isServicePlaylist)))
          playTrackAt(0);
      }
      this.needsAutoPlay = false;
    }
  }

  /**
   * This always returns SEQUENTIAL. The playlist's and the service's shuffle mode are
   * consulted only if the starting value is null.
   */
  private Playlist.ShuffleMode getPlaybackOrder()
  {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null)
    {
      if (this.playlist != null)
        shuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        shuffleMode = this.audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * getPreferences is the activity's own private store; listIndex defaults to 0, the top of the
   * list, when nothing has been saved yet.
   */
  private void restoreListPosition()
  {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int position = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(position);
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = findViewById(R.id.time_current);
    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  /**
   * Saves the first fully visible row, or 0 when none is, plus the playlist's playback state and
   * current index. It runs in onPause and before a refresh, so restoreListPosition finds the same
   * row after the list is rebuilt.
   */
  private void saveListState()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION)
        position = 0;
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * Before Android M the write settings permission is granted at install time, so no check is
   * needed there.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Each call starts a new CacheSyncTask. execute without an executor runs tasks one after another
   * on AsyncTask's shared serial executor, so overlapping syncs do not run in parallel.
   */
  private void startCacheSync()
  {
    this.cacheTask = new CacheSyncTask();
    if (this.cacheTask != null)
      this.cacheTask.execute(new Void[0]);
  }

  /**
   * A missing TelephonyManager counts as having phone service.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * True only when the external storage state is MEDIA_MOUNTED, so read-only or removed storage
   * blocks the ringtone actions.
   */
  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * With the menu item present, its action view becomes the refresh_progress layout and no request
   * is left pending. Without it, refreshInProgress records the request so onCreateOptionsMenu can
   * start the spinner later; the flag is also saved across recreation.
   */
  private void startRefreshAnimation()
  {
    boolean pending;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.refreshInProgress = pending;
  }

  /**
   * Clears the action view, if any, and any pending spinner request, so a menu built later shows
   * the plain refresh icon.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View)null);
    this.refreshInProgress = false;
  }

  /**
   * The manager service takes the playlist from its static holder, so setCurrentPlaylist must come before
   * startService.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.ralsator.souratalkahfmuhammadayyub.Podcast27448.PlaylistManager.action.SAVE", null, this, Podcast27448_PlaylistManager.class);
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.PlaylistManager.extra.FILENAME", "Podcast27448_playlist.json");
    Podcast27448_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Opens the episode screen for the tapped row. The playlist goes through the manager's static
   * holder, and the interstitial is shown first with IntentLauncher starting the screen
   * afterwards. CLEAR_TOP brings back an episode screen already in the back stack instead of
   * stacking another. Negative positions are ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0)
      return;
    Intent intent = new Intent(this, Podcast27448_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    Podcast27448_PlaylistManager.setCurrentPlaylist(this.playlist);
    AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
  }

  /**
   * Builds the row menu, with the row position as item id so onContextItemSelected can index the
   * playlist. The group ids name the action: 4 share, 11 download and play, 12 download, 13 cancel
   * download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Without a bound cache
   * service only share can appear.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
        menu.setHeaderTitle(item.title);
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (this.cacheService != null)
      {
        boolean isCurrentTrack = true;
        // First branch: a cacheable remote item not yet downloaded, where download, stream and
        // player controls come from the cache status. Everything else, including local files and
        // downloaded items, takes the second branch.
        if ((item != null) && (item.isCacheable()) && (!item.isLocalFile()) && (!this.cacheService.isDownloaded(item.uri)))
        {
          if (downloadEnabled)
          {
            boolean canDownload = false;
            if (this.cacheService != null)
            {
              CacheItem.CacheStatus status = this.cacheService.getStatus(item.uri);
              // Download is offered unless the item is already queued, downloading, downloaded or
              // playing; download and play is additionally left out while it streams, e.g. a
              // STOPPED item gets both entries and a STREAMING one only the plain download.
              canDownload = (status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING)
                && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING);
            }
            if (canDownload)
            {
              if (this.cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
          }
          if ((this.cacheService != null) && (this.cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING))
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          boolean canStream = false;
          if (this.cacheService != null)
          {
            CacheItem.CacheStatus status = this.cacheService.getStatus(item.uri);
            // Stream is offered unless the item is streaming, downloading, downloaded or playing,
            // e.g. a PAUSED item still offers it.
            canStream = (status != CacheItem.CacheStatus.STREAMING) && (status != CacheItem.CacheStatus.DOWNLOADING)
              && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING);
          }
          if (canStream)
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
          // The row is the current track only if the service holds this playlist and the row is
          // its current index; pause, stop and a live rewind are limited to that track.
          if ((!((this.audioService != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())))) || (!this.playlist.isCurrentIndex(position)))
            isCurrentTrack = false;
          if ((isCurrentTrack) && (this.audioService.isPlaying()))
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          if ((isCurrentTrack) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
          {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if ((this.audioService != null) && (this.audioService.getCurrentPosition() > 0))
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          else if (this.cacheService.getProgress(item.uri) > 0)
          {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        }
        else
        {
          if ((!((this.audioService != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())))) || (!this.playlist.isCurrentIndex(position)))
            isCurrentTrack = false;
          // In this branch the player state is taken from the playlist's playbackState rather than
          // asked from the service.
          AudioService.PlaybackState state = this.playlist.playbackState;
          if ((!isCurrentTrack) || (state != AudioService.PlaybackState.Playing))
            menu.add(15, position, 0, R.string.audio_context_menu_play);
          if (isCurrentTrack)
          {
            if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            if (state != AudioService.PlaybackState.Stopped)
              menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if ((this.audioService != null) && (this.audioService.getCurrentPosition() > 0))
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          else if (this.cacheService.getProgress(item.uri) > 0)
          {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          if ((item != null) && (this.cacheService.isDownloaded(item.uri)))
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
      }
      if (this.shareAllowed)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast27448_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 is the return from the write settings screen. If writing is now allowed and a
   * request with a track is pending, the ringtone flow continues into the storage permission
   * check; if not, the request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingPermissionRequest != -1) && (this.pendingPermissionTrack != -1))
          setRingtoneWithPermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
      }
      else
      {
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the player bar buttons. Play hands this playlist to the service and plays its current
   * index, or 0 without a playlist. Previous and next go to the service when it plays this
   * playlist; otherwise only the local playlist index moves and the list redraws. Repeat cycles
   * OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;
    int id = view.getId();
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 2;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.PLAYER_TYPE", 2);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    }
    else if (id == R.id.prev)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        getString(R.string.audio_shuffle_is_on);
        return;
      }
      getString(R.string.audio_shuffle_is_off);
    }
    else if (id == R.id.indicator_repeat)
    {
      Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode)
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  /**
   * Handles the row menu built in onCreateItemContextMenu, with the item id as playlist index.
   * Group 6 stores the item and shows progress dialog 3, whose onPrepareDialog starts the metadata
   * fetch. Unknown groups and an item id of minus one go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    if (itemId == -1)
      return super.onContextItemSelected(menuItem);
    int groupId = menuItem.getGroupId();
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null)
        {
          this.pendingAudioItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Ringtone, notification and alarm sounds are each gated by their allowed flag. With settings
    // writable the flow goes straight to the storage permission check; otherwise the write
    // settings screen comes first.
    case 1:
      if (this.ringtoneAllowed)
      {
        if (canWriteSettings())
          setRingtoneWithPermission(1, itemId);
        else
          requestWriteSettingsPermission(1, itemId);
      }
      break;
    case 2:
      if (this.notificationAllowed)
      {
        if (canWriteSettings())
          setRingtoneWithPermission(2, itemId);
        else
          requestWriteSettingsPermission(2, itemId);
      }
      break;
    case 3:
      if (this.alarmAllowed)
      {
        if (canWriteSettings())
          setRingtoneWithPermission(3, itemId);
        else
          requestWriteSettingsPermission(3, itemId);
      }
      break;
    case 4:
      if (this.shareAllowed)
      {
        Intent intent = null;
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null)
          {
            String text = describeTrack(item);
            // describeTrack always wraps its result in listening_to, so text is never empty here
            // and the app name fallback applies only if that string yields an empty result.
            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null)
          startActivity(intent);
      }
      break;
    // Download and play: a play pending intent with a fresh request code is handed to the bound
    // cache service, or, when it is unbound, sent inside a DOWNLOAD intent with AUTOPLAY true.
    // Items that are not cacheable or are live streams are ignored.
    case 11:
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream()))
        {
          int requestCode = RequestCodeGenerator.next();
          PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, itemId, item.title, requestCode);
          if (playIntent != null)
          {
            if (this.cacheService != null)
            {
              this.cacheService.startDownload(item.uri, false, true, playIntent);
            }
            else
            {
              Intent intent = new Intent("com.ralsator.souratalkahfmuhammadayyub.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI", item.uri);
              intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.AUTOPLAY", true);
              intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.AUTOPLAY_INTENT", playIntent);
              startService(intent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Plain download, through the bound service when available and otherwise through a DOWNLOAD
    // intent with AUTOPLAY false.
    case 12:
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream()))
        {
          if (this.cacheService == null)
          {
            Intent intent = new Intent("com.ralsator.souratalkahfmuhammadayyub.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI", item.uri);
            intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.AUTOPLAY", false);
            startService(intent);
          }
          else
          {
            this.cacheService.download(item.uri, false);
          }
        }
      }
      break;
    case 13:
      if ((this.playlist != null) && (this.cacheService != null))
      {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null)
          this.cacheService.cancelDownload(item.uri);
      }
      break;
    // Stream and play share one path; playTrackAt decides on the seek position from the cache
    // progress.
    case 14:
    case 15:
      playTrackAt(itemId);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    // Pause and stop act only when the row is the current track of the playlist the service is
    // playing, matching when the menu offers them.
    case 16:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.playerType = 2;
        this.audioService.setCacheStatusUpdates(true);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.playerType = 2;
        this.audioService.setCacheStatusUpdates(true);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    // On the playing track the service seeks to 0 and the saved position is reset; on any other
    // track only the saved position is reset, which playTrackAt later sends as SEEK_TO 0. The list
    // redraws only when something was reset.
    case 18:
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean rewound = false;
        if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.playerType = 2;
          this.audioService.setCacheStatusUpdates(true);
          this.audioService.seekTo(0);
          if (this.cacheService != null)
            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
          rewound = true;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
          rewound = true;
        }
        if (rewound)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      break;
    // Deletes the cached file through the bound service, or with a DELETE intent when unbound; the
    // DELETED broadcast then shows a toast if the uri belongs to this playlist.
    case 19:
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null)
        {
          if (this.cacheService == null)
          {
            Intent intent = new Intent("com.ralsator.souratalkahfmuhammadayyub.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI", item.uri);
            startService(intent);
          }
          else
          {
            this.cacheService.deleteCachedFile(item.uri);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Sets up the list, restores the track info state and decides how the playlist arrives. The
   * saved-state keys must stay identical to those written in onSaveInstanceState, including the
   * LastBad7Html spelling. restoringTrackInfo becomes true when the dialog was showing or a fetch
   * was pending.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast27448_activity_title);
    this.recyclerView = findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameResId == -1)
      this.appNameResId = AppInfo.getAppNameResId(this);
    boolean restoringTrackInfo;
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingAudioItem != null)
        restoringTrackInfo = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.currentTitle = savedInstanceState.getString("StatusText");
      if (this.currentTitle != null)
        setStatusText(this.currentTitle);
      this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.needsAutoPlay = false;
    // If the manager is idle, an expandable playlist is loaded through it, while a fixed one is
    // built at once from the four resource arrays and shown. If the manager is busy, its coming
    // broadcast will deliver the playlist, so only the refresh flags are set on a fresh start, and
    // the spinner starts if it is expanding.
    if (!Podcast27448_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27448_track_types, R.array.Podcast27448_track_files);
      if (this.playlistExpandable)
      {
        this.needRefresh = true;
        // The cached playlist may be up to a day old. While track info is shown or restored, 0 is
        // passed instead.
        loadPlaylist((!this.showingTrackInfo) && (!restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast27448/podcast_playlist_2";
        Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Podcast27448_track_files, R.array.Podcast27448_track_titles, R.array.Podcast27448_track_descriptions, R.array.Podcast27448_track_types);
        loadedExpander.sortOrder = Playlist.SortOrder.MANUAL;
        loadedExpander.shuffleMode = getPlaybackOrder();
        loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
        loadedExpander.detailActivityClass = "com.ralsator.souratalkahfmuhammadayyub.Podcast27448_Episode";
        this.playlist = loadedExpander.build();
        refreshList();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27448_track_types, R.array.Podcast27448_track_files);
        this.needRefresh = this.playlistExpandable;
      }
      if (Podcast27448_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    // Volume keys then adjust the music stream even when nothing is playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      this.displayRotation = display.getRotation();
  }

  /**
   * Dialog 2 is the track info dialog built around the inflated audio_track_info view, and both OK
   * and cancel clear showingTrackInfo. Dialog 3 is the indeterminate progress dialog. Cancelling
   * it cancels the running metadata task and removes the dialog, so the next showDialog(3) builds
   * a fresh one and onPrepareDialog starts a new fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          Podcast27448.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          Podcast27448.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          if (Podcast27448.this.trackInfoTask != null)
          {
            Podcast27448.this.trackInfoTask.cancel(true);
            Podcast27448.this.trackInfoTask = null;
            Podcast27448.this.pendingAudioItem = null;
            Podcast27448.this.removeDialog(3);
          }
        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  /**
   * The share item is kept only when shareMenuEnabled, and the refresh item only when needRefresh.
   * refreshMenuItem is held so startRefreshAnimation can swap its action view, and a spinner
   * request made before the menu existed is replayed here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (this.shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefresh)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshInProgress)
        startRefreshAnimation();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running metadata fetch and drops the service reference, so late callbacks find
   * nothing to act on.
   */
  @Override
  public void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingAudioItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * goto_current_track opens the episode screen at the current index only when the service plays
   * this playlist and an index is set, otherwise it toasts. Refresh saves the scroll row, then
   * re-expands the playlist. Share prefers the service's now-playing text plus the current uri;
   * e.g. "Ep 3" and uri u give listening_to("Ep 3") followed by " u". Without an active service it
   * describes the playlist's current item, and with nothing at all it uses the app name.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
    case R.id.goto_current_track:
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean isServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        int currentIndex = this.playlist.getCurrentIndex();
        if ((isServicePlaylist) && (currentIndex != -1))
        {
          Intent intent = new Intent(this, Podcast27448_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", currentIndex);
          Podcast27448_PlaylistManager.setCurrentPlaylist(this.playlist);
          startActivity(intent);
          handled = true;
          break;
        }
      }
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.preferences:
      startActivity(new Intent(this, PodcastPreferences.class));
      handled = true;
      break;
    case R.id.refresh:
      saveListState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      else
      {
        handled = false;
      }
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      else
      {
        handled = false;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      else
      {
        handled = false;
      }
      break;
    case R.id.share:
      {
        String text = "";
        if ((this.audioService != null) && (this.audioService.isActive()))
        {
          String nowPlaying = this.audioService.getNowPlayingText();
          if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
            text = getString(R.string.listening_to, nowPlaying);
          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null)
          {
            if (text.length() > 0)
              text = text + " ";
            text = text + currentItem.uri;
          }
        }
        else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
        {
          text = describeTrack(this.playlist.getCurrentItem());
        }
        String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        handled = true;
        break;
      }
    case R.id.shuffle_mode_off:
      {
        handled = false;
        break;
      }
    case R.id.shuffle_mode_on:
      {
        handled = false;
        break;
      }
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    // Unhandled items, including both shuffle entries, fall through to the superclass.
    return handled || super.onOptionsItemSelected(menuItem);
  }

  @Override
  public void onPause()
  {
    // Saving here captures the scroll row before the activity may be stopped or destroyed.
    super.onPause();
    saveListState();
    this.configChanging = false;
  }

  /**
   * Dialog 2: the title falls back to track_has_no_title, and each of the five other sections is
   * shown only when its text is non-empty, with heading, divider and text toggled together. Dialog
   * 3: this is where the metadata fetch starts.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new text has been laid out; scrolling at
            // once would be clamped to the old content height.
            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Podcast27448.this.trackInfoScrollY);
                }
              });
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.pendingAudioItem;
      if (item != null)
      {
        // Live streams are fetched with StreamTrackInfoTask unless the uri is the one that last
        // gave no metadata, in which case empty metadata is shown immediately.
        if (item.type.isLiveStream())
        {
          if (isNewHtml(item.uri))
          {
            this.pendingAudioItem = item;
            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
            {
              @Override
              public void onTrackInfo(StreamMetadata metadata)
              {
                Podcast27448.this.prepareTrackInfo(item, metadata);
              }
            };
            StreamTrackInfoTask shoutcastTask = new StreamTrackInfoTask(streamListener);
            this.trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.uri });
            return;
          }
          prepareTrackInfo(item, StreamMetadata.empty());
          return;
        }
        this.pendingAudioItem = item;
        TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener()
        {
          @Override
          public void onTrackInfo(StreamMetadata metadata)
          {
            Podcast27448.this.prepareTrackInfo(item, metadata);
          }
        };
        // Assets are read through an asset file descriptor, remote or local files by uri with
        // FileTrackInfoTask; both report through the same listener into prepareTrackInfo.
        if (item.isAsset())
        {
          AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileListener);
          this.trackInfoTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = this.playlist.folder;
            // The asset path is the playlist folder joined to the uri, e.g. folder "audio" and uri
            // "a.mp3" give "audio/a.mp3"; with no folder, "a.mp3" alone.
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
          }
          catch (IOException e)
          {
            e.printStackTrace();
            this.trackInfoTask = null;
            this.pendingAudioItem = null;
            if (this.handler != null)
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Podcast27448.this.removeDialog(3);
                  Podcast27448.this.applyTrackInfo(item, StreamMetadata.empty());
                  Podcast27448.this.trackInfoScrollY = 0;
                  Podcast27448.this.showingTrackInfo = true;
                  Podcast27448.this.showDialog(2);
                }
              });
          }
          return;
        }
        FileTrackInfoTask remoteTask = new FileTrackInfoTask(fileListener);
        this.trackInfoTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }
      // Nothing to fetch; the removal is posted so it runs after showDialog has finished
      // displaying the progress dialog.
      if (this.handler != null)
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Podcast27448.this.removeDialog(3);
          }
        });
    }
  }

  /**
   * goto_current_track is visible only when the service holds this playlist and it has a current
   * index, the same test onOptionsItemSelected applies.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
    if (gotoItem != null)
    {
      boolean visible = false;
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean isServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        int currentIndex = this.playlist.getCurrentIndex();
        if ((isServicePlaylist) && (currentIndex != -1))
          visible = true;
      }
      gotoItem.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 come from setRingtoneWithPermission and map to sound types 1, 2 and 4
   * with the stored track. Other codes go to the superclass. The pending request is cleared
   * whatever the outcome, including denial.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setTrackAsSound(this.pendingPermissionTrack, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setTrackAsSound(this.pendingPermissionTrack, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setTrackAsSound(this.pendingPermissionTrack, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingPermissionRequest = -1;
    this.pendingPermissionTrack = -1;
  }

  /**
   * Only for expandable playlists: an EXPANDED status is re-expanded, and a SAVED one is reloaded
   * if the file is no older than a day, so the list catches up with changes made while the
   * activity was stopped.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdLoader.reset();
      PlaylistStatus status = Podcast27448_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // configChanging is raised here when the activity is being recreated and lowered in onPause.
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The track info scroll position is read from the live view just before saving, so rotation
   * keeps the reading place; every key here must match what onCreate reads.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingAudioItem != null)
      outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
    outState.putBoolean("NeedRefreshAction", this.needRefresh);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.currentTitle);
  }

  /**
   * Binds the player with a START intent unless a binding exists or is in progress. The cache
   * service is both started and bound, with BIND_IMPORTANT, or merely reloads its files when still
   * bound. Each receiver is registered only when its field is null, and onStop nulls them, so
   * every start registers each receiver exactly once.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent intent = new Intent("com.ralsator.souratalkahfmuhammadayyub.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.PLAYER_TYPE", 2);
      bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    if ((!this.cacheBound) && (!this.cacheStarting))
    {
      this.cacheStarting = true;
      Intent intent = new Intent("com.ralsator.souratalkahfmuhammadayyub.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if ((this.cacheBound) && (this.cacheService != null))
    {
      this.cacheService.openFile("audio_cache.dat");
      this.cacheService.mergeAndDeleteFile("Podcast27448_cache.dat");
    }
    if (this.cacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.DELETED");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.LOADED");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.cacheReceiver = new AudioCacheServiceReceiver();
      if (this.cacheReceiver != null)
        this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
    }
    if (this.audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ralsator.souratalkahfmuhammadayyub.broadcast.STATE_CHANGED");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.broadcast.POSITION_CHANGED");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.broadcast.TRACK_CHANGED");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null)
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ralsator.souratalkahfmuhammadayyub.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ralsator.souratalkahfmuhammadayyub.Podcast27448.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.Podcast27448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.Podcast27448.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.Podcast27448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.Podcast27448.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
    }
  }

  /**
   * Tears down in an order that matters. The playlist is saved unless the manager is busy saving
   * or expanding. The sync is cancelled and the player unbound, then the adapter is detached from
   * the cache service. requestCacheSave gets the still-held service reference before the field is
   * nulled, and only then is the cache service unbound and the receivers removed.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Podcast27448_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
    if (adapter != null)
      adapter.setCacheControl(null);
    AudioCacheService.requestCacheSave(this, this.cacheService);
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.cacheStarting = false;
      this.cacheService = null;
    }
    if (this.cacheReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // The cached views are dropped so setStatusText and setCurrentTimeText look them up again
    // after the next start.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int textColor)
  {
    // A swatch of minus one is ignored, keeping the previous toolbar colour.
    if (swatch != -1)
      this.toolbarSwatch = swatch;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.ralsator.souratalkahfmuhammadayyub.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.ralsator.souratalkahfmuhammadayyub.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Receives the manager's results. LOADED and EXPANDED install the manager's current playlist
   * with repeat OFF and the order from getPlaybackOrder, sync it with the service and refresh the
   * list. NOT_LOADED falls back to expanding from resources. ERROR stops the spinner when the
   * status is ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.ralsator.souratalkahfmuhammadayyub.Podcast27448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean updateService = true;
        // updateService is computed before the playlist field is replaced, so it compares the
        // service's playlist with the old local one: true when the service has none or holds the
        // same playlist, false when the service is on another playlist or missing.
        if ((Podcast27448.this.audioService == null) || ((Podcast27448.this.audioService.getPlaylist() != null) && (!Podcast27448.this.audioService.getPlaylist().isSameAs(Podcast27448.this.playlist))))
          updateService = false;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Podcast27448.this.getPlaybackOrder();
        Playlist loadedPlaylist = Podcast27448_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Podcast27448.this.playlist = loadedPlaylist;
          Podcast27448.this.playlist.repeatMode = repeatMode;
          Podcast27448.this.playlist.shuffleMode = shuffleMode;
          Podcast27448.this.syncPlaylistWithService(Podcast27448.this.playlist);
          Podcast27448.this.refreshList();
          Podcast27448.this.savePlaylist();
          if (updateService)
          {
            Podcast27448.this.audioService.setPlaylist(Podcast27448.this.playlist);
            Podcast27448.this.audioService.playerType = 2;
          }
          Podcast27448.this.supportInvalidateOptionsMenu();
        }
        return;
      }
      if ("com.ralsator.souratalkahfmuhammadayyub.Podcast27448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Podcast27448.this.expandPlaylist();
        return;
      }
      if ("com.ralsator.souratalkahfmuhammadayyub.Podcast27448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean updateService = true;
        if ((Podcast27448.this.audioService == null) || ((Podcast27448.this.audioService.getPlaylist() != null) && (!Podcast27448.this.audioService.getPlaylist().isSameAs(Podcast27448.this.playlist))))
          updateService = false;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Podcast27448.this.getPlaybackOrder();
        Playlist expandedPlaylist = Podcast27448_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Podcast27448.this.playlist = expandedPlaylist;
          Podcast27448.this.playlist.repeatMode = repeatMode;
          Podcast27448.this.playlist.shuffleMode = shuffleMode;
          Podcast27448.this.syncPlaylistWithService(Podcast27448.this.playlist);
          Podcast27448.this.refreshList();
          if (updateService)
          {
            Podcast27448.this.audioService.setPlaylist(Podcast27448.this.playlist);
            Podcast27448.this.audioService.playerType = 2;
          }
          Podcast27448.this.supportInvalidateOptionsMenu();
        }
        // The spinner stops even when the manager returned no playlist.
        Podcast27448.this.stopRefreshAnimation();
        return;
      }
      if ((!"com.ralsator.souratalkahfmuhammadayyub.Podcast27448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        && ("com.ralsator.souratalkahfmuhammadayyub.Podcast27448.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusName = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // valueOf throws IllegalArgumentException for any string that is not a PlaylistStatus
          // constant, so the status extra must carry an exact constant name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
          case ERROR_EXPANDING:
            Podcast27448.this.stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Keeps the list in step with the cache service. STATUS_CHANGE redraws, DELETED toasts only for
   * a uri in this playlist, LOADED for either cache file name reruns the sync and redraws, and
   * ERROR toasts a non-empty message. CANCELLED ends without action.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = Podcast27448.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ((!"com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.DOWNLOADED".equals(action))
        && (!"com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
        if ("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.DELETED".equals(action))
        {
          String uri = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI");
          if ((uri != null) && (uri.length() > 0) && (Podcast27448.this.playlist != null) && (Podcast27448.this.playlist.indexOfUri(uri) != -1))
            Toast.makeText(Podcast27448.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          return;
        }
        if ("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.LOADED".equals(action))
        {
          String fileName = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FILENAME");
          // Only the two files this screen opens trigger a sync; loads of other cache files are
          // ignored.
          if ((fileName != null) && ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast27448_cache.dat"))))
          {
            Podcast27448.this.startCacheSync();
            RecyclerView.Adapter adapter = Podcast27448.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          return;
        }
        if ((!"com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.CANCELLED".equals(action))
          && ("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.ERROR".equals(action)))
        {
          String errorMessage = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.ERROR_MESSAGE");
          if ((errorMessage != null) && (errorMessage.length() > 0))
            Toast.makeText(Podcast27448.this, errorMessage, Toast.LENGTH_LONG).show();
        }
        return;
      }
      String uri = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (Podcast27448.this.playlist != null))
        Podcast27448.this.playlist.indexOfUri(uri);
    }
  }

  /**
   * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED redraws the
   * list, POSITION_CHANGED moves the seek bar and time label when they exist, and ERROR shows the
   * message as status text. NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED change nothing here.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Podcast27448.this.isPlayingThisPlaylist())
        return;
      if ("com.ralsator.souratalkahfmuhammadayyub.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.STATE");
        intent.getIntExtra("com.ralsator.souratalkahfmuhammadayyub.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = Podcast27448.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.ralsator.souratalkahfmuhammadayyub.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Podcast27448.this.seekBar != null)
        {
          int position = intent.getIntExtra("com.ralsator.souratalkahfmuhammadayyub.extra.SEEK_POSITION", 0);
          Podcast27448.this.seekBar.setProgress(position);
          Podcast27448.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.ralsator.souratalkahfmuhammadayyub.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        return;
      if ((!"com.ralsator.souratalkahfmuhammadayyub.broadcast.TRACK_CHANGED".equals(action))
        && ("com.ralsator.souratalkahfmuhammadayyub.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          Podcast27448.this.setStatusText(errorMessage);
      }
    }
  }

  /**
   * Brings the cached download and playback status of every playlist item in line
   * with the files on disk and the player state.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    public CacheSyncTask()
    {
    }

    @Override
    protected final Boolean doInBackground(Void[] params)
    {
      // Runs off the main thread. The services are read once, since onStop and onDestroy null the
      // fields meanwhile. The item count is read once, so the loop covers the playlist as it was
      // when the sync started.
      Playlist currentPlaylist = Podcast27448.this.playlist;
      AudioCacheService cacheService = Podcast27448.this.cacheService;
      AudioService audioService = Podcast27448.this.audioService;
      boolean changed = false;
      if ((currentPlaylist != null) && (cacheService != null))
      {
        // Storage access and connectivity are checked once per run, not once per item.
        boolean storageAccessible = ConnectivityChecker.canAccessStorage();
        boolean downloadsAllowed = ConnectivityChecker.isConnected();
        if (audioService != null)
        {
          boolean isServicePlaylist = Podcast27448.this.playlist.isSameAs(audioService.getPlaylist());
          // isServicePlaylist also gates each use of isPlayingItem below, so for another playlist
          // no item is treated as the playing one.
          AudioItem playingItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = Podcast27448.this.playlist.size();
          changed = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++)
          {
            AudioItem item = Podcast27448.this.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              boolean isPlayingItem = item.isSameItem(playingItem);
              if (cacheService.hasCacheEntry(uri))
              {
                CacheItem cacheItem = cacheService.getCacheItem(uri);
                // A downloaded flag with the file missing or storage unreadable is cleared. A
                // DOWNLOADED status without the flag either gains the flag when the file exists or
                // falls back to NONE. Example: a file deleted outside the app turns a downloaded
                // entry back into a plain one.
                if (cacheItem.downloaded)
                {
                  if (!(storageAccessible && Podcast27448.this.isFileCached(uri)))
                  {
                    cacheService.setFileFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                {
                  if (storageAccessible && Podcast27448.this.isFileCached(uri))
                    cacheService.setFileFlag(uri, true);
                  else
                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  changed = true;
                }
                CacheItem.CacheStatus status = cacheItem.status;
                // Queued items are sent to download again only while connected, and only if
                // cacheable and not live.
                if ((downloadsAllowed) && (status == CacheItem.CacheStatus.QUEUED))
                {
                  if ((item.isCacheable()) && (!item.type.isLiveStream()))
                    cacheService.download(item.uri, false);
                }
                else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && ((!isServicePlaylist) || (!isPlayingItem)))
                {
                  cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }
              // The playing item's status follows the player: STREAMING or PLAYING while playing,
              // PAUSED when paused. Any other player state skips the item, leaving its status as
              // set above.
              if ((isServicePlaylist) && (isPlayingItem))
              {
                CacheItem.CacheStatus newStatus;
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                    newStatus = CacheItem.CacheStatus.STREAMING;
                  else
                    newStatus = CacheItem.CacheStatus.PLAYING;
                }
                else
                {
                  if (!audioService.isPaused())
                    continue;
                  newStatus = CacheItem.CacheStatus.PAUSED;
                }
                cacheService.setStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a player only the downloaded flags and DOWNLOADED statuses are reconciled with
          // the files; entries already consistent are skipped without counting as a change.
          int count = Podcast27448.this.playlist.size();
          changed = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++)
          {
            AudioItem item = Podcast27448.this.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              if (cacheService.hasCacheEntry(uri))
              {
                CacheItem cacheItem = cacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  if (storageAccessible && Podcast27448.this.isFileCached(uri))
                    continue;
                  cacheService.setFileFlag(uri, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                    continue;
                  if (storageAccessible && Podcast27448.this.isFileCached(uri))
                    cacheService.setFileFlag(uri, true);
                  else
                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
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
    protected final void onCancelled()
    {
    }

    /**
     * The list redraws only for a sync that ran to completion and changed at least one entry.
     */
    @Override
    protected final void onPostExecute(Boolean changed)
    {
      if ((!isCancelled()) && (changed) && (Podcast27448.this.recyclerView != null))
      {
        RecyclerView.Adapter adapter = Podcast27448.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
