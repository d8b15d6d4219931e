package viet.dev.apps.wpchangerpro;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's activities. SplashActivity needs nothing more than FragmentActivity;
 * ScreenHostActivity adds what the screen-hosting activities share.
 */
public class BaseActivity extends FragmentActivity {
}
