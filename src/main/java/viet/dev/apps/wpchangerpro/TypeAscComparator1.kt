package viet.dev.apps.wpchangerpro

import java.util.Comparator

class TypeAscComparator1 : Comparator<FileEntity> {
    /**
     * Ascending by type, comparing the type values directly.
     */
    override fun compare(o1: FileEntity, o2: FileEntity): Int {
        return compareValues(o1.type, o2.type)
    }
}
