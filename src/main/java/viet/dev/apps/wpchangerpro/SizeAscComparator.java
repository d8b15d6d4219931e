/*
 * Orders DataFile elements by size ascending through ComparisonUtil.compare, and FolderData uses
 * it for sort code 3.
 */
package viet.dev.apps.wpchangerpro;

import java.util.Comparator;

public final class SizeAscComparator<T> implements Comparator {
    @Override
    public final int compare(Object object, Object object2) {
        return ComparisonUtil.compare(((DataFile) object).getSize(), ((DataFile) object2).getSize());
    }
}
