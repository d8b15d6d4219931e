package viet.dev.apps.wpchangerpro;

/**
 * Called once when an action is done. Usable as a lambda.
 */
public interface ActionCallback {
    void onDone();
}
