/*
 * Declares a menu type that adds nothing to the Android Menu interface.
 */
package viet.dev.apps.wpchangerpro;

import android.view.Menu;

public interface AppMenu extends Menu {
}
