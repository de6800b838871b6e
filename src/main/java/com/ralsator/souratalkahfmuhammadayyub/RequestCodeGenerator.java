package com.ralsator.souratalkahfmuhammadayyub;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new value, so PendingIntents with different
 * extras are not merged. The start value comes from the clock, so codes differ from those of an
 * earlier run whose PendingIntents may still exist.
 */
public class RequestCodeGenerator {
    private static final AtomicInteger nextCode = new AtomicInteger((int) ((System.currentTimeMillis() / 1000) & 0x3FFFFFFF));

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
