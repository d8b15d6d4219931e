/*
 * Builds a PorterDuff colour filter from a tint list and a mode, returning null when either is
 * missing.
 */
package viet.dev.apps.wpchangerpro;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public final class TintUtils {
    public static PorterDuffColorFilter createTintFilter(Drawable icon, ColorStateList colors, PorterDuff.Mode tintMode) {
        if (colors == null || tintMode == null) {
            return null;
        }

        // Picks the colour for the drawable's current state, falling back to transparent when no
        // state in the list matches.
        final int color = colors.getColorForState(icon.getState(), Color.TRANSPARENT);
        return new PorterDuffColorFilter(color, tintMode);
    }
}
