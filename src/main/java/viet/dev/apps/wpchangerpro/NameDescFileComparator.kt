package viet.dev.apps.wpchangerpro

import java.util.Comparator

class NameDescFileComparator : Comparator<FileEntity> {
    /**
     * Descending by name: compares the second entry's name against the first's.
     */
    override fun compare(o1: FileEntity, o2: FileEntity): Int {
        return compareValues(o2.name, o1.name)
    }
}
