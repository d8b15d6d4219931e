package viet.dev.apps.wpchangerpro

import java.util.Comparator

class SizeAscFolderComparator : Comparator<FileEntity> {
    /**
     * Sorts by name from smallest to largest using compareValues.
     */
    override fun compare(o1: FileEntity, o2: FileEntity): Int {
        return compareValues(o1.name, o2.name)
    }
}
