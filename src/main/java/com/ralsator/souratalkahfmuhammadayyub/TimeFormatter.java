package com.ralsator.souratalkahfmuhammadayyub;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for playback times and download sizes.
 */
public class TimeFormatter {

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative values (unknown) give "0:00".
     */
    public static String format(int ms) {
        return formatDuration(ms / 1000);
    }

    /**
     * Seconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(int seconds) {
        if (seconds < 0)
            seconds = 0;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Fills format (two %s places, e.g. R.string.downloading_x_of_y_bytesize) with the downloaded
     * and the total size, each as a short readable size such as "1.2 MB".
     */
    public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * Fills format (one %s place, e.g. R.string.downloading_x_bytesize) with the downloaded size.
     */
    public static String formatProgress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Whole kilobytes (1024 bytes), small enough for a ProgressBar's int range.
     */
    public static int toKilobytes(long bytes) {
        return (int) (bytes / 1024);
    }
}
