package com.mitedor.usadonm;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval milliseconds on the main thread while running is set. The owner
 * starts it by posting runnable and stops it by removing it and clearing running.
 */
public class BlinkTimer {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public int interval = 500;
    public boolean running;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
