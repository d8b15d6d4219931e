package viet.dev.apps.wpchangerpro;

/**
 * The answer to a confirmation dialog.
 */
public interface ConfirmCallback {
    void onConfirm();

    void onCancel();
}
