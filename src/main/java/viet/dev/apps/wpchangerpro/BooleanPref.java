package viet.dev.apps.wpchangerpro;

/**
 * A preference entry that PrefsStore.putValues writes with putBoolean.
 */
public class BooleanPref extends NamedBase {
    public boolean value;

    public BooleanPref(String key, boolean value) {
        this.key = key;
        this.value = value;
    }
}
