/*
 * Runs download requests on a single worker thread in arrival order and tracks queued and running
 * jobs in one shared list, guarded by its own lock, that both the main thread and the worker
 * touch. Whichever thread takes a job off the list first owns its final broadcast. cancel reports
 * CANCELLED, and claim lets the worker send DOWNLOADED or ERROR only while the job is still
 * uncancelled. Each job ends by removing itself and posting stopWhenIdle, which stops the service
 * on the main thread once the list is empty.
 */
package com.ralsator.souratalkahfmuhammadayyub;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after the other in the order received. The
 * data goes to TO_PATH + ".part" first and is renamed to TO_PATH when complete. A CANCEL request
 * is handled at once: the download is reported CANCELLED, a running one is disconnected and ends
 * without another broadcast.
 * Results are broadcast locally (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR), each
 * carrying every extra of its request.
 */
public class FileDownloader extends Service {

    private static final String PREFIX = "com.ralsator.souratalkahfmuhammadayyub.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * One request plus the state that cancel() changes from the main thread while the worker runs
     * it. The flag and the connection are volatile so each thread sees the other's writes.
     */
    private final class Download implements Runnable {
        final Intent request;
        final String url;
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        Download(Intent request) {
            this.request = request;
            this.url = request.getStringExtra(EXTRA_FROM_URI);
        }

        @Override
        public void run() {
            synchronized (downloads) {
                // dropped by a CANCEL while it was queued
                if (!downloads.contains(this)) {
                    return;
                }
            }
            try {
                download(this);
            }
            finally {
                // This is a no-op when cancel or claim already removed the job; it covers every
                // other way out of download.
                synchronized (downloads) {
                    downloads.remove(this);
                }
                // Posted after the removal, so the main-thread check sees the list without this
                // job.
                stopWhenIdle();
            }
        }
    }

