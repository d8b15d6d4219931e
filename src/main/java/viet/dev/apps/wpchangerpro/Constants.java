/*
 * Empty final class; it declares no fields, methods or constants.
 */
package viet.dev.apps.wpchangerpro;

public final class Constants {
}
