package viet.dev.apps.wpchangerpro

import java.util.Comparator

class DateDescComparator1 : Comparator<FileEntity> {
    /**
     * Operands are swapped, so the newest date comes first.
     */
    override fun compare(o1: FileEntity, o2: FileEntity): Int {
        return compareValues(o2.date, o1.date)
    }
}
