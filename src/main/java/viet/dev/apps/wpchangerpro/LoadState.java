package viet.dev.apps.wpchangerpro;

/**
 * The outcome of a wallpaper change, posted on the event bus: whether it succeeded, and whether
 * the user asked for it (and so should see feedback).
 */
public class LoadState {
    private final boolean success;
    private final boolean notify;

    public LoadState(boolean success, boolean notify) {
        this.success = success;
        this.notify = notify;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean shouldNotify() {
        return notify;
    }
}
