package viet.dev.apps.wpchangerpro;

public final class DurationUtils {
    public static final NamedToken removedTask = new NamedToken("REMOVED_TASK");
    public static final NamedToken closedEmpty = new NamedToken("CLOSED_EMPTY");

    public static final NamedToken getClosedEmpty() {
        return closedEmpty;
    }

    public static final NamedToken getRemovedTask() {
        return removedTask;
    }

    /**
     * Zero or negative input gives 0, and 9223372036854 ms or more saturates at Long.MAX_VALUE.
     * For example, 5 ms gives 5000000.
     */
    public static final long millisToNanos(long millis) {
        // Larger values would overflow when converted
        if (millis >= 9223372036854L) {
            return Long.MAX_VALUE;
        } else if (millis > 0) {
            return millis * 1000000;
        }

        return 0;
    }
}
