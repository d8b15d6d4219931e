package viet.dev.apps.wpchangerpro;

import android.content.Context;

/**
 * Gives the process-wide helpers the application context. Safe to call again: the wallpaper
 * engine calls it before each change.
 */
public final class AppInitializer {
    public static void init(Context context) {
        try {
            PreferenceHelper.getInstance().register(context);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
