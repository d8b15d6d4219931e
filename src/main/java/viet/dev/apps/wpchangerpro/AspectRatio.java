package viet.dev.apps.wpchangerpro;

import org.json.JSONObject;

/**
 * The crop rectangle of one crop mode, in pixels of the bitmap the crop screen loaded (in a saved
 * CropData, pixels of the full-size upright photo; CropImageFragment.scaleCrop converts). A new one
 * holds only a ratio (left and top 0, width:height the ratio) until fitTo places it in a bitmap;
 * CropView keeps the width:height ratio of whatever it is given.
 */
public class AspectRatio {
    public int left, top, width, height;

    public AspectRatio(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The largest rectangle of this ratio that fits a bmpW x bmpH bitmap, centred in it. For
     * example 1080:2340 on a 3000x4000 bitmap gives 1846x4000 at (577, 0).
     */
    public AspectRatio fitTo(int bmpW, int bmpH) {
        AspectRatio fitted;
        if ((long) width * bmpH > (long) height * bmpW) {
            // Wider than the bitmap, so the full width is used.
            fitted = new AspectRatio(bmpW, Math.round((float) bmpW * height / width));
        } else {
            fitted = new AspectRatio(Math.round((float) bmpH * width / height), bmpH);
        }
        fitted.left = (bmpW - fitted.width) / 2;
        fitted.top = (bmpH - fitted.height) / 2;
        return fitted;
    }

    public AspectRatio copy() {
        AspectRatio copy = new AspectRatio(width, height);
        copy.left = left;
        copy.top = top;
        return copy;
    }

    public boolean isValid() {
        return width > 0 && height > 0;
    }

    public JSONObject toJson() throws org.json.JSONException {
        JSONObject object = new JSONObject();
        object.put("left", left);
        object.put("top", top);
        object.put("width", width);
        object.put("height", height);
        return object;
    }

    /**
     * Null for a missing object.
     */
    public static AspectRatio fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        AspectRatio ratio = new AspectRatio(object.optInt("width"), object.optInt("height"));
        ratio.left = object.optInt("left");
        ratio.top = object.optInt("top");
        return ratio;
    }
}
