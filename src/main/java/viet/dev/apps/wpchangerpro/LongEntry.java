/*
 * Pairs a string key with a long value, for batch writes.
 */
package viet.dev.apps.wpchangerpro;

public class LongEntry extends NamedBase {
    public long value;

    public LongEntry(String key, long value) {
        this.key = key;
        this.value = value;
    }
}
