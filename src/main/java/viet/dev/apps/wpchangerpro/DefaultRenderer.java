package viet.dev.apps.wpchangerpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.text.TextUtils;

import java.io.File;

/**
 * Loads the wallpaper's current photo (preference "live_wp_current_photo") with the display
 * settings (dim amount, fit or fill, blurred background in fit mode, fixed or scrolling size) and
 * hands it to the ParallaxHelper. A saved crop of the photo is applied: its cropped file when one
 * exists, else its area for the current size mode.
 */
public class DefaultRenderer extends BaseLoadController {
    /** Decoding stops at this long side, however large the photo or small the crop area. */
    private static final int MAX_DECODE_SIZE = 4096;

    /** The photo and settings of the last resource handed over. */
    private String loadedState;

    public DefaultRenderer(Context context, PhotoChanger scheduler, ParallaxHelper presenter, LoadCallbacks callbacks,
                           boolean silent, boolean cacheable, boolean retainable) {
        super(context, scheduler, presenter, callbacks, silent, cacheable, retainable);
    }

    /**
     * Runs on the PhotoChanger thread. keepPhoto: the photo did not change (settings, size or
     * visibility did), so nothing is announced; otherwise the outcome is posted through
     * PreferenceHelper.setChangeState, for the screens waiting for a change. Without force nothing
     * is loaded when the photo and settings are those already loaded. showWhenHidden goes to
     * requestResource.
     */
    @Override
    public void onUpdate(boolean keepPhoto, boolean force, boolean showWhenHidden) {
        boolean loaded = false;
        try {
            PreferencesProvider prefs = PreferencesProvider.getInstance(context);
            String path = Photo.extractPath(prefs.getString("live_wp_current_photo"));
            int dimAmount = prefs.getIntOrDefault("live_wp_dim_amount", 0);
            boolean fit = prefs.getBoolean("live_wp_is_type_fit");
            // Stored as 1 for blur, 0 for none.
            boolean blurBackground = fit && prefs.getIntOrDefault("live_wp_bg_type_fit", 0) == 1;
            boolean sizeFixed = PreferenceHelper.getInstance().isSizeFixed();
            String state = path + "|" + dimAmount + "|" + fit + "|" + blurBackground + "|" + sizeFixed;
            if (!force && state.equals(loadedState)) {
                loaded = true;
            } else {
                Bitmap bitmap = decode(path, sizeFixed);
                if (bitmap != null) {
                    // Drawn stretched with linear filtering, a 16 times smaller copy looks blurred.
                    Bitmap background = blurBackground ? Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 16), Math.max(1, bitmap.getHeight() / 16), true) : null;
                    loaded = requestResource(new LoadedResource(bitmap, background, dimAmount, fit, sizeFixed), showWhenHidden);
                    if (loaded) loadedState = state;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (!keepPhoto) PreferenceHelper.setChangeState(loaded, true);
    }

    /**
     * Decodes just enough pixels for the wallpaper size (a scrolling wallpaper is a square of the
     * long side), upright, cropped. Null when the file is missing or can't be decoded.
     */
    private Bitmap decode(String path, boolean sizeFixed) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) return null;
        String source = path;
        AspectRatio area = null;
        CropData crop = findCrop(path);
        if (crop != null) {
            if (crop.isExists()) {
                source = crop.path;
            } else {
                area = sizeFixed ? crop.fixed : crop.scrollable;
                if (area != null && !area.isValid()) area = null;
            }
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        Point size = PreferenceHelper.getInstance().getScreenSize(context);
        int target = Math.max(1, Math.max(size.x, size.y));
        int longSide = Math.max(bounds.outWidth, bounds.outHeight);
        int needed = area != null ? Math.max(area.width, area.height) : longSide;
        // Halves while what is shown keeps at least the target's pixels. Example: a 6000 px photo
        // for a 2340 px screen decodes at 3000 px.
        int sample = 1;
        while (needed / (sample * 2) >= target || longSide / sample > MAX_DECODE_SIZE) sample *= 2;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(source, options);
        if (bitmap == null) return null;
        bitmap = FolderUtils.rotateBitmap(bitmap, FolderUtils.getRotation(source));
        if (area != null) bitmap = cropBitmap(bitmap, area, (float) Math.max(bitmap.getWidth(), bitmap.getHeight()) / longSide);
        return bitmap;
    }

    /**
     * The crop saved for the file at path, or null.
     */
    private CropData findCrop(String path) {
        try {
            File file = new File(path);
            DatabaseManager.getInstance(context);
            int id = DatabaseManager.CropDataDao.findIdByFile(file.getName(), file.getParent());
            if (id <= 0) return null;
            String json = DatabaseManager.CropDataDao.getCropDataById(id);
            return TextUtils.isEmpty(json) ? null : new CropData(json);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The area is in pixels of the full-size upright photo; scale converts to the decoded bitmap.
     * Parts outside the bitmap are cut off.
     */
    private static Bitmap cropBitmap(Bitmap bitmap, AspectRatio area, float scale) {
        int left = Math.max(0, Math.min(bitmap.getWidth() - 1, Math.round(area.left * scale)));
        int top = Math.max(0, Math.min(bitmap.getHeight() - 1, Math.round(area.top * scale)));
        int width = Math.min(bitmap.getWidth() - left, Math.round(area.width * scale));
        int height = Math.min(bitmap.getHeight() - top, Math.round(area.height * scale));
        if (width <= 0 || height <= 0) return bitmap;
        Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, width, height);
        if (cropped != bitmap) bitmap.recycle();
        return cropped;
    }
}
