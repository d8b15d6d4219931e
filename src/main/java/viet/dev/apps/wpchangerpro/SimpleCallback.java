/*
 * Defines a single-method callback that reports completion without arguments or result.
 */
package viet.dev.apps.wpchangerpro;

public interface SimpleCallback {
    void onComplete();
}