    /** Queued and running downloads, oldest first. */
    private final List<Download> downloads = new ArrayList<>();
    /**
     * A single thread, so downloads never overlap and start in the order they were queued.
     */
    private ExecutorService worker;
    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;
    /**
     * stopSelf(lastStartId) does nothing when a newer start id has arrived since, so a request
     * delivered just before the idle check keeps the service running.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A CANCEL is handled here on the main thread, not queued on the worker, so it is never
        // stuck behind the download it targets.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancel(intent.getStringExtra(EXTRA_FROM_URI));
            // The cancel may have emptied the list, and a service started only for a cancel must
            // also stop.
            stopWhenIdle();
        }
        else {
            Download download = new Download(intent);
            synchronized (downloads) {
                // The job is listed before it is queued, so a CANCEL that arrives before it starts
                // can find it and drop it.
                downloads.add(download);
            }
            worker.execute(download);
        }
        // START_NOT_STICKY: a killed service is not restarted with a null intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown refuses new tasks but lets already submitted ones run.
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * A queued or running download of url is dropped and reported CANCELLED now. A running one is
     * flagged and disconnected (off the main thread), so even a stalled transfer stops.
     */
    private void cancel(String url) {
        synchronized (downloads) {
            // Iterates over a copy because matches are removed inside the loop; several jobs for
            // the same url are each cancelled and reported.
            for (Download download : new ArrayList<>(downloads)) {
                if (url.equals(download.url)) {
                    download.cancelled = true;
                    // This is null while the job is queued or has not yet opened its connection;
                    // then the flag alone stops it, since download checks it right after
                    // publishing the connection.
                    final HttpURLConnection connection = download.connection;
                    downloads.remove(download);
                    send(broadcast(BROADCAST_CANCELLED, download.request));
                    if (connection != null) {
                        // disconnect can block on the network, so it runs on its own thread
                        // instead of on the main thread inside the lock.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                connection.disconnect();
                            }
                        }).start();
                    }
                }
            }
        }
    }

    private void stopWhenIdle() {
        // Runs on the main thread, in order with onStartCommand, and checks the list when it runs,
        // not when it is posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (downloads) {
                    if (downloads.isEmpty()) {
                        stopSelf(lastStartId);
                    }
                }
            }
        });
    }

    private Intent broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    private void sendProgress(Intent request, long bytes, long totalBytes) {
        Intent intent = broadcast(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        send(intent);
    }

    /**
     * Takes the download off the list; false when it was cancelled, which was reported already.
     */
    private boolean claim(Download job) {
        synchronized (downloads) {
            // This uses the same lock as cancel(). Either cancel finds the job first, sets the
            // flag and sends CANCELLED, or claim removes it first and cancel finds nothing, so
            // only one of them reports.
            downloads.remove(job);
            return !job.cancelled;
        }
    }

    private void sendError(Download job, String message) {
        Intent intent = broadcast(BROADCAST_ERROR, job.request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        // The error is built first but sent only when claim shows no CANCELLED went out for this
        // job.
        if (claim(job)) {
            send(intent);
        }
    }

    private static String reason(Exception e) {
        String message = e.getLocalizedMessage();
        // Falls back to the class name, e.g. "SocketTimeoutException", when the message is null or
        // empty.
        return message != null && message.length() > 0 ? message : e.getClass().getSimpleName();
    }

    private void download(Download job) {
        Intent request = job.request;
        String url = job.url;
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        send(broadcast(BROADCAST_DOWNLOADING, request));

        File target = new File(toPath);
        // The download writes to "/x/a.mp3.part" for a target of "/x/a.mp3", so an existing file
        // at the target stays intact until the new data is complete.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Published before the flag check. Either cancel reads this connection and disconnects
            // it, or it set the flag before the check below and the job aborts here.
            job.connection = connection;
            if (job.cancelled) {
                // The exception leads to sendError, whose claim sees the flag and sends nothing
                // more.
                throw new IOException("cancelled");
            }
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_ACCEPT_HEADER));

            int code = connection.getResponseCode();
            // Any code outside 200–299, e.g. 404, is reported with its code and response message.
            if (code < 200 || code >= 300) {
                String responseMessage = connection.getResponseMessage();
                sendError(job, getString(R.string.download_error_http, url, code,
                        responseMessage != null ? responseMessage : ""));
                return;
            }

            // e.g. a captive portal or an error page sent as text/html
            String contentType = connection.getContentType();
            if (contentType != null) {
                // "audio/mpeg; charset=x" becomes "audio/mpeg". It is lower-cased, so listed types
                // must be lower-case and have no parameters to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String type : request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES)) {
                    if (type.equals(mimeType)) {
                        sendError(job, getString(R.string.download_error_mime_type, url, mimeType));
                        return;
                    }
                }
            }

            // getContentLength gives -1 when the length is unknown, which is clamped to 0, so a
            // total of 0 means unknown.
            long totalBytes = Math.max(0, connection.getContentLength());
            long bytes = 0;
            in = connection.getInputStream();
            out = new FileOutputStream(part);
            // A first progress broadcast with 0 bytes goes out before the first read.
            sendProgress(request, bytes, totalBytes);
            long lastProgressTime = SystemClock.uptimeMillis();
            byte[] buffer = new byte[16384];
            int count;
            // The flag is checked on each pass, so a cancel stops the loop even while data keeps
            // arriving; the disconnect from cancel makes a blocked read throw instead.
            while (!job.cancelled && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytes += count;
                long now = SystemClock.uptimeMillis();
                // At most one broadcast every 250 ms: with reads at 100 and 260 ms after the
                // start, only the one at 260 broadcasts. The flag check keeps a PROGRESS from
                // following a CANCELLED.
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MS && !job.cancelled) {
                    sendProgress(request, bytes, totalBytes);
                    lastProgressTime = now;
                }
            }
            out.close();
            // Nulled so the finally block, which deletes the part file for an unfinished write,
            // leaves it alone.
            out = null;

            // CANCELLED was already sent by cancel, so the partial file is removed without another
            // broadcast.
            if (job.cancelled) {
                part.delete();
                return;
            }
            // Final progress with the full count, so bytes equals totalBytes when the length was
            // known.
            sendProgress(request, bytes, totalBytes);
            // This is the last point where a cancel can win. After claim the job is off the list
            // and a CANCEL can no longer find it.
            if (!claim(job)) {
                part.delete();
                return;
            }

            // An existing target is removed first because renameTo can fail when the destination
            // exists.
            if (target.exists() && !target.delete()) {
                throw new IOException("unable to replace " + toPath);
            }
            if (!part.renameTo(target)) {
                throw new IOException("unable to write " + toPath);
            }
            send(broadcast(BROADCAST_DOWNLOADED, request));
        }
        catch (IOException | RuntimeException e) {
            // RuntimeExceptions are caught too, so any failure deletes the part file and goes
            // through sendError, which reports ERROR unless the job was cancelled.
            part.delete();
            sendError(job, getString(R.string.download_error_network, url, reason(e)));
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException ignored) {
                }
                // Reached only when the copy loop was left by an exception; the unfinished part
                // file is deleted.
                part.delete();
            }
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException ignored) {
                }
            }
            if (connection != null) {
                // Runs even when cancel already disconnected this connection.
                connection.disconnect();
            }
        }
    }
}
