package com.Solbera.PengabdiSetan;

import android.os.Handler;

/**
 * Runs a tick on the main thread every half second between start() and stop(), for blinking a
 * view.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    /**
     * Bound to the looper of the thread that builds the timer, so build it on the main thread.
     */
    private final Handler handler = new Handler();
    private final Runnable tick;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removed first, so calling start twice does not run two chains of ticks.
        handler.removeCallbacks(repeater);
        // The first tick comes after 500 ms, not at once.
        handler.postDelayed(repeater, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
