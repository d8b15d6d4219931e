package viet.dev.apps.wpchangerpro;

/**
 * Each factory returns a task already completed with the given result or exception.
 */
public final class Tasks {
    public static <TResult> ResultTask<TResult> forException(Exception exception) {
        ResultTaskImpl<TResult> task = new ResultTaskImpl<>();
        task.setException(exception);
        return task;
    }

    public static <TResult> ResultTask<TResult> forResult(TResult result) {
        ResultTaskImpl<TResult> task = new ResultTaskImpl<>();
        task.setResult(result);
        return task;
    }
}
