package viet.dev.apps.wpchangerpro;

import android.graphics.Bitmap;

/**
 * A decoded photo with the display settings it was made for, ready for ParallaxHelper.
 */
public class LoadedResource {
    public final Bitmap bitmap;
    /** A small copy of the photo drawn stretched, and so blurred, behind a fitted photo; null for none. */
    public final Bitmap background;
    /** 0 to 100: how much darker the photo is drawn. */
    public final int dimAmount;
    /** true: the whole photo is shown (fit), false: the photo covers the screen (fill). */
    public final boolean fit;
    /** true: the wallpaper is the size of the screen and does not follow the launcher's pages. */
    public final boolean sizeFixed;

    public LoadedResource(Bitmap bitmap, Bitmap background, int dimAmount, boolean fit, boolean sizeFixed) {
        this.bitmap = bitmap;
        this.background = background;
        this.dimAmount = dimAmount;
        this.fit = fit;
        this.sizeFixed = sizeFixed;
    }

    public void release() {
        try {
            if (bitmap != null) bitmap.recycle();
            if (background != null) background.recycle();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
