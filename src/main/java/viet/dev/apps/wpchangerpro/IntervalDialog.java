package viet.dev.apps.wpchangerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.NumberPicker;

/**
 * Asks for a whole number between min and max with a NumberPicker. OK hands the picked value to
 * the listener; Cancel drops it. One instance can be shown again.
 */
public class IntervalDialog {
    public interface IntervalListener {
        void onIntervalChanged(int value);
    }

    private final Activity activity;
    private AlertDialog dialog;

    public IntervalDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * A value outside min..max starts at the nearer end.
     */
    public void show(int value, String title, int min, int max, IntervalListener listener) {
        try {
            if (activity.isFinishing()) {
                return;
            }
            dismiss();
            NumberPicker picker = new NumberPicker(activity);
            picker.setMinValue(min);
            picker.setMaxValue(max);
            picker.setValue(Math.max(min, Math.min(max, value)));
            picker.setWrapSelectorWheel(false);
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setView(picker)
                    .setNegativeButton(R.string.btn_cancel, null)
                    .setPositiveButton(R.string.btn_ok, (d, which) -> {
                        // Taking the focus away commits a value typed into the picker's field.
                        picker.clearFocus();
                        listener.onIntervalChanged(picker.getValue());
                    })
                    .show();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
