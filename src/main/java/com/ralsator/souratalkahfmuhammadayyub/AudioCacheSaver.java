package com.ralsator.souratalkahfmuhammadayyub;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService.putCacheMap under FILENAME to that private
 * file and broadcasts SAVED, CANCELLED (no map to save) or ERROR. Started as a foreground service;
 * AudioCacheUpdater runs in the foreground the same way, under its own notification.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.ralsator.souratalkahfmuhammadayyub.";
    private static final String BROADCAST_PREFIX = PREFIX + "AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    /** Serializes reads and writes of the index files between the loader, saver and updater. */
    static final Object FILE_LOCK = new Object();

    private final int notificationId;

    public AudioCacheSaver() {
        this("AudioCacheSaver", R.id.audio_cache_saver_notification);
    }

    AudioCacheSaver(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    /**
     * Writes map to the private file filename.
     */
    static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
        synchronized (FILE_LOCK) {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                map.write(out);
            }
            finally {
                out.close();
            }
        }
    }

    /**
     * The foreground notification goes on the "audio_cache" channel, which AudioCacheService,
     * the service that starts this one, creates.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_cache");
        builder.setContentTitle(getString(R.string.audio_manager_notification_channel));
        builder.setCategory("service");
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        builder.setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        startForeground(notificationId, builder.build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);

        String result;
        if (map == null) {
            result = "CANCELLED";
        }
        else {
            try {
                writeFile(this, filename, map);
                result = "SAVED";
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
