package com.ralsator.souratalkahfmuhammadayyub;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Checks that an audio asset can be read, with MediaMetadataRetriever on its file descriptor.
 * The track info dialog shows stream statistics for any result other than StreamMetadata.empty()
 * and null, and a file has none: a readable asset reports empty(), an unreadable one null. Both
 * show the item's own title and description. The descriptor is closed afterwards.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata readTrackInfo(AssetFileDescriptor asset) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return StreamMetadata.empty();
        } finally {
            retriever.release();
            asset.close();
        }
    }
}
