/*
 * Gives the upgrade notice's views as typed final fields. inflate builds notice_dialog without a
 * parent and passes the new root to bind. bind finds the six required children one by one and
 * throws, naming the first that is missing; only when all are found does the constructor store
 * them.
 */
package viet.dev.apps.wpchangerpro;

import android.view.View;
import android.view.LayoutInflater;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Binding of notice_dialog (UpgradeNoticeDialog).
 */
public final class NoticeDialogBinding implements ViewBinding {
    /**
     * The dialog's outer FrameLayout, handed out by getRoot.
     */
    public final FrameLayout rootView;

    public final LinearLayout layoutContent;

    public final Button btnClose;

    public final TextView tvMessage;

    public final Button btnLater;

    public final View dividerLater;

    public final Button btnUpgrade;

    public NoticeDialogBinding(FrameLayout rootView, LinearLayout layoutContent, Button btnClose,
                               TextView tvMessage, Button btnLater, View dividerLater,
                               Button btnUpgrade) {
        this.rootView = rootView;
        this.layoutContent = layoutContent;
        this.btnClose = btnClose;
        this.tvMessage = tvMessage;
        this.btnLater = btnLater;
        this.dividerLater = dividerLater;
        this.btnUpgrade = btnUpgrade;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * With a null parent and no attaching, the root's own layout_ attributes from the XML get no
     * LayoutParams, so the caller sizes it when adding getRoot to a dialog or container.
     */
    public static NoticeDialogBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.notice_dialog, null, false));
    }

    /**
     * Binds six required children of notice_dialog in a fixed order; the first absent one
     * aborts with its resource name.
     */
    public static NoticeDialogBinding bind(View rootView) {
        // Holds the id being looked up; after a break it names the absent view for the exception
        // below.
        int id;
        missingId: {
            id = R.id.layoutContent;
            LinearLayout layoutContent = ViewBindings.findChildViewById(rootView, id);
            if (layoutContent == null) {
                break missingId;
            }

            id = R.id.btnClose;
            Button btnClose = ViewBindings.findChildViewById(rootView, id);
            if (btnClose == null) {
                break missingId;
            }

            id = R.id.tvMessage;
            TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
            if (tvMessage == null) {
                break missingId;
            }

            id = R.id.btnLater;
            Button btnLater = ViewBindings.findChildViewById(rootView, id);
            if (btnLater == null) {
                break missingId;
            }

            id = R.id.dividerLater;
            View dividerLater = ViewBindings.findChildViewById(rootView, id);
            if (dividerLater == null) {
                break missingId;
            }

            id = R.id.btnUpgrade;
            Button btnUpgrade = ViewBindings.findChildViewById(rootView, id);
            if (btnUpgrade == null) {
                break missingId;
            }

            // All six children were found; the root is cast, so a root that is not a FrameLayout
            // throws ClassCastException instead.
            return new NoticeDialogBinding((FrameLayout) rootView, layoutContent, btnClose,
                    tvMessage, btnLater, dividerLater, btnUpgrade);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // Throws rather than returning null, so a layout lacking any required view fails here, at
        // binding, with its resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
