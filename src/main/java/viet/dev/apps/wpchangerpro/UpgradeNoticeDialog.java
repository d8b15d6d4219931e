/*
 * Inflates the notice layout once in the constructor and wires its three buttons to handlers.
 * showNotice picks the message, shows or hides the Later button, stores the callback and shows the
 * dialog. Every button dismisses the dialog first. Upgrade and Later then report to whichever
 * callback the latest showNotice stored.
 */
package viet.dev.apps.wpchangerpro;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Notice dialog stretched to screen width. Upgrade reports 1, later reports 2, and close reports
 * nothing.
 */
public class UpgradeNoticeDialog extends Dialog {
    public final NoticeDialogBinding binding;

    public IntCallback<Integer> callback;

    public UpgradeNoticeDialog(Context context) {
        super(context, R.style.dialogNotice);
        // The binding is created once and reused by every later showNotice.
        binding = NoticeDialogBinding.inflate(LayoutInflater.from(context));
        setContentView(binding.getRoot());
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Uses the full display width in pixels.
        binding.layoutContent.getLayoutParams().width = dm.widthPixels;
        binding.btnClose.setOnClickListener(this::onDismissClick);
        binding.btnUpgrade.setOnClickListener(this::onUpgradeClick);
        binding.btnLater.setOnClickListener(this::onLaterClick);
    }

    private void onDismissClick(View view){
        dismiss();
    }

    private void onUpgradeClick(View view){
        // The dialog is closed before the callback runs, so the callback sees it already
        // dismissed.
        dismiss();
        if (callback != null)
            callback.onResult(1);
    }

    private void onLaterClick(View view){
        dismiss();
        if (callback != null)
            callback.onResult(2);
    }

    /**
     * Replaces the callback on every call. With showUpgrade, msg is ignored. An empty msg shows
     * the default not-available text.
     */
    public void showNotice(String msg, boolean showUpgrade,
                           IntCallback<Integer> callback) {
        try {
            if (showUpgrade) {
                // The Later button and its divider always change visibility together.
                binding.btnLater.setVisibility(View.VISIBLE);
                binding.dividerLater.setVisibility(View.VISIBLE);
                binding.tvMessage.setText(R.string.msg_notice_upgrade);
            } else {
                binding.dividerLater.setVisibility(View.GONE);
                binding.btnLater.setVisibility(View.GONE);
                if (TextUtils.isEmpty(msg))
                    binding.tvMessage.setText(R.string.msg_function_not_available);
                else
                    binding.tvMessage.setText(msg);
            }
            // Stored only after the message is set; if setting it throws, the previous callback
            // stays.
            this.callback = callback;
            show();
        } catch (Exception e) {
            // An exception from show is printed and not rethrown; the new callback is already
            // stored by then.
            e.printStackTrace();
        }
    }
}
