package com.ralsator.souratalkahfmuhammadayyub;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Looks up a track's information in the background and reports it to its listener once, on the
 * main thread. A failed lookup reports null. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {
    private static final String TAG = "TrackInfoTask";

    public interface Listener {
        void onTrackInfo(StreamMetadata metadata);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Does the lookup on the worker thread. Any exception counts as a failed lookup.
     */
    protected abstract StreamMetadata readTrackInfo(P source) throws Exception;

    @Override
    @SafeVarargs
    protected final StreamMetadata doInBackground(P... sources) {
        try {
            return readTrackInfo(sources[0]);
        } catch (Exception e) {
            Log.w(TAG, "track info lookup failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onTrackInfo(metadata);
    }
}
