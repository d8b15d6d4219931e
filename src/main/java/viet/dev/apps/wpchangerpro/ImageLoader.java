package viet.dev.apps.wpchangerpro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Loads photo files into image views. The file is decoded off the main thread, sampled to about
 * the requested size and turned upright by its EXIF orientation. The placeholder shows while it
 * loads; when decoding fails the error drawable, if one is given, replaces it. The listener, if
 * any, gets false when loading starts and true when it ends.
 */
public class ImageLoader {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The file each view waits for, touched on the main thread only. A view rebound to another
     * file ignores the older result.
     */
    private static final WeakHashMap<ImageView, String> PENDING = new WeakHashMap<>();

    public static void load(ImageView view, File file, Drawable placeholder, int width, int height,
                            boolean centerCrop, Function1<Boolean, Unit> listener) {
        start(view, file, placeholder, 0, width, height, centerCrop, listener);
    }

    public static void load(ImageView view, File file, Drawable placeholder, int errorRes, int width, int height,
                            boolean centerCrop, Function1<Boolean, Unit> listener) {
        start(view, file, placeholder, errorRes, width, height, centerCrop, listener);
    }

    /**
     * A square thumbnail of size pixels.
     */
    public static void load(ImageView view, String path, Drawable placeholder, int size) {
        start(view, new File(path), placeholder, 0, size, size, true, null);
    }

    /**
     * size 0 means the screen's size.
     */
    public static void load(ImageView view, File file, int loadingRes, int errorRes, int size,
                            boolean centerCrop, Function1<Boolean, Unit> listener) {
        start(view, file, ContextCompat.getDrawable(view.getContext(), loadingRes), errorRes, size, size, centerCrop, listener);
    }

    /**
     * Decodes on the calling thread, at most maxWidth by maxHeight (0: no limit), sampled by
     * powers of two and turned upright. Returns null when the file cannot be decoded.
     */
    public static Bitmap loadBitmap(File file, int maxWidth, int maxHeight) {
        return decode(file, maxWidth, maxHeight, false);
    }

    private static void start(ImageView view, File file, Drawable placeholder, int errorRes, int width, int height,
                              boolean centerCrop, Function1<Boolean, Unit> listener) {
        view.setImageDrawable(placeholder);
        final String key = file.getAbsolutePath();
        PENDING.put(view, key);
        if (listener != null) {
            listener.invoke(false);
        }
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        // Decoding to at most twice the target keeps the bitmap at least as large as the target.
        final int maxWidth = 2 * (width > 0 ? width : metrics.widthPixels);
        final int maxHeight = 2 * (height > 0 ? height : metrics.heightPixels);
        EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = decode(file, maxWidth, maxHeight, centerCrop);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            final Bitmap result = bitmap;
            MAIN.post(() -> deliver(view, key, result, errorRes, listener));
        });
    }

    private static void deliver(ImageView view, String key, Bitmap bitmap, int errorRes,
                                Function1<Boolean, Unit> listener) {
        if (!key.equals(PENDING.get(view))) {
            return;
        }
        PENDING.remove(view);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else if (errorRes != 0) {
            view.setImageResource(errorRes);
        }
        if (listener != null) {
            listener.invoke(true);
        }
    }

    /**
     * Each side gets the sample size that brings it within its limit. cover takes the smaller of
     * the two, so the bitmap still covers the target for a center crop; otherwise the larger, so it
     * fits inside both limits.
     */
    private static Bitmap decode(File file, int maxWidth, int maxHeight, boolean cover) {
        String path = file.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int rotation = FolderUtils.getRotation(path);
        int width = options.outWidth;
        int height = options.outHeight;
        if (rotation == 90 || rotation == 270) {
            width = options.outHeight;
            height = options.outWidth;
        }
        int byWidth = FolderUtils.calculateInSampleSize(width, maxWidth);
        int byHeight = FolderUtils.calculateInSampleSize(height, maxHeight);
        options.inSampleSize = cover ? Math.min(byWidth, byHeight) : Math.max(byWidth, byHeight);
        options.inJustDecodeBounds = false;
        return FolderUtils.rotateBitmap(BitmapFactory.decodeFile(path, options), rotation);
    }
}
