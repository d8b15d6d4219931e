package viet.dev.apps.wpchangerpro;

public final class ThreadTasks {
    public static final TaskRunner createThreadTask() {
        // Captures the thread that calls this method, not a new thread.
        return new ThreadTask(Thread.currentThread());
    }
}
