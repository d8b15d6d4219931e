package viet.dev.apps.wpchangerpro

import java.util.Comparator

class SizeDescFolderComparator : Comparator<FileEntity> {
    /**
     * Ascending by name; a larger name sorts later in the list.
     */
    override fun compare(o1: FileEntity, o2: FileEntity): Int {
        return compareValues(o1.name, o2.name)
    }
}
