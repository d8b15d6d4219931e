/*
 * Declares an empty final class with no fields or methods.
 */
package viet.dev.apps.wpchangerpro;

public final class EmptyPlaceholder2 {}
