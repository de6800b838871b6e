package com.ralsator.souratalkahfmuhammadayyub;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file from private storage, registers the map with
 * AudioCacheService.putCacheMap under the file name and broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR. Requests are handled one after the other in the order received.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.ralsator.souratalkahfmuhammadayyub.";
    private static final String BROADCAST_PREFIX = PREFIX + "AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the map saved in the private file filename; FileNotFoundException when there is none.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        synchronized (AudioCacheSaver.FILE_LOCK) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                return AudioCacheMap.read(in, null);
            }
            finally {
                in.close();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        String result;
        try {
            AudioCacheService.putCacheMap(filename, readFile(this, filename));
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
