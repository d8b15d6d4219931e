/*
 * Final class with no members, so it has only the default constructor.
 */
package viet.dev.apps.wpchangerpro;

public final class EmptyMarkerA {
}
