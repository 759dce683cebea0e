/*
 * Repeats a caller's task on the main thread at a fixed interval. start() schedules the first run
 * one interval later, each run reschedules itself after the task, and stop() drops whatever run is
 * pending.
 */
package com.mivorio.dev295341.app348891;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(), to blink a view.
 */
public final class BlinkHelper {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;

    public BlinkHelper(final Runnable task) {
        blink = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Clearing first means a second start() restarts the single chain rather than adding a
        // parallel one.
        handler.removeCallbacks(blink);
        handler.postDelayed(blink, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(blink);
    }
}
