package viet.dev.apps.wpchangerpro;

import java.util.regex.Pattern;

/**
 * Splits a path into its folder names.
 */
public final class StringSplitter {
    public static final Pattern DIR_SEPARATOR = Pattern.compile("/");
}
