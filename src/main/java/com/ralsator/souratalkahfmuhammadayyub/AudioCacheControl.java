package com.ralsator.souratalkahfmuhammadayyub;

/**
 * Read access to the download cache that the track list uses to show each url's state.
 */
public interface AudioCacheControl {

    /**
     * Receives every status change of a cache entry.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    /**
     * The stored progress of the url; 0 when the cache does not know it.
     */
    int getProgress(String key);

    /**
     * The status of the url; NONE when the cache does not know it.
     */
    CacheItem.CacheStatus getStatus(String key);
}
