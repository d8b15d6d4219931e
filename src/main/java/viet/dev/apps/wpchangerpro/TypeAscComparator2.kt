package viet.dev.apps.wpchangerpro

import java.util.Comparator

class TypeAscComparator2 : Comparator<FileEntity> {
    /**
     * Orders entries by type, smallest value first, via compareValues.
     */
    override fun compare(o1: FileEntity, o2: FileEntity): Int {
        return compareValues(o1.type, o2.type)
    }
}
