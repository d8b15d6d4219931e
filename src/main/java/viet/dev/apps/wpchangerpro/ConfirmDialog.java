/*
 * Builds and shows an AlertDialog for the given activity, keeping the last one built so that a new
 * call first dismisses one still on screen and only the newest stays visible.
 */
package viet.dev.apps.wpchangerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A message with Cancel and OK; OK hands the dialog to the listener. One instance can be shown
 * again.
 */
public class ConfirmDialog {
    public interface OnConfirmListener {
        void onConfirm(DialogInterface dialog);
    }

    private final Activity activity;
    private AlertDialog dialog;

    public ConfirmDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(String message, boolean cancelable, OnConfirmListener listener) {
        // A finishing activity should not open a new window, so the call does nothing then.
        if (activity.isFinishing()) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cancel has no listener, so it only closes the dialog; cancelable decides whether back or
        // an outside tap also closes it.
        dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(cancelable)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.btn_ok, (d, which) -> listener.onConfirm(d))
                .show();
    }
}
