/*
 * Routes launch to MainActivity, waiting a short delay first when started with the restart action.
 * onCreate checks isRestartAction and either calls startMainActivity at once or schedules it
 * through MyLoader.
 */
package viet.dev.apps.wpchangerpro.activities;

import android.content.Intent;
import android.os.Bundle;

import viet.dev.apps.wpchangerpro.MyLoader;
import viet.dev.apps.wpchangerpro.BaseActivity;
import viet.dev.apps.wpchangerpro.PurchaseManager;

public class SplashActivity extends BaseActivity {
    public final void startMainActivity(boolean isRestart) {
        try {
            PurchaseManager.prepare();
            Intent intent = new Intent(this, MainActivity.class);
            // Clearing the task together with finish leaves MainActivity as the only screen, so
            // Back does not return to the splash.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final boolean isRestartAction() {
        try {
            return getIntent() != null && "viet.dev.apps.wpchangerpro.ACTION_RESTART_APP".equals(getIntent().getAction());
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    private void launchMainDelayed() {
        startMainActivity(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isRestartAction()) {
            new MyLoader().startDelay(368L, () -> SplashActivity.this.launchMainDelayed());
        } else {
            startMainActivity(false);
        }
    }
}
