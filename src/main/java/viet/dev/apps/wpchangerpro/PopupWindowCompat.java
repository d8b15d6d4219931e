/*
 * Static helpers that pass their arguments straight to the matching PopupWindow methods: anchor
 * overlap, window layout type, and showing as a drop-down at an offset with gravity. No platform
 * version checks are done here.
 */
package viet.dev.apps.wpchangerpro;

import android.view.View;
import android.widget.PopupWindow;

public final class PopupWindowCompat {
    public static void setOverlapAnchor(PopupWindow popupWindow, boolean overlapAnchor) {
            popupWindow.setOverlapAnchor(overlapAnchor);
    }


    public static void setWindowLayoutType(PopupWindow popupWindow, int layoutType) {
            popupWindow.setWindowLayoutType(layoutType);
    }


    public static void showDropDownAt(PopupWindow popupWindow, View anchor, int xOff, int yOff, int gravity) {
        popupWindow.showAsDropDown(anchor, xOff, yOff, gravity);
    }
}
