/*
 * Orders entries by name in ascending natural order via compareValues.
 */
package viet.dev.apps.wpchangerpro

import java.util.Comparator

class DefaultFolderComparator : Comparator<FileEntity> {
    override fun compare(o1: FileEntity, o2: FileEntity): Int {
        return compareValues(o1.name, o2.name)
    }
}
