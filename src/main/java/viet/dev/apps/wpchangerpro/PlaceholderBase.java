/*
 * Declares an empty class that only inherits from TintCompatHelper.
 */
package viet.dev.apps.wpchangerpro;

public class PlaceholderBase extends TintCompatHelper {
}
