/*
 * Two static int constants that can be read without an instance.
 */
package viet.dev.apps.wpchangerpro;

public final class ThemeResourceIds {
    public static final int firstResourceId = 2131034167;
    public static final int secondResourceId = 2131034168;
}
