/*
 * Orders DataFile elements by name ascending through ComparisonUtil.compare, and FolderData uses
 * it for sort code 1.
 */
package viet.dev.apps.wpchangerpro;

import java.util.Comparator;

public final class NameAscComparator<T> implements Comparator {
    @Override
    public final int compare(Object object, Object object2) {
        return ComparisonUtil.compare(((DataFile) object).getName(), ((DataFile) object2).getName());
    }
}
