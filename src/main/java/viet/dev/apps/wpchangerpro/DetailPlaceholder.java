/*
 * Declares an empty class with no fields, methods or declared superclass.
 */
package viet.dev.apps.wpchangerpro;

public class DetailPlaceholder {
}
