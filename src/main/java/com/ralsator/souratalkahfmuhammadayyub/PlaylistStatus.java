package com.ralsator.souratalkahfmuhammadayyub;

/**
 * State of a playlist manager's last job. The names are stored in SharedPreferences and sent in
 * the managers' STATUS extra, and are read back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
