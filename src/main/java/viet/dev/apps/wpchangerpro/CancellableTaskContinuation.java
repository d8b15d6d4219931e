package viet.dev.apps.wpchangerpro;

/**
 * Passes owner and job to ScopedJob; only child-cancel handling differs.
 */
public final class CancellableTaskContinuation<T> extends ScopedJob<T> {
    public CancellableTaskContinuation(CoroutineScopeOwner owner, ResultHandler<? super T> job) {
        super(owner, job);
    }

    @Override
    public boolean onChildCancelled(Throwable cause) {
        // Never handles a child's failure
        return false;
    }
}
