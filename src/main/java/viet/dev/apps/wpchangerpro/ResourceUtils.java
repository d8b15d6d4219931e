package viet.dev.apps.wpchangerpro;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Resource lookups that work on every supported API level.
 */
public final class ResourceUtils {
    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
