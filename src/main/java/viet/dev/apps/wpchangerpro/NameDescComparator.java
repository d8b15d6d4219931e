/*
 * Orders DataFile elements by name descending by swapping the arguments passed to
 * ComparisonUtil.compare, for code 2.
 */
package viet.dev.apps.wpchangerpro;

import java.util.Comparator;

public final class NameDescComparator<T> implements Comparator {
    @Override
    public final int compare(Object object, Object object2) {
        return ComparisonUtil.compare(((DataFile) object2).getName(), ((DataFile) object).getName());
    }
}
