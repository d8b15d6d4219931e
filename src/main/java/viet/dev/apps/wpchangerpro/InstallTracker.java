package viet.dev.apps.wpchangerpro;

import android.content.Context;

/**
 * Remembers when the app was first opened on this device, under "time_first_open".
 */
public class InstallTracker {
    private static InstallTracker instance;

    public static synchronized InstallTracker getInstance() {
        if (instance == null) {
            instance = new InstallTracker();
        }
        return instance;
    }

    /**
     * Only the first call writes; later calls keep the stored time.
     */
    public void record(Context context) {
        try {
            PreferencesProvider prefs = PreferencesProvider.getInstance(context);
            if (prefs.getLong("time_first_open") <= 0) {
                prefs.putLong("time_first_open", System.currentTimeMillis());
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
