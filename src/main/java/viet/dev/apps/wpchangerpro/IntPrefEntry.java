package viet.dev.apps.wpchangerpro;

/**
 * A preference entry that PrefsStore.putValues writes with putInt.
 */
public class IntPrefEntry extends NamedBase {
    public int value;

    public IntPrefEntry(String key, int value) {
        this.key = key;
        this.value = value;
    }
}
