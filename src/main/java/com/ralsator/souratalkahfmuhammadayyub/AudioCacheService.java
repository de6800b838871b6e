/*
 * Keeps an in-memory map of audio download entries (AudioCacheMap) for one named cache file at a
 * time, and drives downloading, loading, saving and deleting through other services, listening for
 * their results as local broadcasts. Public calls and start commands launch FileDownloader,
 * AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater. Four inner receivers then update
 * currentCache, the pending-download set and the foreground count from the replies, and
 * rebroadcast AudioCache events to the app. Maps are shared by file name through the static
 * cacheMaps, so a map can outlive the service. Status changes stamp lastModifiedTime, and a save
 * happens when that stamp is newer than lastSavedTime, notably when the last foreground download
 * ends and in onDestroy.
 */
package com.ralsator.souratalkahfmuhammadayyub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {

  /**
   * Name of the cache file whose map is currentCache; it stays empty until openFile or a load
   * selects one. Downloads are tagged with it, so replies meant for another file can be routed
   * elsewhere.
   */
  private String currentFileName = "";
  /**
   * A file name to load once the save in progress finishes. Each saver reply loads and clears it
   * when it is non-empty, and loadFile clears it when it starts that same name.
   */
  private String queuedFileName = "";

  /**
   * File name whose save is in flight, or empty. startSaver refuses a second save of the same
   * name, and only saver replies that name it are acted on.
   */
  private String savingFileName;
  /**
   * File name whose load is in flight, or empty. loadFile skips a repeat request for it, and
   * CANCELLED, FILE_NOT_FOUND and ERROR replies for plain loads are handled only when they name
   * it.
   */
  private String loadingFileName;

  /**
   * Both fields hold System.currentTimeMillis stamps. Unsaved changes exist exactly when
   * lastModifiedTime is later than lastSavedTime, for example 5000 against 4000; with both at 0,
   * as in a fresh instance, nothing counts as changed.
   */
  private long lastModifiedTime;
  private long lastSavedTime;

  /**
   * URLs of downloads this service counts as its own. A null set stands for an empty one, and
   * every removal site sets it back to null once the last URL is removed.
   */
  private Set<String> pendingDownloads;
  /**
   * Number of downloads started through startDownload that have not yet finished, been cancelled
   * or failed. When it drops to zero, changes are saved and the foreground notification is
   * removed; it is clamped so it never stays below zero.
   */
  private int foregroundCount;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Package-private so the inner receivers and callbacks share it; it is only assigned in
   * onCreate, which must run before any notify method.
   */
  LocalBroadcastManager localBroadcastManager;

  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Cache maps keyed by cache file name, shared by all instances of the service and created lazily
   * by putCacheMap. A ConcurrentHashMap cannot hold null values, so putting null removes the entry
   * instead.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Given to every map this service adopts. A successful deletion becomes a DELETED broadcast, and
   * a failed one becomes an ERROR broadcast carrying the formatted path message.
   */
  private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {

    @Override
    public final void onDeleted(String key, String path, boolean successful) {
      if (successful) {
        notifyDeleted(key, path);
      }
      else {
        String errorMessage = getString(R.string.unable_to_delete_file, path);
        notifyErrorMessage(key, errorMessage);
      }
    }

  };

  /**
   * Starts as an unnamed map, so downloads can be tracked before any cache file is opened; its
   * status listener is attached only in onCreate.
   */
  private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

  /**
   * Optional second receiver of status changes, called after the local broadcast has been sent.
   */
  private AudioCacheControl.StatusListener externalListener;

  /**
   * Attached to whichever map is current. Every status change stamps the service as modified,
   * which later lets saveIfChanged write the map, then broadcasts STATUS_CHANGE with the status
   * enum name and the entry key.
   */
  private AudioCacheControl.StatusListener statusCallback = new AudioCacheControl.StatusListener() {

    @Override
    public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
      // mark as changed
      lastModifiedTime = System.currentTimeMillis();

      // broadcast status change event to whoever registered for it
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.STATUS_CHANGE");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.STATUS", status.name());
      broadcastIntent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FILE", key);
      localBroadcastManager.sendBroadcast(broadcastIntent);

      if (externalListener != null) {
        // notify external listener
        externalListener.onStatusChanged(key, status);
      }
    }

  };

  /**
   * Capacity passed to every AudioCacheMap this service creates.
   */
  static int defaultCacheSize() {
    return 1024;
  }

  /**
   * Each started download adds one to foregroundCount. The notification id is the same one used
   * for progress updates, so progress notifications replace this foreground notification rather
   * than adding a second one.
   */
  private void startForegroundNotification(Notification notification) {
    foregroundCount += 1;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Handles FileDownloader replies. Each branch acts only on a non-empty URL that either belongs
   * to the current cache file or already has an entry in currentCache, and a DOWNLOADED reply for
   * another file is also handed on to AudioCacheUpdater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      String audioCacheFileName = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.AUDIO_CACHE_FILENAME");
      // A download tagged with the current file name counts as this service's own even when its
      // URL has no entry yet; a null tag never matches.
      boolean isCurrentFileName = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

      if ("com.ralsator.souratalkahfmuhammadayyub.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String url = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI");
        if (url != null && url.length() > 0 && (isCurrentFileName || currentCache.hasEntry(url))) {
          String toPath = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.TO_PATH");

          currentCache.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
          // Tracking here as well as in startDownload causes no harm, since the set keeps only one
          // copy of a URL.
          trackDownload(url);
          notifyDownloading(url, toPath);
        }
      }

      if ("com.ralsator.souratalkahfmuhammadayyub.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String url = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          if ((isCurrentFileName || currentCache.hasEntry(url))) {
            String toPath = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.TO_PATH");
            currentCache.setFileFlag(url, true);
            currentCache.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);

            // check if any autoplay was requested
            final boolean autoplay = intent.getBooleanExtra("com.ralsator.souratalkahfmuhammadayyub.extra.AUTOPLAY", false);
            // The autoplay PendingIntent travels through the downloader's extras. A cancelled
            // PendingIntent is ignored, so the rest of the bookkeeping still runs.
            if (autoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralsator.souratalkahfmuhammadayyub.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                }
                catch (PendingIntent.CanceledException ignored) {
                }
              }
            }

            // This must be read before the URL is removed from pendingDownloads below. Read
            // afterwards, isDownloading would report false and the foreground count would never be
            // decremented.
            boolean wasExplicitDownload = isCurrentFileName || isDownloading(url);

            if (pendingDownloads != null) {
              pendingDownloads.remove(url);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            notifyDownloaded(url, toPath);

            // Only downloads this service tracked release a foreground slot. Example: starting two
            // downloads gives a count of 2; the first DOWNLOADED leaves 1 and keeps the
            // notification, and the second reaches 0, saves any changes and removes the
            // notification.
            if (wasExplicitDownload) {
              foregroundCount -= 1;
              if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }

          // if needed, update status for another audio file in another AudioCacheMap
          if (!isCurrentFileName) {
            // A download tagged with a different cache file, such as one started before openFile
            // switched files, is recorded in that file's map by AudioCacheUpdater. It receives all
            // the original extras plus the file name, key and path.
            String toPath = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.TO_PATH");
            if (audioCacheFileName != null && audioCacheFileName.length() > 0 && url != null && url.length() > 0
                && toPath != null && toPath.length() > 0) {
              Intent updaterServiceIntent = new Intent("com.ralsator.souratalkahfmuhammadayyub.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext()
                  , AudioCacheUpdater.class);
              if (intent != null) {
                updaterServiceIntent.putExtras(intent.getExtras());
              }
              updaterServiceIntent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
              updaterServiceIntent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.KEY", url);
              updaterServiceIntent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.PATH", toPath);
              // Started as a foreground service, which Android O and later require for services
              // started from the background; ContextCompat falls back to startService on older
              // versions.
              ContextCompat.startForegroundService(AudioCacheService.this, updaterServiceIntent);
            }
          }
        }
      }

      if ("com.ralsator.souratalkahfmuhammadayyub.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String url = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI");
        if (url != null && url.length() > 0 && (isCurrentFileName || currentCache.hasEntry(url))) {
          long currentBytes = intent.getLongExtra("com.ralsator.souratalkahfmuhammadayyub.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.ralsator.souratalkahfmuhammadayyub.extra.TOTAL_BYTES", 0);
          String toPath = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.TO_PATH");
          // Shows only the last path segment, for example "a.mp3" for "/data/cache/a.mp3".
          String filename = toPath != null ? getFileNameFromPath(toPath) : "";

          NotificationCompat.Builder builder = getNotificationBuilder();
          // The byte counts are narrowed to int for the progress bar; with 500000 of 2000000 bytes
          // the bar is a quarter full. Reusing the shared builder keeps the title, icon and
          // ongoing flag that were set once.
          Notification notification = builder.setContentText(filename).setProgress((int) totalBytes, (int) currentBytes, false).build();
          // Uses the same id as the foreground notification, so this updates it in place.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }

      if ("com.ralsator.souratalkahfmuhammadayyub.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String url = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI");
        // A cancelled download keeps its entry, now with CANCELLED status. The foreground slot is
        // released only for downloads this service tracked or tagged with the current file.
        if (url != null && url.length() > 0 && (isCurrentFileName || currentCache.hasEntry(url))) {
          currentCache.setStatus(url, CacheItem.CacheStatus.CANCELLED);
          if (isCurrentFileName || isDownloading(url)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(url);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            foregroundCount -= 1;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }

      if ("com.ralsator.souratalkahfmuhammadayyub.FileDownloader.broadcast.ERROR".equals(action)) {
        String url = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI");
        if (url != null && url.length() > 0 && (isCurrentFileName || currentCache.hasEntry(url))) {
          currentCache.setStatus(url, CacheItem.CacheStatus.ERROR);
          String errorMessage = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.ERROR_MESSAGE");
          // A message from the downloader is passed on together with the URL; without one, a bare
          // error with an empty FILE extra is sent.
          if (errorMessage != null && errorMessage.length() > 0) {
            // broadcast error event carrying the message and the url, as notifyErrorMessage does
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.ERROR_MESSAGE", errorMessage);
            errorIntent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FILE", url);
            localBroadcastManager.sendBroadcast(errorIntent);
          }
          else {
            notifyError();
          }
          // Releases the pending URL and the foreground slot the same way as the CANCELLED branch.
          if (isCurrentFileName || isDownloading(url)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(url);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            foregroundCount -= 1;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }

  }

  /**
   * Saves through a live instance when one is given. Otherwise it starts the service with
   * SAVE_CACHE and ONLY_IF_CHANGED but no file name, so onStartCommand falls back to the current
   * file name and skips the save when nothing changed since the last one.
   */
  static void requestCacheSave(Context context, AudioCacheService self) {

    if (self != null) {
      self.saveIfChanged();
    }
    else {
      Intent intent = new Intent("com.ralsator.souratalkahfmuhammadayyub.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.ONLY_IF_CHANGED", true);
      context.startService(intent);
    }

  }

  /**
   * Handles AudioCacheSaver replies, ignoring any that do not name the file whose save is in
   * flight. Every outcome clears savingFileName, so the same file can be saved again, and then
   * starts the queued load, if there is one.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      if ("com.ralsator.souratalkahfmuhammadayyub.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)) {
          // Recording the save time makes hasUnsavedChanges false until the next status change or
          // load.
          lastSavedTime = System.currentTimeMillis();

          Intent savedIntent = new Intent();
          savedIntent.setAction("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(savedIntent);

          // Cleared so that startSaver accepts this file name again.
          savingFileName = "";

          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadFile(queuedFileName);
            queuedFileName = "";
          }
        }
      }

      if ("com.ralsator.souratalkahfmuhammadayyub.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)) {
          notifyCancelled(filename);

          savingFileName = "";

          if (queuedFileName != null && queuedFileName.length() > 0){
            loadFile(queuedFileName);
            queuedFileName = "";
          }
        }
      }

      if ("com.ralsator.souratalkahfmuhammadayyub.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)) {
          notifyError();

          savingFileName = "";

          if (queuedFileName != null && queuedFileName.length() > 0){
            loadFile(queuedFileName);
            queuedFileName = "";
          }
        }
      }

    }

  }

  /**
   * Handles AudioCacheLoader replies. A plain load of the current file adopts the loaded map. A
   * merge-and-delete load folds another file's map into the current one and then retires that
   * file.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      if ("com.ralsator.souratalkahfmuhammadayyub.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          // Merge-and-delete loads come from mergeAndDeleteFile and are not tracked by
          // loadingFileName.
          boolean mergeAndDelete = intent.getBooleanExtra("com.ralsator.souratalkahfmuhammadayyub.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            if (!filename.equals(currentFileName)) {
              // Reads the map published under the loaded file's name; if no map is there, the
              // reply is dropped.
              AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
              if (cache != null) {
                // merge items between current cache and cache loaded from file
                cache.deleteListener = deleteCallback;
                cache.statusListener = statusCallback;
                if (cache != currentCache && currentCache != null) {
                  cache.merge(currentCache);
                }
                currentCache = cache;

                AudioCacheService.putCacheMap(currentFileName, currentCache);

                // delete file
                File saveFile = getFileStreamPath(filename);
                final String pathname = saveFile.getAbsolutePath();
                if (saveFile.exists()) {
                  FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onResult(boolean successful) {}
                  });
                  deleteTask.execute(pathname);
                }
                // Marking the name as not found and dropping its map makes later
                // mergeAndDeleteFile calls for that name do nothing.
                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                AudioCacheService.putCacheMap(filename, null);
                // mark as changed
                lastModifiedTime = System.currentTimeMillis();
                // broadcast load event
                notifyLoaded(filename);
              }
            }
          }
          else {
            // Only a load of the file that is still current is adopted. selectFile looks the name
            // up again and merges the entries gathered meanwhile into the loaded map. If no map is
            // found, selectFile calls loadFile, but when the load was started by loadFile,
            // loadingFileName still holds this name, so no second load starts; the name is cleared
            // only afterwards.
            if (filename.equals(currentFileName)) {
              selectFile(filename, true);
              if (filename.equals(queuedFileName)) {
                queuedFileName = "";
              }
              // mark as changed
              lastModifiedTime = System.currentTimeMillis();
              // broadcast load event
              notifyLoaded(filename);
              loadingFileName = "";
            }
          }
        }
      }

      if ("com.ralsator.souratalkahfmuhammadayyub.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FILENAME");
        if (filename != null && filename.equals(loadingFileName)) {
          notifyCancelled(filename);
          loadingFileName = "";
        }
      }

      // A missing file in a merge-and-delete load is remembered so it is not requested again. For
      // a plain load, it is reported as an error only when it is the load in flight.
      if ("com.ralsator.souratalkahfmuhammadayyub.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.ralsator.souratalkahfmuhammadayyub.extra.MERGE_AND_DELETE", false);
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, filename);
        }
        else {
          if (filename != null && filename.equals(loadingFileName)) {
            notifyError();
            loadingFileName = "";
          }
        }
      }

      if ("com.ralsator.souratalkahfmuhammadayyub.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.ralsator.souratalkahfmuhammadayyub.extra.MERGE_AND_DELETE", false);
        // Merge-and-delete failures are dropped without a broadcast; plain load failures are
        // reported only for the load in flight.
        if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
          notifyError();
          loadingFileName = "";
        }
      }

    }

  }

  /**
   * Handles replies from AudioCacheUpdater, which records downloads that finished for a cache file
   * other than the current one. Its SAVED reply completes the same bookkeeping as a DOWNLOADED
   * reply for the current file: autoplay, releasing the pending URL and the foreground slot, and a
   * DOWNLOADED broadcast.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      if ("com.ralsator.souratalkahfmuhammadayyub.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String url = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.KEY");
        if (url != null && url.length() > 0) {
          String toPath = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.PATH");

          // check if any autoplay was requested
          final boolean autoplay = intent.getBooleanExtra("com.ralsator.souratalkahfmuhammadayyub.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralsator.souratalkahfmuhammadayyub.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException ignored) {
              }
            }
          }

          // Read before the URL is removed below, for the same reason as in the downloader
          // receiver.
          boolean wasExplicitDownload = isDownloading(url);

          if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }

          notifyDownloaded(url, toPath);

          if (wasExplicitDownload) {
            foregroundCount -= 1;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }

      if ("com.ralsator.souratalkahfmuhammadayyub.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String url = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.KEY");
        if (url != null && url.length() > 0) {
          // Only URLs still tracked here release a foreground slot, so a reply for a download this
          // instance never started leaves the count alone.
          if (isDownloading(url)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(url);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            foregroundCount -= 1;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }

      if ("com.ralsator.souratalkahfmuhammadayyub.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String url = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.KEY");
        if (url != null && url.length() > 0) {
          if (isDownloading(url)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(url);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            foregroundCount -= 1;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }

    }

  }

  /**
   * Makes the map for filename current. An existing map in cacheMaps is adopted and takes over the
   * listeners, and also the current entries when mergeAndDelete is set and it is a different
   * object. Otherwise a fresh map is registered and its contents are loaded from the file
   * asynchronously. In either case currentFileName is switched, so callers save the previous file
   * first when that is needed.
   */
  private void selectFile(String filename, boolean mergeAndDelete) {
    // check if cacheMaps has cache map for filename
    AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
    if (cache == null) {
      // if no cache map found, create new one and set as current cache map
      currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
      currentCache.statusListener = statusCallback;
      // store cache mapped to filename
      AudioCacheService.putCacheMap(filename, currentCache);
      // start loading
      loadFile(filename);
    }
    else {
      cache.deleteListener = deleteCallback;
      cache.statusListener = statusCallback;
      // merge items from current cache map into new cache map if necessary
      if (mergeAndDelete && currentCache != null && cache != currentCache) {
        cache.merge(currentCache);
      }
      // change current cache map reference to point at new cache map
      currentCache = cache;
    }
    // mark new filename as 'current' cache map filename
    currentFileName = filename;
  }

  /**
   * Ignores null or empty names. Because it is static, other components can publish or drop a map
   * by file name.
   */
  public static void putCacheMap(String filename, AudioCacheMap cache) {
    if (filename == null || filename.length() <= 0) {
      return;
    }
    if (AudioCacheService.cacheMaps == null) {
      AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
    }
    if (AudioCacheService.cacheMaps != null) {
      if (cache != null) {
        AudioCacheService.cacheMaps.put(filename, cache);
      }
      else {
        AudioCacheService.cacheMaps.remove(filename);
      }
    }
  }

  /**
   * Returns null for a null or empty name, before any map has been stored, or when none is stored
   * under the name.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    return filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null ? AudioCacheService.cacheMaps.get(filename)
        : null;
  }

  /**
   * Persists a per-file flag under "notfound_" plus the file name, for example
   * "notfound_cache.dat", in the private preferences file named after the service. apply writes it
   * asynchronously.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Reads the flag written by markNotFound; returns false for a null or empty name or when the
   * flag was never set.
   */
  private static boolean isMarkedNotFound(Context context, String filename) {
    boolean notfound = false;
    if (filename != null && filename.length() > 0) {
      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null) {
        notfound = preferences.getBoolean("notfound_" + filename, false);
      }
    }
    return notfound;
  }

  /**
   * Starts a save of the current map under the current name only when it changed since the last
   * completed save. startSaver also drops the save when the name is empty or a save of that name
   * is already running.
   */
  private void saveIfChanged() {
    if (hasUnsavedChanges()) {
      startSaver(currentFileName, currentCache);
    }
  }

  /**
   * Used by openFile just before switching files, so the outgoing map is written under its own
   * name.
   */
  private void saveCurrentFile() {
    AudioCacheService.putCacheMap(currentFileName, currentCache);
    saveFile(currentFileName);
  }

  private boolean hasUnsavedChanges() {
    return lastModifiedTime > lastSavedTime;
  }

  /**
   * Starts AudioCacheLoader for a file unless the name is empty or that file is already loading.
   * The result arrives as a broadcast to the loader receiver, which adopts the map only if the
   * file is still current.
   */
  final void loadFile(String filename) {
    if (filename == null || filename.length() <= 0 || filename.equals(loadingFileName)) {
      return;
    }
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FILENAME", filename);
    loadingFileName = filename;
    startService(intent);
    if (filename.equals(queuedFileName)) {
      queuedFileName = "";
    }
  }

  /**
   * Always saves currentCache, whatever file name is given; SAVE_CACHE in onStartCommand passes an
   * explicit name here.
   */
  private void saveFile(String filename) {
    startSaver(filename, currentCache);
  }

  /**
   * Built once and reused, so every download and progress update edits the same notification. The
   * channel id matches the channel created in onCreate, and only-alert-once keeps repeated
   * progress updates quiet.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
      String title = getString(R.string.status_downloading);
      builder.setContentTitle(title).setCategory(NotificationCompat.CATEGORY_SERVICE);
      builder.setSmallIcon(android.R.drawable.stat_sys_download);
      builder.setTicker("").setOnlyAlertOnce(true).setOngoing(true);
      builder.setShowWhen(false);
      notificationBuilder = builder;
    }
    return notificationBuilder;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new ServiceBinder holding this instance.
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // initiate Local Broadcast Manager
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    // Initialised here because startDownload consults ConnectivityChecker before starting a
    // download.
    ConnectivityChecker.init(this);
    // initiate Notification Manager
    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // create audio_cache notification channel for Android O+
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Low importance with no lights, vibration or badge, and hidden on the lock screen.
      // Notification channels exist only from Android O, so older versions skip this step.
      NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }

    // Replaces a missing map, or the shared AudioCacheMap.EMPTY instance, with a fresh map of its
    // own.
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
      currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    }
    // subscribe to status change events in currentCache
    currentCache.statusListener = statusCallback;

    // register file downloader receiver
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ralsator.souratalkahfmuhammadayyub.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }

    // register saver receiver
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ralsator.souratalkahfmuhammadayyub.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        savingFileName = "";
      }
    }

    // register loader receiver
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ralsator.souratalkahfmuhammadayyub.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFileName = "";
      }
    }

    // register updater receiver
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ralsator.souratalkahfmuhammadayyub.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.ralsator.souratalkahfmuhammadayyub.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks Android to call onRebind, not onBind, when clients bind again after all
    // of them have unbound.
    return true;
  }

  /**
   * Unregisters the receivers first, so no reply reaches a half-torn-down service. It then saves
   * while currentCache is still set, and finally detaches the listeners, because the map can stay
   * in the static cacheMaps after this service is gone.
   */
  @Override
  public void onDestroy() {

    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }

    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }

    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    saveIfChanged();

    if (currentCache != null) {
      currentCache.statusListener = null;
      currentCache.deleteListener = null;
    }
    currentCache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Dispatches on the intent action, and START only brings the service up. LOAD_CACHE and
   * SAVE_CACHE use the current file name when none is given, and SAVE_CACHE with ONLY_IF_CHANGED
   * is skipped when nothing changed. START_NOT_STICKY means the system does not recreate the
   * service after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    String action = intent.getAction();
    if (action.equals("com.ralsator.souratalkahfmuhammadayyub.AudioCache.action.START")) {
      return Service.START_NOT_STICKY;
    }

    if (action.equals("com.ralsator.souratalkahfmuhammadayyub.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        if (currentFileName != null && currentFileName.length() > 0) {
          filename = currentFileName;
        }
      }
      loadFile(filename);
    }

    if (action.equals("com.ralsator.souratalkahfmuhammadayyub.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        if (currentFileName != null && currentFileName.length() > 0) {
          filename = currentFileName;
        }
      }
      boolean onlyIfChanged = intent.getBooleanExtra("com.ralsator.souratalkahfmuhammadayyub.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || hasUnsavedChanges()) {
        saveFile(filename);
      }
    }

    if (action.equals("com.ralsator.souratalkahfmuhammadayyub.AudioCache.action.DOWNLOAD")) {
      String url = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.ralsator.souratalkahfmuhammadayyub.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.ralsator.souratalkahfmuhammadayyub.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralsator.souratalkahfmuhammadayyub.extra.AUTOPLAY_INTENT");
      startDownload(url, overwrite, autoplay, autoplayIntent);
    }

    if (action.equals("com.ralsator.souratalkahfmuhammadayyub.AudioCache.action.DELETE")) {
      String url = intent.getStringExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI");
      deleteCachedFile(url);
    }

    return Service.START_NOT_STICKY;

  }

  /**
   * Null-safe membership test on the tracked set.
   */
  final boolean isDownloading(String url) {
    return pendingDownloads != null && url != null && pendingDownloads.contains(url);
  }

  /**
   * Creates the set on first use; adding a URL twice keeps one copy.
   */
  private void trackDownload(String url) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(url);
  }

  // returns the part of the path after the last '/' (or '\' if there is no '/')
  private static String getFileNameFromPath(String path) {
    if (path == null) {
      return "";
    }
    // For example, "/sd/audio/18.mp3" gives "18.mp3", C:\a\b.mp3 gives "b.mp3", and a path with
    // neither separator is returned unchanged.
    int lastIndexOf = path.lastIndexOf('/');
    if (lastIndexOf < 0) {
      lastIndexOf = path.lastIndexOf('\\');
    }
    if (lastIndexOf >= 0) {
      path = path.substring(lastIndexOf + 1);
    }
    return path;
  }

  @Override
  public final int getProgress(String key) {
    // This and the delegating accessors below return -1, NONE, empty strings, CacheItem.empty() or
    // false when there is no current map, which is the case after onDestroy.
    return currentCache != null ? currentCache.getProgress(key) : -1;
  }

  public final void setProgress(String key, int progress) {
    if (currentCache != null) {
      currentCache.setProgress(key, progress);
    }
  }

  public final void setProgressWithStatus(String key, int progress, CacheItem.CacheStatus status) {
    if (currentCache != null) {
      currentCache.setProgressAndStatus(key, progress, status);
    }
  }

  public final String getFileName(String key) {
    return currentCache != null ? currentCache.getFileName(key) : "";
  }

  public final void setStatus(String key, CacheItem.CacheStatus status) {
    if (currentCache != null) {
      currentCache.setStatus(key, status);
    }
  }

  /**
   * A plain download with no overwrite and no autoplay intent.
   */
  public final boolean download(String url, boolean autoplay) {
    return startDownload(url, false, autoplay, null);
  }

  /**
   * Returns true when the URL is already being downloaded, is already cached with its file
   * present, or a download was started. Returns false when there is no map, the URL is empty, or
   * there is no network connection.
   */
  public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

    // already downloading, exit
    if (isDownloading(url)) {
      return true;
    }

    if (currentCache != null && url != null && url.length() > 0) {
      // check if file pointed by entry exists
      if (!overwrite && currentCache.isDownloaded(url)) {
        String filePath = currentCache.getFilePath(url);
        File localFile = new File(filePath);
        if (localFile.exists()) {
          // that was quick, go home
          currentCache.setStatus(url, CacheItem.CacheStatus.READY);
          notifyAlreadyInCache(url, filePath);
          return true;
        }
      }

      // check if network connection available
      if (ConnectivityChecker.isConnected()) {
        currentCache.setStatus(url, CacheItem.CacheStatus.QUEUED);
        // check if cache directory exists, if not create it
        File cacheDirFile = new File(currentCache.getCacheDirectory());
        // mkdirs returns false when the directory already exists, so its result is not needed
        // here.
        cacheDirFile.mkdirs();

        // get local temp file path to download to
        final String localFileTemp = currentCache.getTempFilePath(url);

        // update path
        currentCache.setPath(url, localFileTemp);

        // start in foreground
        NotificationCompat.Builder builder = getNotificationBuilder();
        Notification notification = builder.setContentText("").build();
        // Counted here and released by the receivers when the download ends, is cancelled or
        // fails.
        startForegroundNotification(notification);

        // start downloading
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI", url);
        // Read back from the map after the path update above.
        intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.TO_PATH", currentCache.getFilePath(url));
        intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.AUTOPLAY", autoplay);
        // Tags the download with the current cache file, so replies can still be recognised after
        // openFile switches files.
        intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader is never asked to overwrite, whatever the overwrite argument was.
        intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.OVERWRITE", false);

        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        // Asks the downloader to reject a reply whose type is HTML instead of audio.
        intent.putStringArrayListExtra("com.ralsator.souratalkahfmuhammadayyub.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

        startService(intent);

        // Tracked after the downloader is started; the DOWNLOADING reply tracks it again without
        // harm.
        trackDownload(url);

        return true;
      }
    }

    return false;
  }

  /**
   * Only queued or downloading entries are cancelled, by sending CANCEL to FileDownloader with the
   * URL and the current file tag. Any CANCELLED reply that follows is handled by the downloader
   * receiver.
   */
  public final void cancelDownload(String url) {
    if (currentCache != null && url != null && url.length() > 0) {
      CacheItem.CacheStatus status = currentCache.getStatus(url);
      if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
        // start cancelling download in downloader
        Intent downloaderIntent = new Intent("com.ralsator.souratalkahfmuhammadayyub.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        downloaderIntent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI", url);
        downloaderIntent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.TIMESTAMP", System.currentTimeMillis());
        downloaderIntent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(downloaderIntent);
      }
    }
  }

  /**
   * Returns false with no cache, an empty url, or a url not marked as downloaded. A
   * true result only means the deletion was handled. The outcome of an asynchronous delete arrives
   * later as a DELETED or ERROR broadcast.
   */
  public final boolean deleteCachedFile(final String url) {

    if (currentCache == null || url == null || url.length() <= 0 ||
        !currentCache.isDownloaded(url)) {
      return false;
    }

    final String filePath = currentCache.getFilePath(url);
    // An entry without a path is treated as handled and left unchanged.
    if (filePath != null && filePath.length() > 0) {
      File localFile = new File(filePath);
      boolean localFileExists = localFile.exists();
      // An existing file is deleted in the background, and its entry is reset only on success. A
      // missing file needs no deletion, so its entry is reset at once and no DELETED broadcast is
      // sent.
      if (localFileExists) {
        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
          @Override
          public void onResult(boolean result) {
            if (result) {
              // clear the file flag
              currentCache.setFileFlag(url, false);
              // change status to ready
              currentCache.setStatus(url, CacheItem.CacheStatus.READY);
              // broadcast delete event
              notifyDeleted(url, filePath);
            }
            else {
              String errorMessage = getString(R.string.unable_to_delete_file, filePath);
              // broadcast error event with user-friendly message
              notifyErrorMessage(url, errorMessage);
            }
          }
        });
        deleteTask.execute(filePath);
      }
      else {
        // clear the file flag
        currentCache.setFileFlag(url, false);
        // change status to ready
        currentCache.setStatus(url, CacheItem.CacheStatus.READY);
      }
    }

    return true;
  }

  /**
   * All the notify methods send local broadcasts with CATEGORY_DEFAULT, so a receiver's
   * IntentFilter must include that category to match them.
   */
  private void notifyAlreadyInCache(String from, String to) {
    Intent intent = new Intent();
    intent.setAction("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI", from);
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.TO_PATH", to);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void notifyDownloading(String from, String to) {
    Intent intent = new Intent();
    intent.setAction("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI", from);
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.TO_PATH", to);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void notifyDownloaded(String from, String to) {
    Intent intent = new Intent();
    intent.setAction("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI", from);
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.TO_PATH", to);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void notifyDeleted(String from, String to) {
    Intent intent = new Intent();
    intent.setAction("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FROM_URI", from);
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.TO_PATH", to);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void notifyLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FILENAME", filename);
    // broadcast load event
    localBroadcastManager.sendBroadcast(intent);
  }

  final void notifyCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FILENAME", filename);
    // broadcast cancel event
    localBroadcastManager.sendBroadcast(intent);
  }

  final void notifyErrorMessage(String key, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FILE", key);
    // broadcast error event
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Carries an empty FILE extra and no message, unlike notifyErrorMessage.
   */
  final void notifyError() {
    Intent intent = new Intent();
    intent.setAction("com.ralsator.souratalkahfmuhammadayyub.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FILE", "");
    // broadcast error event
    localBroadcastManager.sendBroadcast(intent);
  }


  @Override
  public final CacheItem.CacheStatus getStatus(String key) {
    return currentCache != null ? currentCache.getStatus(key) : CacheItem.CacheStatus.NONE;
  }

  public final String getCacheDirectory() {
    return currentCache != null ? currentCache.getCacheDirectory() : "";
  }

  public final CacheItem getCacheItem(String key) {
    return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
  }

  public final boolean hasCacheEntry(String key) {
    return currentCache != null ? currentCache.hasEntry(key) : false;
  }

  public final boolean isDownloaded(String key) {
    return currentCache != null ? currentCache.isDownloaded(key) : false;
  }

  public final String getFilePath(String key) {
    return currentCache != null ? currentCache.getFilePath(key) : "";
  }

  public final void setFileFlag(String key, boolean value) {
    if (currentCache != null) {
      currentCache.setFileFlag(key, value);
    }
  }

  /**
   * Switches to the map for filename, and reopening the current file does nothing. Leaving a named
   * file saves it first and adopts the new map without merging. Leaving the unnamed startup map
   * merges its entries into the new one, so downloads done before any file was opened are kept.
   * With no current map, the file is simply selected.
   */
  public final void openFile(String filename) {
    if (filename.length() > 0) {
      // check if we already have a cache open
      if (currentCache != null) {
        if (!filename.equals(currentFileName)) {
          // check if a cache file is currently selected
          if (currentFileName != null && currentFileName.length() > 0) {
            // save current cache, then select cache for filename
            saveCurrentFile();
            selectFile(filename, false);
          }
          else {
            // merge current items into selected cache
            selectFile(filename, true);
          }
        }
      }
      else {
        // open cache for filename
        selectFile(filename, false);
      }
    }
  }

  /**
   * Asks AudioCacheLoader to load another cache file so it can be folded into the current one;
   * names already marked not found, and the current file, are skipped. The loader receiver
   * performs the merge and retires the file.
   */
  public final void mergeAndDeleteFile(String filename) {
    if (filename.length() > 0 && !isMarkedNotFound(this, filename)) {
      if (!filename.equals(currentFileName)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FILENAME", filename);
        intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }

  /**
   * Publishes the map in cacheMaps under filename, because the intent carries only the name, then
   * starts AudioCacheSaver in the foreground. The saver receiver clears savingFileName on every
   * outcome, and that is what allows the next save of this name.
   */
  private void startSaver(String filename, AudioCacheMap cache) {
    if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFileName)) {
      return;
    }
    Intent intent = new Intent(this, AudioCacheSaver.class);
    AudioCacheService.putCacheMap(filename, cache);
    intent.putExtra("com.ralsator.souratalkahfmuhammadayyub.extra.FILENAME", filename);
    savingFileName = filename;
    ContextCompat.startForegroundService(this, intent);
  }


}
