package com.ralsator.souratalkahfmuhammadayyub;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track (an asset in
 * AUDIO_FOLDER, a local file or a url) is copied to the public Ringtones, Notifications or Alarms
 * folder, registered with MediaStore and set with RingtoneManager. Afterwards RINGTONE_SET or
 * ERROR is broadcast locally. The caller has obtained WRITE_SETTINGS and WRITE_EXTERNAL_STORAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    public static final String EXTRA_AUDIO_ITEM = "com.ralsator.souratalkahfmuhammadayyub.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.ralsator.souratalkahfmuhammadayyub.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.ralsator.souratalkahfmuhammadayyub.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.ralsator.souratalkahfmuhammadayyub.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.ralsator.souratalkahfmuhammadayyub.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean done = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            if (item != null && item.uri != null) {
                try {
                    done = setSound(item, folder, type);
                } catch (Exception e) {
                    Log.w(TAG, "could not set " + item.uri, e);
                }
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws Exception {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs())
            return false;

        String fileName = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        int query = fileName.indexOf('?');
        if (query >= 0)
            fileName = fileName.substring(0, query);
        if (fileName.length() == 0)
            fileName = "sound";
        File file = new File(dir, fileName);
        copy(openTrack(item, folder), file);

        String path = file.getAbsolutePath();
        String title = item.title != null && item.title.length() > 0 ? item.title : fileName;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;
        if (mimeType != null)
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (item.artist != null)
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A copy set before is registered again, not twice.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri soundUri = getContentResolver().insert(contentUri, values);
        if (soundUri == null)
            return false;

        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /**
     * Assets are named relative to folder when it is set; http(s) tracks are read from the url,
     * anything else is a local file path.
     */
    private InputStream openTrack(AudioItem item, String folder) throws Exception {
        String uri = item.uri;
        if (item.isAsset()) {
            if (folder != null && folder.length() > 0)
                uri = folder + "/" + uri;
            return getAssets().open(uri);
        }
        if (uri.startsWith("http://") || uri.startsWith("https://"))
            return new URL(uri).openStream();
        if (uri.startsWith("file://"))
            uri = uri.substring(7);
        return new FileInputStream(uri);
    }

    private static void copy(InputStream in, File file) throws Exception {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }
}
