package com.ralsator.souratalkahfmuhammadayyub;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every BLINK_INTERVAL_MS from start() until stop(). The tick
 * usually flips a view's visibility. A second start() while running does not schedule twice.
 */
public class BlinkTimer {
    private static final long BLINK_INTERVAL_MS = 500;

    private final Runnable tick;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    private final Runnable loop = new Runnable() {

        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, BLINK_INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, BLINK_INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
