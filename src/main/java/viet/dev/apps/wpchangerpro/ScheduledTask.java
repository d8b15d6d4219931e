package viet.dev.apps.wpchangerpro;

import android.os.Handler;

/**
 * A task PhotoChanger.schedule posted for later on the main thread.
 */
public class ScheduledTask implements Runnable {
    private final Handler handler;
    private volatile Runnable callback;

    public ScheduledTask(Handler handler, Runnable callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void run() {
        Runnable task = callback;
        if (task != null) task.run();
    }

    /**
     * The task will not run. Safe to call after it ran.
     */
    public void cancel() {
        callback = null;
        handler.removeCallbacks(this);
    }

    /**
     * Replaces what runs when the time comes; null detaches it, so the task does nothing.
     */
    public void setCallback(Runnable callback) {
        this.callback = callback;
    }
}
