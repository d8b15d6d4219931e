/*
 * Orders photos by ascending index; each element must be a Photo.
 */
package viet.dev.apps.wpchangerpro

import java.util.Comparator

class PhotoIndexAscComparator<T>: Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return ComparisonUtil.compare((p0 as Photo).index, (p1 as Photo).index)
    }
}
