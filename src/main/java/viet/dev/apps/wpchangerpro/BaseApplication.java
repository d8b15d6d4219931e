package viet.dev.apps.wpchangerpro;

import android.app.Application;

/**
 * The app's Application: readies the process-wide helpers before any screen or the wallpaper
 * engine runs.
 */
public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppInitializer.init(this);
    }
}
