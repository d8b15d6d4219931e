/*
 * Gives access to a view's padding, background, shown and enabled state, and to the View itself.
 */
package viet.dev.apps.wpchangerpro;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface ViewHost {
    void setPadding(int left, int top, int right, int bottom);

    View getView();

    void setBackgroundDrawable(Drawable background);

    boolean isShown();

    boolean isEnabled();

    Drawable getBackgroundDrawable();
}
