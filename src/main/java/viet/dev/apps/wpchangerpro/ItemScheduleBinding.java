/*
 * Holds typed references to the views of one schedule row, so callers skip repeated lookups. bind
 * is the checked entry point: it finds each required child under the given root in turn. It then
 * either hands them all to the constructor or throws, naming the first one it could not find. The
 * constructor only stores what it receives, and getRoot hands back the row's root layout.
 */
package viet.dev.apps.wpchangerpro;

import android.view.View;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Binding of item_list_schedule, a row of ScheduleFragment's list.
 */
public final class ItemScheduleBinding implements ViewBinding {
    /**
     * The row's outer LinearLayout, returned by getRoot; bind takes it from the view it was given
     * rather than looking it up.
     */
    public final LinearLayout rootView;

    public final LinearLayout layoutItem;

    public final TextView tvTime;

    public final TextView tvDescription;

    public final ImageView ivTarget;

    public final TextView tvAction;

    public final Switch swEnable;

    public final View viewBottomSpace;

    /**
     * Stores the references as given, without checking them; going through bind is what rules out
     * a null field.
     */
    public ItemScheduleBinding(LinearLayout rootView, LinearLayout layoutItem, TextView tvTime,
                               TextView tvDescription, ImageView ivTarget, TextView tvAction,
                               Switch swEnable, View viewBottomSpace) {
        this.rootView = rootView;
        this.layoutItem = layoutItem;
        this.tvTime = tvTime;
        this.tvDescription = tvDescription;
        this.ivTarget = ivTarget;
        this.tvAction = tvAction;
        this.swEnable = swEnable;
        this.viewBottomSpace = viewBottomSpace;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Binds seven required children of item_list_schedule in a fixed order; the first absent one
     * aborts with its resource name.
     */
    public static ItemScheduleBinding bind(View rootView) {
        // Set before each lookup, so after a break it still holds the id of the view that was
        // absent, for the message below.
        int id;
        // Each failed lookup breaks out of this labeled block and skips the return; only when all
        // seven are found does the block end in the return.
        missingId: {
            id = R.id.layoutItem;
            LinearLayout layoutItem = ViewBindings.findChildViewById(rootView, id);
            if (layoutItem == null) {
                break missingId;
            }

            id = R.id.tvTime;
            TextView tvTime = ViewBindings.findChildViewById(rootView, id);
            if (tvTime == null) {
                break missingId;
            }

            id = R.id.tvDescription;
            TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
            if (tvDescription == null) {
                break missingId;
            }

            id = R.id.ivTarget;
            ImageView ivTarget = ViewBindings.findChildViewById(rootView, id);
            if (ivTarget == null) {
                break missingId;
            }

            id = R.id.tvAction;
            TextView tvAction = ViewBindings.findChildViewById(rootView, id);
            if (tvAction == null) {
                break missingId;
            }

            id = R.id.swEnable;
            Switch swEnable = ViewBindings.findChildViewById(rootView, id);
            if (swEnable == null) {
                break missingId;
            }

            id = R.id.viewBottomSpace;
            View viewBottomSpace = ViewBindings.findChildViewById(rootView, id);
            if (viewBottomSpace == null) {
                break missingId;
            }

            // The root is cast, so a root other than a LinearLayout throws ClassCastException.
            return new ItemScheduleBinding((LinearLayout) rootView, layoutItem, tvTime,
                    tvDescription, ivTarget, tvAction, swEnable, viewBottomSpace);
        }
        // getResourceName gives the full resource name (package, type and entry), so the message
        // points at the exact id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
