/*
 * Repeats a task on the main thread at a fixed delay while it is started.
 */
package id.norlavan.kacapisuling;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms, from start() until stop().
 */
class Blinker {

    private static final int INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    Blinker(final Runnable task) {
        // The tick reposts itself after the task, so each delay counts from the end of a run, and
        // the first run comes 500 ms after start rather than at once.
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    void start() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(tick, INTERVAL_MS);
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
