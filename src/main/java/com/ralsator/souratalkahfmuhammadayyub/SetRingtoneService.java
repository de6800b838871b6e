/*
 * An IntentService that handles each intent on its worker thread, one at a time. onHandleIntent
 * reads the track, asset folder and ringtone type, and setSound builds the MediaStore columns and
 * picks the public folder. One of two save paths copies the track and returns its content Uri, and
 * setSound then makes that Uri the default for the type. openTrack chooses the source stream, and
 * copy writes it out. An exception thrown by setSound, or a null Uri, ends in the ERROR broadcast.
 */
package com.ralsator.souratalkahfmuhammadayyub;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
 * folder of the external storage, registered with MediaStore and set with RingtoneManager.
 * Afterwards RINGTONE_SET or ERROR is broadcast locally. The caller has obtained WRITE_SETTINGS and WRITE_EXTERNAL_STORAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    public static final String EXTRA_AUDIO_ITEM = "com.ralsator.souratalkahfmuhammadayyub.SetRingtoneService.AUDIO_ITEM";
    /**
     * Used only when the item is an asset; openTrack puts it in front of the item's uri.
     */
    public static final String EXTRA_AUDIO_FOLDER = "com.ralsator.souratalkahfmuhammadayyub.SetRingtoneService.AUDIO_FOLDER";
    /**
     * One of RingtoneManager's TYPE_ constants; a missing extra means TYPE_RINGTONE, and any value
     * other than notification or alarm goes to the Ringtones folder.
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.ralsator.souratalkahfmuhammadayyub.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Both actions are sent through LocalBroadcastManager, so only receivers registered with it in
     * this process get them; neither carries extras.
     */
    public static final String ACTION_RINGTONE_SET = "com.ralsator.souratalkahfmuhammadayyub.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.ralsator.souratalkahfmuhammadayyub.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false when setSound throws, so every failure inside it is reported as
        // ACTION_ERROR.
        boolean done = false;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            done = setSound(item, folder, type);
        } catch (Exception e) {
            Log.w(TAG, "could not set " + item.uri, e);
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

        String fileName = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        int query = fileName.indexOf('?');
        if (query >= 0)
            fileName = fileName.substring(0, query);

        // A null or empty title falls back to the file name, so the MediaStore entry always has a
        // title.
        String title = item.title != null && item.title.length() > 0 ? item.title : fileName;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The extension is lowercased so that "B.MP3" maps like "b.mp3"; when it maps to no type,
        // MIME_TYPE is simply left out.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName).toLowerCase());
        if (mimeType != null)
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Only the flag that matches type is true; the three flags are false together when type is
        // none of the three constants.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Q is Android 10, where writing straight to a public folder is replaced by MediaStore
        // inserts.
        Uri soundUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? saveThroughMediaStore(item, folder, directory, fileName, values)
                : saveToFile(item, folder, directory, fileName, values);
        if (soundUri == null)
            return false;

        // This needs the WRITE_SETTINGS permission; a refusal throws, and onHandleIntent catches
        // it.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /**
     * Before Android 10: the copy is written to the public folder, then registered by its path.
     */
    private Uri saveToFile(AudioItem item, String folder, String directory, String fileName, ContentValues values) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // When the folder is missing and cannot be created, null makes setSound return false.
        if (!dir.isDirectory() && !dir.mkdirs())
            return null;
        File file = new File(dir, fileName);
        // A file of the same name left by an earlier call is overwritten.
        copy(openTrack(item, folder), new FileOutputStream(file));

        String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        // Read after the copy, so it is the size of the bytes written.
        values.put(MediaStore.MediaColumns.SIZE, file.length());

        // A copy set before is registered again, not twice.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Removes any row already registered for this path, so the insert below replaces it.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return getContentResolver().insert(contentUri, values);
    }

    /**
     * From Android 10 on, an app writes to a public folder through MediaStore: the entry is
     * created (pending) in that folder on the primary external volume, the track is written to it,
     * then it is published.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private Uri saveThroughMediaStore(AudioItem item, String folder, String directory, String fileName, ContentValues values) throws Exception {
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // For example "Ringtones/"; the query and the insert below use the same string.
        String relativePath = directory + "/";

        // A copy set before is replaced, not registered twice.
        Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[]{relativePath, fileName}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext())
                    resolver.delete(ContentUris.withAppendedId(collection, cursor.getLong(0)), null, null);
            } finally {
                cursor.close();
            }
        }

        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // The pending entry is hidden from other apps until IS_PENDING is cleared below.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri soundUri = resolver.insert(collection, values);
        if (soundUri == null)
            return null;
        // copy closes the output stream, so the file is complete before it is published.
        copy(openTrack(item, folder), resolver.openOutputStream(soundUri));

        ContentValues published = new ContentValues();
        published.put(MediaStore.MediaColumns.IS_PENDING, 0);
        // Clearing IS_PENDING publishes the entry; setSound sets the ringtone only after this.
        resolver.update(soundUri, published, null, null);
        return soundUri;
    }

    /**
     * Assets are named relative to folder when it is set; http(s) tracks are read from the url,
     * anything else is a local file path.
     */
    private InputStream openTrack(AudioItem item, String folder) throws Exception {
        String uri = item.uri;
        // The checks run in order: asset first, then a remote url, and anything else is treated as
        // a file path.
        if (item.isAsset()) {
            if (folder != null && folder.length() > 0)
                uri = folder + "/" + uri;
            return getAssets().open(uri);
        }
        if (item.isCacheable())
            return new URL(uri).openStream();
        if (uri.startsWith("file://"))
            uri = uri.substring(7);
        return new FileInputStream(uri);
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        try {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, and n may be smaller than the buffer.
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } finally {
            // The finally block runs after a failed read or write too, so the streams are closed
            // on both paths.
            in.close();
            out.close();
        }
    }
}
