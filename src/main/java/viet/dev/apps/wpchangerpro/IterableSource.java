/*
 * Declares a generic source that hands out an iterator over elements of type T.
 */
package viet.dev.apps.wpchangerpro;

import java.util.Iterator;

public interface IterableSource<T> {
    Iterator<T> iterator();
}
