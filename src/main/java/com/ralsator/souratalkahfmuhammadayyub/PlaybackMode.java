package com.ralsator.souratalkahfmuhammadayyub;

/**
 * How an episode is played: STREAM plays it from the network as it arrives, DOWNLOAD fetches it
 * into the audio cache first and plays it once the download ends. The names are stored as the
 * DEFAULT_PLAY_MODE preference values and read back with valueOf.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
