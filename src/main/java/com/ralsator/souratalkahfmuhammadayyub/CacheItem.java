package com.ralsator.souratalkahfmuhammadayyub;

import android.content.Context;

/**
 * One entry of the download cache index: the state of one audio url.
 */
public class CacheItem {

    /**
     * Download and playback state of a url. NONE is the state of a url the cache does not know.
     */
    public enum CacheStatus {
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelResId;

        CacheStatus(int labelResId) {
            this.labelResId = labelResId;
        }

        /**
         * The localized status text; empty for NONE.
         */
        public String label(Context context) {
            return labelResId != 0 ? context.getString(labelResId) : "";
        }
    }

    public CacheStatus status = CacheStatus.NONE;
    /** Playback position in ms (or download progress) stored for the url. */
    public int progress;
    /** Full path of the cached file; empty when none was assigned. */
    public String filePath = "";
    /** True when the file at filePath was completely downloaded. */
    public boolean downloaded;

    public CacheItem() {
    }

    public CacheItem(CacheItem other) {
        this.status = other.status;
        this.progress = other.progress;
        this.filePath = other.filePath;
        this.downloaded = other.downloaded;
    }

    /**
     * A fresh item for a url the cache does not know: status NONE, progress 0, no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
