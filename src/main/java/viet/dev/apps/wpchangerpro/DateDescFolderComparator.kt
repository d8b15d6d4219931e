package viet.dev.apps.wpchangerpro

import java.util.Comparator

class DateDescFolderComparator : Comparator<FileEntity> {
    /**
     * Descending by modified time; the newest entry sorts first.
     */
    override fun compare(o1: FileEntity, o2: FileEntity): Int {
        return compareValues(o2.date, o1.date)
    }
}
