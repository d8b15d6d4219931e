package viet.dev.apps.wpchangerpro;

/**
 * The result of a queued schedule request: key is the album id, value the result.
 */
public class UpdateEvent {
    public int key;
    public long value;
}
