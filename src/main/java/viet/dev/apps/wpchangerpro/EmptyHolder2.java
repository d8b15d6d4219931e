/*
 * Declares a final class with no fields, constructors or methods.
 */
package viet.dev.apps.wpchangerpro;

public final class EmptyHolder2 {
}
