/*
 * Builds comma-separated "?" lists: appendPlaceholders(builder, 3) appends "?,?,?", and a count of
 * zero or less appends nothing.
 */
package viet.dev.apps.wpchangerpro;

public class PlaceholderUtils {
    public static final String[] EMPTY_ARGS = new String[0];

    public static StringBuilder newStringBuilder() {
        return new StringBuilder();
    }

    public static void appendPlaceholders(StringBuilder builder, int num) {
        for (int i = 0; i < num; i++) {
            builder.append("?");
            if (i < num - 1) {
                builder.append(",");
            }
        }
    }
}
