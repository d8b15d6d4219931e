package viet.dev.apps.wpchangerpro;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.File;

/**
 * The saved crop of one file: the crop area for the fixed and the scrollable wallpaper size, and
 * the path of the cropped image file. Stored as JSON in tblCropData. The areas are in pixels of the
 * full-size upright photo. No cropped file is written: path stays empty, so the wallpaper gets the
 * original, which DefaultRenderer crops by the area of its current fixed or scrollable size.
 */
public class CropData {
    public int id = -1;
    public String folderPath;
    public String fileName;
    /** The cropped image file; empty until one is written. */
    public String path;
    public AspectRatio fixed;
    public AspectRatio scrollable;

    public CropData(int id, String folderPath, String fileName, AspectRatio fixed, AspectRatio scrollable) {
        this.id = id;
        this.folderPath = folderPath;
        this.fileName = fileName;
        this.fixed = fixed;
        this.scrollable = scrollable;
    }

    /**
     * Reads the stored JSON. Null or unreadable JSON gives an empty, invalid crop.
     */
    public CropData(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(json);
            id = object.optInt("id", -1);
            folderPath = object.optString("folderPath", null);
            fileName = object.optString("fileName", null);
            path = object.optString("path", null);
            fixed = AspectRatio.fromJson(object.optJSONObject("fixed"));
            scrollable = AspectRatio.fromJson(object.optJSONObject("scrollable"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public String getJson() {
        try {
            JSONObject object = new JSONObject();
            object.put("id", id);
            object.put("folderPath", folderPath);
            object.put("fileName", fileName);
            object.put("path", path);
            if (fixed != null) object.put("fixed", fixed.toJson());
            if (scrollable != null) object.put("scrollable", scrollable.toJson());
            return object.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }
    }

    public CropData copy() {
        CropData data = new CropData(id, folderPath, fileName, fixed == null ? null : fixed.copy(), scrollable == null ? null : scrollable.copy());
        data.path = path;
        return data;
    }

    /** The original file's path. */
    public String getPath() {
        return folderPath + "/" + fileName;
    }

    public boolean isFixedValid() {
        return fixed != null && fixed.isValid();
    }

    public boolean isScrollableValid() {
        return scrollable != null && scrollable.isValid();
    }

    /** Names a file and holds at least one crop area. */
    public boolean isValid() {
        return !TextUtils.isEmpty(folderPath) && !TextUtils.isEmpty(fileName) && hasArea();
    }

    public boolean hasArea() {
        return isFixedValid() || isScrollableValid();
    }

    /** Whether the cropped image file exists. */
    public boolean isExists() {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }
}
