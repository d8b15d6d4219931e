package viet.dev.apps.wpchangerpro;

import android.graphics.Bitmap;

public class w8 implements id0<Bitmap>, yu {
    public final Bitmap bitmap;
    public final t8 bitmapPool;

    /**
     * A null bitmap yields null instead of reaching the constructor's non-null check.
     */
    public static w8 create(Bitmap bitmap, t8 bitmapPool) {
        return bitmap == null?null:new w8(bitmap, bitmapPool);
    }

    /**
     * A non-null bitmap and pool are both required.
     */
    public w8(Bitmap bitmap, t8 bitmapPool) {
        this.bitmap = (Bitmap) n80.e(bitmap, "Bitmap must not be null");
        this.bitmapPool = (t8) n80.e(bitmapPool, "BitmapPool must not be null");
    }

    @Override
    public Class<Bitmap> c() {
        return Bitmap.class;
    }

    @Override
    public Bitmap get() {
        return this.bitmap;
    }

    @Override
    public int b() {
        return gt0.h(this.bitmap);
    }

    @Override
    public void d() {
        this.bitmapPool.d(this.bitmap);
    }

    @Override
    public void a() {
        this.bitmap.prepareToDraw();
    }
}
