/*
 * Subclass of EmptyBase that declares no members of its own.
 */
package viet.dev.apps.wpchangerpro;

public class DerivedTask extends EmptyBase {
}
