package viet.dev.apps.wpchangerpro

import java.util.Comparator

class TypeDescComparator2 : Comparator<FileEntity> {
    /**
     * Operands are reversed, so type order runs from highest to lowest.
     */
    override fun compare(o1: FileEntity, o2: FileEntity): Int {
        return compareValues(o2.type, o1.type)
    }
}
