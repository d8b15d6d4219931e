package viet.dev.apps.wpchangerpro

import java.util.Comparator

class DateAscFolderComparator : Comparator<FileEntity> {
    /**
     * Ascending by modified time, comparing the times directly.
     */
    override fun compare(o1: FileEntity, o2: FileEntity): Int {
        return compareValues(o1.date, o2.date)
    }
}
