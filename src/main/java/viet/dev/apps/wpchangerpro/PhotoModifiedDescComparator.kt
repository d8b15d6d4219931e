/*
 * Orders photos by modified time, newest first, by swapping the compared operands.
 */
package viet.dev.apps.wpchangerpro

import java.util.Comparator

/**
 * Descending Order
 */
class PhotoModifiedDescComparator : Comparator<Photo> {
    override fun compare(o: Photo, o1: Photo): Int {
        return compareValues(o1.modified, o.modified)
    }
}
