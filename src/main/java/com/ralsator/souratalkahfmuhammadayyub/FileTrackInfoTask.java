package com.ralsator.souratalkahfmuhammadayyub;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Checks that a track file can be read, with MediaMetadataRetriever on its local path or its
 * http(s) url. As with AssetTrackInfoTask, a file has no stream statistics for the track info
 * dialog: a readable file reports StreamMetadata.empty(), an unreadable one null.
 */
public class FileTrackInfoTask extends TrackInfoTask<String> {

    public FileTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata readTrackInfo(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri.startsWith("file://") ? uri.substring(7) : uri);
            return StreamMetadata.empty();
        } finally {
            retriever.release();
        }
    }
}
