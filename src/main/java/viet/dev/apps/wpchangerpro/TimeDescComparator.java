/*
 * Orders DataFile elements by time descending by swapping the arguments passed to
 * ComparisonUtil.compare, for code 6.
 */
package viet.dev.apps.wpchangerpro;

import java.util.Comparator;

public final class TimeDescComparator<T> implements Comparator {
    @Override
    public final int compare(Object object, Object object2) {
        return ComparisonUtil.compare(((DataFile) object2).getTime(), ((DataFile) object).getTime());
    }
}
