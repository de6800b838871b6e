package com.ralsator.souratalkahfmuhammadayyub;

import android.content.Context;

/**
 * The application's display name.
 */
public class AppInfo {

    /**
     * The string resource id of the application label.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The application name from nameResId (see getAppNameResId).
     */
    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
