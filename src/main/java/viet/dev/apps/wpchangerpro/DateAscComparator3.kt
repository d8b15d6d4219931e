package viet.dev.apps.wpchangerpro

import java.util.Comparator

class DateAscComparator3 : Comparator<FileEntity> {
    /**
     * Sorts by date from earliest to latest using compareValues.
     */
    override fun compare(o1: FileEntity, o2: FileEntity): Int {
        return compareValues(o1.date, o2.date)
    }
}
