package viet.dev.apps.wpchangerpro

import java.util.Comparator

class NameDescFolderComparator : Comparator<FileEntity> {
    /**
     * Operands are swapped, so the largest name comes first.
     */
    override fun compare(o1: FileEntity, o2: FileEntity): Int {
        return compareValues(o2.name, o1.name)
    }
}
