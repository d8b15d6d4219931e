package viet.dev.apps.wpchangerpro;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Display state shared by the screens and the wallpaper engine: the wallpaper size mode, the
 * screen size, and the outcome of the last change. AppInitializer registers the application
 * context at process start.
 */
public class PreferenceHelper {
    private static PreferenceHelper instance;

    public Context context;
    /**
     * True while the main screen is alive; change states are posted only then.
     */
    public boolean enabled = false;

    public static synchronized PreferenceHelper getInstance() {
        if (instance == null) {
            instance = new PreferenceHelper();
        }
        return instance;
    }

    public void register(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Fixed size shows the photo at screen size; otherwise it scrolls with the launcher pages.
     */
    public boolean isSizeFixed() {
        return PreferencesProvider.getInstance(context).getBoolean("live_wp_is_size_fixed");
    }

    public void setSizeFixed(boolean fixed) {
        PreferencesProvider.getInstance(context).putBoolean("live_wp_is_size_fixed", fixed);
    }

    /**
     * The display's full size in pixels, system bars included.
     */
    public Point getScreenSize(Context context) {
        Point size = new Point();
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getRealSize(size);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return size;
    }

    /**
     * Posts the outcome of a wallpaper change for the main screen; userInitiated asks it to show
     * feedback.
     */
    public static void setChangeState(boolean success, boolean userInitiated) {
        try {
            if (getInstance().enabled) {
                EventBus.getDefault().post(new LoadState(success, userInitiated));
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * True when the wallpaper surface size (width + height) differs from the one seen last time;
     * the size is then stored under "live_wp_surface_size".
     */
    public static boolean shouldRefresh(Context context, int surfaceSize) {
        try {
            PreferencesProvider prefs = PreferencesProvider.getInstance(context);
            if (prefs.getInt("live_wp_surface_size") != surfaceSize) {
                prefs.putInt("live_wp_surface_size", surfaceSize);
                return true;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return false;
    }
}
