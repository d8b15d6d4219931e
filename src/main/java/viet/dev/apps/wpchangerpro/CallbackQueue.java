package viet.dev.apps.wpchangerpro;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

/**
 * Collects callbacks and runs them in FIFO order with the same TaskHandle. Only one thread drains
 * at a time.
 */
public final class CallbackQueue {
    public final Object mLock = new Object();
    @GuardedBy("mLock")
    public Queue mQueue;
    @GuardedBy("mLock")
    public boolean draining;

    public final void enqueue(TaskCallback event) {
        synchronized (mLock) {
            if (this.mQueue == null) {
                mQueue = new ArrayDeque();
            }
            this.mQueue.add(event);
        }
    }

    public final void dispatch(TaskHandle out) {
        synchronized (mLock) {
            // If another thread is already draining, return at once. That loop will also pick up
            // anything enqueued now.
            if (this.mQueue != null && !this.draining) {
                this.draining = true;
            } else {
                return;
            }
        }
        while (true) {
            TaskCallback event;
            synchronized (mLock) {
                event = (TaskCallback) this.mQueue.poll();
                if (event == null) {
                    this.draining = false;
                    return;
                }
            }
            // Runs outside the lock, so a callback can enqueue again without deadlocking.
            event.onComplete(out);
        }
    }
}
