package viet.dev.apps.wpchangerpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import viet.dev.apps.wpchangerpro.activities.MainActivity;

/**
 * Base of the app's screens and home pages, all hosted by MainActivity. It inflates the screen's
 * layout, reports the screen's code to the activity, and offers dialogs, background jobs and the
 * photo-permission gate.
 *
 * The gate: isActionBlocked lets an action through when the app may read photos; otherwise it
 * asks for the permission with the action's request code and blocks. The answer goes to
 * onActionResult with the result code that getActionItems pairs with that request code.
 */
public abstract class BaseFragment extends Fragment {
    public MainActivity activity;
    /**
     * The position given to the last isActionBlocked call, for the result hook.
     */
    public int actionPosition = -1;

    public abstract int getLayoutResId();

    /**
     * The screen's code, as MainActivity.currentFragment lists them; 0 is home.
     */
    public int getFragmentId() {
        return 0;
    }

    public String getScreenName() {
        return getClass().getSimpleName();
    }

    /**
     * Called by MainActivity when the live wallpaper starts or stops.
     */
    public void onActiveChanged() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    /**
     * A top-level screen tells the activity which screen shows; home's pages leave that to home.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getParentFragment() == null && activity != null) {
            activity.setTitleAndMode(getScreenName(), getFragmentId());
        }
    }

    /**
     * Pairs of (request code, result code) for the gate; null when the screen has none.
     */
    public ActionItem[] getActionItems() {
        return null;
    }

    public void onActionResult(int resultCode, boolean granted) {
    }

    public boolean isMissingPermission() {
        return !FolderUtils.hasReadPermission(getContext());
    }

    public boolean isActionBlocked(int position, int requestCode) {
        actionPosition = position;
        if (!isMissingPermission()) {
            return false;
        }
        requestPermissions(FolderUtils.getReadPermissions(), requestCode);
        return true;
    }

    /**
     * Asks for photo access, with partialCode when only selected photos are readable now and
     * requestCode otherwise.
     */
    public void requestReadPermission(int requestCode, int partialCode) {
        requestPermissions(FolderUtils.getReadPermissions(),
                FolderUtils.hasPartialReadPermission(getContext()) ? partialCode : requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        ActionItem[] items = getActionItems();
        if (items == null) {
            return;
        }
        for (ActionItem item : items) {
            if (item.requestCode == requestCode) {
                onActionResult(item.resultCode, granted);
                return;
            }
        }
    }

    public void showLoading(String message, boolean cancelable) {
        if (activity != null) {
            activity.showLoading(message, cancelable);
        }
    }

    public void hideLoading() {
        if (activity != null) {
            activity.hideLoading();
        }
    }

    public void showMessage(String message, boolean longDuration) {
        if (activity != null) {
            activity.showMessage(message, longDuration);
        }
    }

    public void showToast(int messageRes) {
        try {
            Toast.makeText(getContext(), messageRes, Toast.LENGTH_SHORT).show();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Back or a tap outside counts as cancel.
     */
    public void showConfirmDialog(String message, String cancelText, String okText, ConfirmCallback callback) {
        try {
            new AlertDialog.Builder(getContext())
                    .setMessage(message)
                    .setNegativeButton(cancelText, (dialog, which) -> callback.onCancel())
                    .setPositiveButton(okText, (dialog, which) -> callback.onConfirm())
                    .setOnCancelListener(dialog -> callback.onCancel())
                    .show();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * A confirmation whose OK runs the action; cancel does nothing.
     */
    public void showActionDialog(String message, ActionCallback action) {
        try {
            new AlertDialog.Builder(getContext())
                    .setMessage(message)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> action.onDone())
                    .show();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Background jobs run on the activity's task runner; results come back on the main thread.
     */
    public <T> void executeTask(BackgroundTask<T> task) {
        try {
            activity.getTaskRunner().startJob(task);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public <P, R> void executeTask(P params, ParamTask<P, R> task) {
        try {
            activity.getTaskRunner().startJob(params, task);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @SafeVarargs
    public final <P, T> void executeTask(VarargsTask<P, T> task, P... params) {
        try {
            activity.getTaskRunner().startJob(task, params);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public void executeTask(VoidTask task) {
        try {
            activity.getTaskRunner().startJobSimple(task);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Clicks are ignored once the fragment is no longer attached.
     */
    public void setClickListener(View view, View.OnClickListener listener) {
        view.setOnClickListener(v -> {
            if (isAdded()) {
                listener.onClick(v);
            }
        });
    }
}
