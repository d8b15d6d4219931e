/*
 * Non-final class with no fields and a no-argument constructor that does nothing.
 */
package viet.dev.apps.wpchangerpro;

public class EmptyBase {
    public EmptyBase() {
    }
}
