/*
 * Orders entries by size, smallest first, using compareValues on the sizes.
 */
package viet.dev.apps.wpchangerpro

import java.util.Comparator

class SizeAscFileComparator : Comparator<FileEntity> {
    override fun compare(o1: FileEntity, o2: FileEntity): Int {
        return compareValues(o1.size, o2.size)
    }
}
