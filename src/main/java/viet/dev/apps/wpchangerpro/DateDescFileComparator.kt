package viet.dev.apps.wpchangerpro

import java.util.Comparator

class DateDescFileComparator : Comparator<FileEntity> {
    /**
     * Operands are reversed, so modified time runs from newest to oldest.
     */
    override fun compare(o1: FileEntity, o2: FileEntity): Int {
        return compareValues(o2.date, o1.date)
    }
}
