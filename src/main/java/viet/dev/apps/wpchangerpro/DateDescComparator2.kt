package viet.dev.apps.wpchangerpro

import java.util.Comparator

class DateDescComparator2 : Comparator<FileEntity> {
    /**
     * Descending by date: compares the second entry's date against the first's.
     */
    override fun compare(o1: FileEntity, o2: FileEntity): Int {
        return compareValues(o2.date, o1.date)
    }
}
