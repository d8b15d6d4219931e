package viet.dev.apps.wpchangerpro;

import android.content.Context;

/**
 * The app-wide preferences file, shared by the screens, the database and the wallpaper service.
 */
public class PreferencesProvider extends PrefsStore {
    public static final String PREFS_NAME = "wpchangerpro_prefs";

    private PreferencesProvider(Context context) {
        super(context, PREFS_NAME);
    }

    public static PreferencesProvider getInstance(Context context) {
        return new PreferencesProvider(context.getApplicationContext());
    }
}
