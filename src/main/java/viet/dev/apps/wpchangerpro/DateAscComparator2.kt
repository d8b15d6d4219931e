package viet.dev.apps.wpchangerpro

import java.util.Comparator

class DateAscComparator2 : Comparator<FileEntity> {
    /**
     * Ascending by date, so the earliest entry comes first.
     */
    override fun compare(o1: FileEntity, o2: FileEntity): Int {
        return compareValues(o1.date, o2.date)
    }
}
