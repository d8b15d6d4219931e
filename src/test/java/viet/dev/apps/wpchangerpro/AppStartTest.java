/*
 * Checks the startup path under Robolectric: the splash hands off to the main activity, the start
 * screen leads to home, back from the upgrade screen returns home and survives recreation, and
 * saved state older than a day sends the app back through the splash. Each test starts with
 * startFromLauncher, which checks that the splash started the main activity and finished itself
 * before building the main activity with that intent. shown idles the main looper before reading
 * the content frame, so pending fragment transactions are applied first.
 */
package viet.dev.apps.wpchangerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import viet.dev.apps.wpchangerpro.activities.MainActivity;
import viet.dev.apps.wpchangerpro.activities.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static Fragment shown(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
    }

    private static ActivityController<MainActivity> startFromLauncher() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // A splash that starts nothing gives a null intent here, failing the test with an
        // exception.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    @Test
    public void launcherShowsStartThenHome() {
        MainActivity main = startFromLauncher().get();
        Fragment start = shown(main);
        assertTrue(start instanceof StartFragment);
        start.getView().findViewById(R.id.btnStart).performClick();
        assertTrue(shown(main) instanceof HomeFragment);
        // Home counts as index 0 of the main activity's current fragment.
        assertEquals(0, main.currentFragment);
    }

    @Test
    public void backFromUpgradeScreenReturnsHomeAndRecreationKeepsHome() {
        ActivityController<MainActivity> controller = startFromLauncher();
        MainActivity main = controller.get();
        main.showDefaultFragment();
        main.showPremium(true);
        assertTrue(shown(main) instanceof EmptyStateFragment);
        // Only a key-down is dispatched; the test expects this alone to leave the upgrade screen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shown(main) instanceof HomeFragment);

        // recreate saves state, destroys and rebuilds the activity, so home must come back from
        // the saved bundle.
        controller.recreate();
        assertTrue(shown(controller.get()) instanceof HomeFragment);
    }

    @Test
    public void stateOlderThanADayRestartsThroughSplash() {
        ActivityController<MainActivity> controller = startFromLauncher();
        shown(controller.get()).getView().findViewById(R.id.btnStart).performClick();
        assertTrue(shown(controller.get()) instanceof HomeFragment);
        Bundle saved = new Bundle();
        // Saving between pause and stop fills the bundle a new instance would be given.
        controller.pause().saveInstanceState(saved).stop();
        // 25 h is 25 * 60 * 60 * 1000 = 90,000,000 ms ago, one hour past a day, written over the
        // saved timestamp.
        saved.putLong("timeSaveState", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        // The lifecycle is driven step by step because setup() would give the new instance no
        // saved state.
        ActivityController<MainActivity> restored = Robolectric.buildActivity(MainActivity.class)
                .create(saved).start().restoreInstanceState(saved).postCreate(saved).resume();
        assertTrue(restored.get().isFinishing());
        // The restart is read from the application's shadow, not the activity's.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("viet.dev.apps.wpchangerpro.ACTION_RESTART_APP", restart.getAction());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // After the restart the app shows the start screen again, not home.
        assertTrue(shown(Robolectric.buildActivity(MainActivity.class, next).setup().get()) instanceof StartFragment);
    }
}
