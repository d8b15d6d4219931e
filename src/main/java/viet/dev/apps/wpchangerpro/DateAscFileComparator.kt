package viet.dev.apps.wpchangerpro

import java.util.Comparator

class DateAscFileComparator : Comparator<FileEntity> {
    /**
     * Orders entries by modified time, oldest first, via compareValues.
     */
    override fun compare(o1: FileEntity, o2: FileEntity): Int {
        return compareValues(o1.date, o2.date)
    }
}
