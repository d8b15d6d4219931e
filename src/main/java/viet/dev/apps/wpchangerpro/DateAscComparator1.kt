package viet.dev.apps.wpchangerpro

import java.util.Comparator

class DateAscComparator1 : Comparator<FileEntity> {
    /**
     * Oldest date first; identical dates are treated as equal.
     */
    override fun compare(o1: FileEntity, o2: FileEntity): Int {
        return compareValues(o1.date, o2.date)
    }
}
