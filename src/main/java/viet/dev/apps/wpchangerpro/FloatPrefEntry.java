package viet.dev.apps.wpchangerpro;

/**
 * A preference entry that PrefsStore.putValues writes with putFloat.
 */
public class FloatPrefEntry extends NamedBase {
    public float value;

    public FloatPrefEntry(String key, float value) {
        this.key = key;
        this.value = value;
    }
}
