package com.ralsator.souratalkahfmuhammadayyub;

/**
 * Status of a live Shoutcast stream, from its "/7.html" status line. empty() stands for "no
 * stream data"; callers compare with it by reference.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 offline, anything else online. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** kbit/s. */
    public final int bitrate;
    private final String title;

    StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The song or station title now on air; "" when there is none.
     */
    public String getTitle() {
        return title;
    }
}
