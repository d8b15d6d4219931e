/*
 * Supplies one long time reading, so any clock can be plugged in.
 */
package viet.dev.apps.wpchangerpro;

public interface TimeSource {
    long getTimeMillis();
}
