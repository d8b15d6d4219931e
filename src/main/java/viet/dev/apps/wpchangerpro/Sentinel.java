/*
 * Final class with no declared members; it cannot be subclassed.
 */
package viet.dev.apps.wpchangerpro;

public final class Sentinel {
}
