package viet.dev.apps.wpchangerpro

import java.util.Comparator

class PhotoNameDescComparator<T>: Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        // Arguments are swapped against PhotoNameAscComparator, giving descending name order.
        return ComparisonUtil.compare((p1 as Photo).fileName, (p0 as Photo).fileName)
    }
}
