/*
 * Orders DataFile elements by size descending by swapping the arguments passed to
 * ComparisonUtil.compare, for code 4.
 */
package viet.dev.apps.wpchangerpro;

import java.util.Comparator;

public final class SizeDescComparator<T> implements Comparator {
    @Override
    public final int compare(Object object, Object object2) {
        return ComparisonUtil.compare(((DataFile) object2).getSize(), ((DataFile) object).getSize());
    }
}
