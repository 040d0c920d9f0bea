/*
 * Keeps one self-reposting Runnable on a main-thread Handler. Each tick runs the task and then
 * schedules itself again, so removing that single callback ends the whole series.
 */
package com.garsavio.rhomairama;

import android.os.Handler;
import android.os.Looper;

// Runs a task on the main thread at once and then every half second while started; the screens use
// it to blink the elapsed time of a paused track.
class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The next tick is posted after the task returns, so the period is 500 ms plus the
            // task's own run time.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    // Starting again restarts the ticks rather than adding a second series.
    void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
