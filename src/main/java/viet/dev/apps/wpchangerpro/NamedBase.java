package viet.dev.apps.wpchangerpro;

/**
 * A preference entry: PrefsStore.putValues writes each under its key, by its subclass's type.
 */
public abstract class NamedBase {
    public String key;
}
