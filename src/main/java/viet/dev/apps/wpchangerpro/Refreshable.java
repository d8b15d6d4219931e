/*
 * Declares a single no-argument refresh method for implementers to provide.
 */
package viet.dev.apps.wpchangerpro;

public interface Refreshable {
    void refresh();
}
