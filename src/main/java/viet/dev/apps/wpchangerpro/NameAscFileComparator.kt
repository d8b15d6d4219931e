package viet.dev.apps.wpchangerpro

import java.util.Comparator

class NameAscFileComparator : Comparator<FileEntity> {
    /**
     * Ascending by name, so the smallest name comes first.
     */
    override fun compare(o1: FileEntity, o2: FileEntity): Int {
        return compareValues(o1.name, o2.name)
    }
}
