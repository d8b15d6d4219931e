package viet.dev.apps.wpchangerpro

import java.util.Comparator

class NameDescComparator<T>: Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        // Arguments are swapped against NameAscComparator, giving descending name order.
        return ComparisonUtil.compare((p1 as Photo).name, (p0 as Photo).name)
    }
}
