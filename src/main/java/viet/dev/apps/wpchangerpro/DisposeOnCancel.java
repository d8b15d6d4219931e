package viet.dev.apps.wpchangerpro;

public final class DisposeOnCancel extends ContinuationBase {
    public final Refreshable handle;

    public DisposeOnCancel(Refreshable handle) {
        this.handle = handle;
    }

    @Override
    public void onCancel(Throwable error) {
        // Refreshes the handle on every cancel, whatever the error.
        handle.refresh();
    }

    @Override
    public Object invoke(Object o) {
        // The argument must be a Throwable or null, otherwise the cast throws.
        onCancel((Throwable) o);
        return Unit.INSTANCE;
    }

    @Override
    public String toString() {
        return "DisposeOnCancel[" + handle + "]";
    }
}
