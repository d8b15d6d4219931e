/*
 * Dialog in the dialogNotice style that shows the given layout stretched to the full screen width.
 * The layout must contain a view with id rlContent. When requestCancel is true, the dialog is
 * cancelable and tapping that content view also closes it.
 */
package viet.dev.apps.wpchangerpro;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

public class NoticeDialog extends Dialog {

    public NoticeDialog(Context context, int layoutId, boolean requestCancel) {
        super(context, R.style.dialogNotice);
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        setContentView(layoutId);
        setCancelable(requestCancel);
        View contentView = findViewById(R.id.rlContent);
        contentView.getLayoutParams().width = metric.widthPixels;
        if (requestCancel) {
            contentView.setOnClickListener(new View.OnClickListener() {
                /**
                 * Nhấn vào nội dung để tắt dialog
                 */
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
