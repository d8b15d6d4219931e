/*
 * Orders DataFile elements by position ascending through ComparisonUtil.compare, and FolderData
 * uses it for sort code 0.
 */
package viet.dev.apps.wpchangerpro;

import java.util.Comparator;

public final class PosAscComparator<T> implements Comparator {
    @Override
    public final int compare(Object object, Object object2) {
        return ComparisonUtil.compare(((DataFile) object).getPos(), ((DataFile) object2).getPos());
    }
}
