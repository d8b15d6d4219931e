/*
 * A final class with no members, so it holds no state or behavior.
 */
package viet.dev.apps.wpchangerpro;

public final class EmptyPlaceholder {
}
