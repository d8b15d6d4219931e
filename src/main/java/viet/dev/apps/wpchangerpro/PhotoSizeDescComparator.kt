/*
 * Orders photos by size, largest first, by swapping the compared operands.
 */
package viet.dev.apps.wpchangerpro

import java.util.Comparator

/**
 * Descending Order
 */
class PhotoSizeDescComparator : Comparator<Photo> {
    override fun compare(o: Photo, o1: Photo): Int {
        return compareValues(o1.size, o.size)
    }
}
