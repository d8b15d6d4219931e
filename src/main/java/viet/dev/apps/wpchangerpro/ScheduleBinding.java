/*
 * Binds the fragment_schedule layout to typed fields. bind looks up seven required child views in
 * a fixed order and hands them, with the root cast to LinearLayout, to the constructor. If any
 * view is missing, bind throws with that view's resource name. getRoot then returns the root for
 * the fragment to show.
 */
package viet.dev.apps.wpchangerpro;

import android.view.View;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Binding of fragment_schedule (ScheduleFragment).
 */
public final class ScheduleBinding implements ViewBinding {
    /**
     * The layout's root, cast from the View that was passed to bind.
     */
    public final LinearLayout rootView;

    public final CheckBox cbIntervalEnabled;

    public final TextView tvInterval;

    public final TextView tvTimeType;

    public final SeekBar sbInterval;

    public final RecyclerView rvSchedules;

    public final TextView tvEmpty;

    public final Button btnAdd;

    /**
     * Stores the views as given, with no null checks; going through bind ensures that none of them
     * is null.
     */
    public ScheduleBinding(LinearLayout rootView, CheckBox cbIntervalEnabled, TextView tvInterval,
                           TextView tvTimeType, SeekBar sbInterval, RecyclerView rvSchedules,
                           TextView tvEmpty, Button btnAdd) {
        this.rootView = rootView;
        this.cbIntervalEnabled = cbIntervalEnabled;
        this.tvInterval = tvInterval;
        this.tvTimeType = tvTimeType;
        this.sbInterval = sbInterval;
        this.rvSchedules = rvSchedules;
        this.tvEmpty = tvEmpty;
        this.btnAdd = btnAdd;
    }

    /**
     * The return type is narrowed to LinearLayout from ViewBinding's View, so callers need no
     * cast.
     */
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Binds seven required children of fragment_schedule in a fixed order; the first absent one
     * aborts with its resource name.
     */
    public static ScheduleBinding bind(View rootView) {
        int id;
        // Each lookup sets id before searching, so on break id names the first missing view.
        missingId: {
            // The checkbox is looked up first, so when several views are missing, the error names
            // the checkbox.
            id = R.id.cbIntervalEnabled;
            CheckBox cbIntervalEnabled = ViewBindings.findChildViewById(rootView, id);
            if (cbIntervalEnabled == null) {
                break missingId;
            }

            id = R.id.tvInterval;
            TextView tvInterval = ViewBindings.findChildViewById(rootView, id);
            if (tvInterval == null) {
                break missingId;
            }

            id = R.id.tvTimeType;
            TextView tvTimeType = ViewBindings.findChildViewById(rootView, id);
            if (tvTimeType == null) {
                break missingId;
            }

            id = R.id.sbInterval;
            SeekBar sbInterval = ViewBindings.findChildViewById(rootView, id);
            if (sbInterval == null) {
                break missingId;
            }

            id = R.id.rvSchedules;
            RecyclerView rvSchedules = ViewBindings.findChildViewById(rootView, id);
            if (rvSchedules == null) {
                break missingId;
            }

            id = R.id.tvEmpty;
            TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
            if (tvEmpty == null) {
                break missingId;
            }

            // btnAdd is the last lookup, so getting past this check means all seven views were
            // found.
            id = R.id.btnAdd;
            Button btnAdd = ViewBindings.findChildViewById(rootView, id);
            if (btnAdd == null) {
                break missingId;
            }

            // The root is cast, so a root other than a LinearLayout throws ClassCastException.
            return new ScheduleBinding((LinearLayout) rootView, cbIntervalEnabled, tvInterval,
                    tvTimeType, sbInterval, rvSchedules, tvEmpty, btnAdd);
        }
        // Only reached by a break, when id holds the view that was not found.
        String missingId = rootView.getResources().getResourceName(id);
        // getResourceName returns the full package:type/entry form, so the message names the
        // missing id.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
