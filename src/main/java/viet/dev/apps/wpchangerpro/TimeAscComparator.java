/*
 * Orders DataFile elements by time ascending through ComparisonUtil.compare, and FolderData uses
 * it for sort code 5.
 */
package viet.dev.apps.wpchangerpro;

import java.util.Comparator;

public final class TimeAscComparator<T> implements Comparator {
    @Override
    public final int compare(Object object, Object object2) {
        return ComparisonUtil.compare(((DataFile) object).getTime(), ((DataFile) object2).getTime());
    }
}
