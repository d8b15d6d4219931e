/*
 * Full-screen, non-cancelable dialog with two buttons. Each button dismisses the dialog and then
 * calls the matching ConfirmCallback method.
 */
package viet.dev.apps.wpchangerpro;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

public class ThanksDialog extends Dialog {

    public ThanksDialog(Context context, ConfirmCallback callback) {
        super(context, R.style.dialogWithoutBox);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        setContentView(R.layout.dialog_thanks);
        // Back presses and outside touches do not close the dialog, so one of the buttons must be
        // used.
        setCancelable(false);
        View rlContent = findViewById(R.id.rlContent);
        // Sizes the content to the full display width and height in pixels.
        rlContent.getLayoutParams().width = displayMetrics.widthPixels;
        rlContent.getLayoutParams().height = displayMetrics.heightPixels;
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThanksDialog.this.dismiss();
                callback.onCancel();
            }
        });
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThanksDialog.this.dismiss();
                callback.onConfirm();
            }
        });
    }
}
