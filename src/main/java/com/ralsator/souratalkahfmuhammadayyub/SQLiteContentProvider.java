/*
 * Abstract ContentProvider base that keeps a per-thread Boolean transaction flag.
 */
package com.ralsator.souratalkahfmuhammadayyub;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
