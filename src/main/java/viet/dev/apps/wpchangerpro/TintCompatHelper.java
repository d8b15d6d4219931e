/*
 * Subclasses TintHelper without adding or overriding any members.
 */
package viet.dev.apps.wpchangerpro;

public class TintCompatHelper extends TintHelper {
}
