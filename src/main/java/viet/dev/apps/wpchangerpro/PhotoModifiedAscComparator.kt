/*
 * Orders photos by ascending modification time; any non-Photo element fails the cast.
 */
package viet.dev.apps.wpchangerpro

import java.util.Comparator

class PhotoModifiedAscComparator<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        val l1 = (p0 as Photo).modified
        val l2 = (p1 as Photo).modified
        return ComparisonUtil.compare(l1, l2)
    }
}
