package viet.dev.apps.wpchangerpro;

/**
 * A preference entry that PrefsStore.putValues writes with putString.
 */
public class NamedEntry extends NamedBase {
    public String value;

    /**
     * The key is inherited from NamedBase and is set here.
     */
    public NamedEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
