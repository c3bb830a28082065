package com.telretra.orthodoxmezmur;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every half second on the main thread, from start() until stop(); the screens use
 * it to blink the time label while playback is paused.
 */
public class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Re-posting itself makes the tick repeat every 500 ms until stop() removes the
            // pending post.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking; does nothing when already started.
     */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start(), not at once.
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        // Removing the one pending post ends the loop; when nothing is posted this has no effect.
        handler.removeCallbacks(loop);
    }
}
