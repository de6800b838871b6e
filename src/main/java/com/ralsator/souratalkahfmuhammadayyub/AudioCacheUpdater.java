/*
 * Records a finished download in a cache index and writes the index back, reusing the saver's
 * foreground start-up and file lock. The map comes from AudioCacheService when one is held for the
 * file name. Otherwise it is read from the file, or a new map of the default size is made when no
 * file exists. A held map is changed in place, so its holders see the new entry without reloading.
 */
package com.ralsator.souratalkahfmuhammadayyub;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY as downloaded at PATH in the cache index AUDIO_CACHE_FILENAME (the
 * registered map, else the file) and saves that file. Broadcasts SAVED with every extra of the
 * request, or ERROR with KEY. Started as a foreground service, as AudioCacheSaver is.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    private static final String PREFIX = "com.ralsator.souratalkahfmuhammadayyub.";
    private static final String BROADCAST_SAVED = PREFIX + "AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";

    public AudioCacheUpdater() {
        // Its own notification id keeps this foreground notification apart from the saver's.
        super("AudioCacheUpdater", R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);

        Intent broadcast;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readFile(this, filename);
                }
                catch (FileNotFoundException e) {
                    // A missing index is no error: the first recorded download starts a fresh
                    // index instead of broadcasting ERROR.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // setPath runs first and creates the entry if needed; setStatus runs last, so a status
            // listener hears DOWNLOADED only once path and flag are set.
            map.setPath(key, path);
            map.setFileFlag(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.writeFile(this, filename, map);

            broadcast = new Intent(BROADCAST_SAVED);
            // Copying every request extra lets receivers read KEY, PATH and the index name.
            broadcast.putExtras(intent);
        }
        catch (IOException e) {
            broadcast = new Intent(BROADCAST_ERROR);
            broadcast.putExtra(EXTRA_KEY, key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
