/*
 * Repeats a caller's Runnable on the main looper by reposting itself after each run.
 */
package com.belvalia.ringtonesofnaruto;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the UI thread every half second from start() until stop(). */
public class ProgressBlinker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Posting after the tick spaces the ticks half a second from the end of the previous
            // one.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public ProgressBlinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a second start does not add a second loop. */
    public void start() {
        // Removing the pending post first turns a repeated start into a restart of the wait.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
