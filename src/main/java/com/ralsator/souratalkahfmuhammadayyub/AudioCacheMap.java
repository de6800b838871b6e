package com.ralsator.souratalkahfmuhammadayyub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache index: audio url -> CacheItem. All access is synchronized, since the map is
 * used by the main thread and by the loader, saver and updater worker threads. It holds at most
 * capacity entries; adding one more evicts the least recently used entry and deletes its file.
 */
public class AudioCacheMap {

    /**
     * Reports the deletion of the file of an evicted entry.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean successful);
    }

    /** Placeholder for "no map"; it holds nothing. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile AudioCacheControl.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.capacity) {
                    deleteFileOf(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void deleteFileOf(final String key, CacheItem item) {
        final String path = item.filePath;
        if (!new File(path).exists()) {
            return;
        }
        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean successful) {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(key, path, successful);
                }
            }
        });
        deleteTask.execute(path);
    }

    // callers hold the lock
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatusChanged(String key, CacheItem.CacheStatus status) {
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the entry, or CacheItem.empty() for an unknown url.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * Creates the entry when it is missing. The status listener hears of every change.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        if (key == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        if (changed) {
            notifyStatusChanged(key, status);
        }
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String key, int progress) {
        if (key != null) {
            obtain(key).progress = progress;
        }
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized void setFileFlag(String key, boolean downloaded) {
        if (key != null) {
            obtain(key).downloaded = downloaded;
        }
    }

    /**
     * Full path of the url's file; empty for an unknown url.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    /**
     * Creates the entry when it is missing.
     */
    public synchronized void setPath(String key, String path) {
        if (key != null) {
            obtain(key).filePath = path;
        }
    }

    /**
     * The name part of the url's file path; empty for an unknown url.
     */
    public String getFileName(String key) {
        String path = getFilePath(key);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Folder of the downloaded files: the app's own folder on external storage, taken from
     * getExternalFilesDir, which has the system create it.
     */
    public String getCacheDirectory() {
        File dir = new File(ConnectivityChecker.appContext.getExternalFilesDir(null), "audio_cache");
        return dir.getAbsolutePath();
    }

    /**
     * The path a download of the url is written to: a name made from the url's MD5 digest, with
     * the extension of the url's file name, in the cache directory.
     */
    public String getTempFilePath(String key) {
        return getCacheDirectory() + "/" + fileNameFor(key);
    }

    private static String fileNameFor(String url) {
        String name = url;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1);
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && name.length() - dot - 1 >= 1 && name.length() - dot - 1 <= 5
                && name.substring(dot + 1).matches("[A-Za-z0-9]+")) {
            extension = name.substring(dot).toLowerCase();
        }
        return digest(url) + extension;
    }

    private static String digest(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return Integer.toHexString(text.hashCode());
        }
    }

    /**
     * Adds the entries of other to this map. An entry of other replaces this map's entry, unless
     * this one has a downloaded file and the other has none.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine != null && mine.downloaded && !entry.getValue().downloaded) {
                    continue;
                }
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the capacity and every entry.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(capacity);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
        }
        out.flush();
    }

    /**
     * Reads a map written by write(DataOutputStream).
     */
    static AudioCacheMap read(DataInputStream in, DeleteListener deleteListener) throws IOException {
        AudioCacheMap map = new AudioCacheMap(in.readInt(), deleteListener);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            }
            catch (IllegalArgumentException e) {
                throw new IOException("unknown cache status", e);
            }
            item.progress = in.readInt();
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
            map.items.put(key, item);
        }
        return map;
    }
}
