/*
 * Orders entries by size, largest first, by comparing the operands reversed.
 */
package viet.dev.apps.wpchangerpro

import java.util.Comparator

class SizeDescFileComparator : Comparator<FileEntity> {
    override fun compare(o1: FileEntity, o2: FileEntity): Int {
        return compareValues(o2.size, o1.size)
    }
}
