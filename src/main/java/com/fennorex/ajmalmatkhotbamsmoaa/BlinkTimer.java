/*
 * Repeats a task on the main thread every 500 ms. Each tick runs the task and then reposts itself,
 * so the chain lasts until stop removes the pending tick.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second while started; a paused screen blinks its time
 * display with it.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    /**
     * The delay counts from the end of each run, so the real period is 500 ms plus however long
     * the task itself takes.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Runs the task now and then every interval; starting again does not add a second run. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
