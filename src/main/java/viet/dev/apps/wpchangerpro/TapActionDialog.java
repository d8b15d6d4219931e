/*
 * Builds a fresh dialog on each show with two labelled spinners, one for the double-tap action and
 * one for the triple-tap action, each preselected from the given codes. Spinner positions follow
 * the order of ACTIONS, so the positions read on OK are passed to the listener directly as action
 * codes. Cancel, Back and a tap outside all end in onCancelled. The last dialog built is kept only
 * so a later show can close it first.
 */
package viet.dev.apps.wpchangerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Picks the double-tap and triple-tap actions of the live wallpaper. The codes are the positions
 * in ACTIONS: 0 none, 1 next wallpaper, 2 previous wallpaper, 3 next album, 4 previous album.
 */
public class TapActionDialog {
    public interface Listener {
        void onActionsSelected(int doubleTap, int tripleTap);

        void onCancelled();
    }

    private static final int[] ACTIONS = new int[]{
            R.string.act_tap_none,
            R.string.act_tap_next_wp,
            R.string.act_tap_previous_wp,
            R.string.act_tap_next_album,
            R.string.act_tap_previous_album,
    };

    /**
     * Used both to build the views and to check isFinishing before anything is shown.
     */
    private final Activity activity;
    private final Listener listener;
    /**
     * Only set after a successful build; a repeated show closes this one before building the next.
     */
    private AlertDialog dialog;

    public TapActionDialog(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Codes outside 0..4 start at none. Back or a tap outside counts as cancel.
     */
    public void show(int doubleTap, int tripleTap) {
        try {
            // No dialog is attached to an activity that is finishing, and in that case neither
            // listener method is called.
            if (activity.isFinishing()) {
                return;
            }
            // dismiss does not fire the cancel listener, so replacing an open dialog does not
            // report onCancelled for it.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            // Converts 20dp to pixels; at density 3 this is 60 px at the sides, 30 px on top and
            // none at the bottom.
            int padding = (int) (20.0F * activity.getResources().getDisplayMetrics().density);
            content.setPadding(padding, padding / 2, padding, 0);
            // The row labels are the screen's "Double tap: %s" texts without a value.
            Spinner doubleSpinner = addRow(content, activity.getString(R.string.msg_current_act_double_tap, ""), doubleTap);
            Spinner tripleSpinner = addRow(content, activity.getString(R.string.msg_current_act_triple_tap, ""), tripleTap);
            // The spinners are read only when OK is pressed, so the reported codes are whatever
            // the user last selected.
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.lbl_tap_actions)
                    .setView(content)
                    .setNegativeButton(R.string.btn_cancel, (d, which) -> listener.onCancelled())
                    .setPositiveButton(R.string.btn_ok, (d, which) -> listener.onActionsSelected(
                            doubleSpinner.getSelectedItemPosition(), tripleSpinner.getSelectedItemPosition()))
                    .setOnCancelListener(d -> listener.onCancelled())
                    .show();
        } catch (Throwable th) {
            // A failure while building is only printed, and the listener is not called.
            th.printStackTrace();
        }
    }

    private Spinner addRow(LinearLayout content, String label, int action) {
        TextView title = new TextView(activity);
        title.setText(label);
        content.addView(title);
        // Each row builds its own label array in ACTIONS order, so both spinners list the same
        // choices at the same positions.
        String[] labels = new String[ACTIONS.length];
        for (int i = 0; i < ACTIONS.length; i++) {
            labels[i] = activity.getString(ACTIONS[i]);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(adapter);
        // For example, -1 or 7 selects position 0 (none).
        spinner.setSelection(action >= 0 && action < ACTIONS.length ? action : 0);
        content.addView(spinner);
        return spinner;
    }
}
