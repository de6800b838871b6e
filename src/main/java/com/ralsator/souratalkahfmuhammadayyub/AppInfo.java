package com.ralsator.souratalkahfmuhammadayyub;

import android.content.Context;

/**
 * The application's display name.
 */
public class AppInfo {

    /**
     * The string resource id of the application label, 0 when the label is not a resource.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The application name from nameResId (see getAppNameResId). Without a resource id, the label
     * the package manager reports.
     */
    public static String getAppName(Context context, int nameResId) {
        if (nameResId != 0)
            return context.getString(nameResId);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
