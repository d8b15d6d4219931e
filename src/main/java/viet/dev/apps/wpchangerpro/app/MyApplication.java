/*
 * Application subclass that publishes itself in a static field on creation, giving code a
 * process-wide Context.
 */
package viet.dev.apps.wpchangerpro.app;

import android.content.Context;

import viet.dev.apps.wpchangerpro.FolderUtils;
import viet.dev.apps.wpchangerpro.BaseApplication;

public class MyApplication extends BaseApplication {
    public static MyApplication instance;

    public static Context getAppContext() {
        // Returns null if called before onCreate has assigned instance.
        return instance;
    }

    public static boolean isReady() {
        return FolderUtils.isAvailable(instance);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
