package viet.dev.apps.wpchangerpro

import java.util.Comparator

class DateAscComparator4 : Comparator<FileEntity> {
    /**
     * Ascending by date; a larger date sorts later in the list.
     */
    override fun compare(o1: FileEntity, o2: FileEntity): Int {
        return compareValues(o1.date, o2.date)
    }
}
