package viet.dev.apps.wpchangerpro

import java.util.Comparator

class TypeDescComparator1 : Comparator<FileEntity> {
    /**
     * Descending by type; the larger type value sorts first.
     */
    override fun compare(o1: FileEntity, o2: FileEntity): Int {
        return compareValues(o2.type, o1.type)
    }
}
