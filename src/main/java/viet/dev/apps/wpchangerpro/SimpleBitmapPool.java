package viet.dev.apps.wpchangerpro;

import android.graphics.Bitmap;

/**
 * Does no pooling: get always allocates a new bitmap.
 */
public class SimpleBitmapPool implements BitmapPool {
    @Override
    public void trimMemory(int level) {

    }

    @Override
    public void clearMemory() {

    }

    @Override
    public Bitmap get(int width, int height, Bitmap.Config configOrNull) {
        return Bitmap.createBitmap(width, height, configOrNull);
    }

    @Override
    public void put(Bitmap bitmap) {
        // The bitmap is recycled here and must not be used after put.
        bitmap.recycle();
    }

    @Override
    public Bitmap getDirty(int width, int height, Bitmap.Config configOrNull) {
        return get(width, height, configOrNull);
    }
}
