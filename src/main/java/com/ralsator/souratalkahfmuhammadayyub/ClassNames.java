package com.ralsator.souratalkahfmuhammadayyub;

import android.content.Context;

/**
 * Names of the app's activities, as listed in R.array.activity_000_classes.
 */
public class ClassNames {

    /**
     * The entry at classIndex, or "" when classIndex is outside the array (e.g. -1, not found).
     */
    public static String indexName(Context context, int classIndex) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if (classIndex < 0 || classIndex >= names.length)
            return "";
        return names[classIndex];
    }
}
