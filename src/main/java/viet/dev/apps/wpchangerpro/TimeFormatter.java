/*
 * Reports whether a file name ends in one of six image extensions, ignoring case; a null name
 * throws.
 */
package viet.dev.apps.wpchangerpro;

import java.util.Locale;

/**
 * Tells image files from other files by their extension.
 */
public final class TimeFormatter {
    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".webp", ".bmp", ".gif"};

    public static boolean isSupportedImage(String name) {
        // Locale.ROOT keeps the lowering the same on every device locale.
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : IMAGE_EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
