package com.ralsator.souratalkahfmuhammadayyub;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService.putCacheMap under FILENAME to that private
 * file and broadcasts SAVED, CANCELLED (no map to save) or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String P = "com.ralsator.souratalkahfmuhammadayyub.";
    private static final String BROADCAST_PREFIX = P + "AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = P + "extra.FILENAME";

    /** Serializes reads and writes of the index files between the loader, saver and updater. */
    static final Object FILE_LOCK = new Object();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes map to the private file filename, through a temporary file so that a failed write
     * leaves the previous file intact.
     */
    static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
        synchronized (FILE_LOCK) {
            String tempName = filename + ".tmp";
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(tempName, Context.MODE_PRIVATE)));
            try {
                map.write(out);
            }
            finally {
                out.close();
            }
            File tempFile = context.getFileStreamPath(tempName);
            File file = context.getFileStreamPath(filename);
            if (!tempFile.renameTo(file)) {
                tempFile.delete();
                throw new IOException("unable to write " + file);
            }
        }
    }

    /**
     * The foreground notification of the cache helper services, on the "audio_cache" channel.
     */
    static Notification buildNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.getNotificationChannel("audio_cache") == null) {
                NotificationChannel channel = new NotificationChannel("audio_cache",
                        context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "audio_cache");
        builder.setContentTitle(context.getString(R.string.audio_manager_notification_channel));
        builder.setCategory("service");
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        builder.setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return builder.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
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
