package viet.dev.apps.wpchangerpro;

/**
 * Receives a dialog's choice.
 */
public interface IntCallback<T> {
    void onResult(int value);
}
