/*
 * Orders FileEntity items by name, case-sensitively; a null name sorts first.
 */
package viet.dev.apps.wpchangerpro

import java.util.Comparator

class DefaultFileComparator : Comparator<FileEntity> {
    override fun compare(o1: FileEntity, o2: FileEntity): Int {
        return compareValues(o1.name, o2.name)
    }
}
