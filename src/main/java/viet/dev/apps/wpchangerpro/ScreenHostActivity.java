package viet.dev.apps.wpchangerpro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the activities that host the app's screens (PremiumActivity, then MainActivity):
 * fragment swapping, one progress dialog, toasts, the app-wide preferences, the task runner, the
 * startup gate and the premium gate.
 */
public class ScreenHostActivity extends BaseActivity {
    /**
     * Code of the visible screen; MainActivity lists the codes.
     */
    public int currentFragment = 0;
    public boolean isNotFromPlayStore = false;

    public ProgressDialog progressDialog;
    public UpgradeNoticeDialog noticeDialog;
    public MyLoader taskRunner;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * False until the startup tasks have finished; runWhenReady holds actions until then.
     */
    public boolean ready = false;
    public final ArrayList<Runnable> pendingActions = new ArrayList<>();

    public void replaceFragment(int containerId, Fragment fragment) {
        try {
            getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * False once the activity is finishing or its state is saved, when a fragment transaction
     * would be lost or throw.
     */
    public boolean canChangeFragment() {
        return !isFinishing() && !getSupportFragmentManager().isStateSaved();
    }

    public boolean isInForeground() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    public void showMessage(String message, boolean longDuration) {
        try {
            Toast.makeText(this, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * One dialog is reused; a second call only changes its message.
     */
    public void showLoading(String message, boolean cancelable) {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setMessage(message);
            progressDialog.setCancelable(cancelable);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public void hideLoading() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Always posts, even from the main thread, so the action runs after the current one.
     */
    public void postToUi(Runnable action) {
        uiHandler.post(action);
    }

    public Activity getHostActivity() {
        return this;
    }

    /**
     * True for the activity that hosts the app's screens (MainActivity).
     */
    public boolean isMainScreen() {
        return false;
    }

    private PreferencesProvider prefs() {
        return PreferencesProvider.getInstance(this);
    }

    public boolean getPrefBoolean(String key) {
        return prefs().getBoolean(key);
    }

    public boolean getPrefBoolean(String key, boolean defaultValue) {
        return prefs().getBooleanOrDefault(key, defaultValue);
    }

    public int getPrefInt(String key) {
        return prefs().getInt(key);
    }

    public int getPrefInt(String key, int defaultValue) {
        return prefs().getIntOrDefault(key, defaultValue);
    }

    /**
     * -1 when the key is absent.
     */
    public long getPrefLong(String key) {
        return prefs().getLong(key);
    }

    public long getPrefLong(String key, long defaultValue) {
        return prefs().getLongOrDefault(key, defaultValue);
    }

    public String getPrefString(String key) {
        return prefs().getString(key);
    }

    public void putPrefBoolean(String key, boolean value) {
        prefs().putBoolean(key, value);
    }

    public void putPrefInt(String key, int value) {
        prefs().putInt(key, value);
    }

    public void putPrefLong(String key, long value) {
        prefs().putLong(key, value);
    }

    public void putPrefString(String key, String value) {
        prefs().putString(key, value);
    }

    /**
     * Writes all entries in one commit.
     */
    public void putPrefs(NamedBase... values) {
        prefs().putValues(values);
    }

    public void putPrefList(List<NamedBase> values) {
        prefs().putAllFromList(values);
    }

    /**
     * There is no remote-config server: the value stored under the key, else false.
     */
    public boolean getRemoteBoolean(PrefKey key) {
        return prefs().getBooleanByKey(key);
    }

    /**
     * The value stored under the key, else defaultValue.
     */
    public int getRemoteInt(PrefKey key, int defaultValue) {
        return prefs().getIntByKeyOrDefault(key, defaultValue);
    }

    /**
     * A cancelled runner drops every later job, so cancelPendingTasks discards it and the next
     * call makes a new one.
     */
    public MyLoader getTaskRunner() {
        if (taskRunner == null) {
            taskRunner = new MyLoader();
        }
        return taskRunner;
    }

    public void cancelPendingTasks() {
        if (taskRunner != null) {
            taskRunner.cancel();
            taskRunner = null;
        }
    }

    /**
     * Startup tasks begin: actions given to runWhenReady wait for onStartupFinished.
     */
    public void prepareStartup() {
        ready = false;
    }

    /**
     * Runs the waiting actions in the order they came.
     */
    public void onStartupFinished() {
        ready = true;
        ArrayList<Runnable> actions = new ArrayList<>(pendingActions);
        pendingActions.clear();
        for (Runnable action : actions) {
            try {
                action.run();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Runs the action now when the startup tasks have finished, otherwise after them. Main thread
     * only.
     */
    public void runWhenReady(Runnable action) {
        if (ready) {
            action.run();
        } else {
            pendingActions.add(action);
        }
    }

    /**
     * True when the user has premium that has not expired (PurchaseManager.isPremium), so limited
     * features are unlocked.
     */
    public boolean isBusy() {
        return PurchaseManager.getInstance().isPremium(this);
    }

    /**
     * The premium gate: shows the notice (message, or the upgrade text with showUpgrade). The
     * callback gets 1 for upgrade and 2 for later; closing reports nothing.
     */
    public void requestAccess(String message, boolean showUpgrade, IntCallback<Integer> callback) {
        try {
            if (noticeDialog == null) {
                noticeDialog = new UpgradeNoticeDialog(this);
            }
            noticeDialog.showNotice(message, showUpgrade, callback);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
