package viet.dev.apps.wpchangerpro;

import kotlin.comparisons.ComparisonsKt;

/**
 * Compares two values of one Comparable type; null sorts first.
 */
public final class ComparisonUtil {
    public static <T extends Comparable<?>> int compare(T a, T b) {
        return ComparisonsKt.compareValues(a, b);
    }
}
