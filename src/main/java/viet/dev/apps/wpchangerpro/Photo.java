package viet.dev.apps.wpchangerpro;

import android.text.TextUtils;

import java.io.File;

/**
 * One photo of an album: a file in a folder, its place in the album and its crop, if any.
 */
public class Photo {
    public int id;
    public int albumId;
    public String fileName;
    public String folder;
    /** The place in the album (custom albums) or in the folder listing (one-folder albums). */
    public int index;
    public CropData cropData;
    public long size;
    public long modified;
    /** Size and resolution text shown by the detail screens, filled once. */
    public String sizeInfo;
    public boolean sizeLoaded;

    public boolean hasCropData() {
        return cropData != null;
    }

    public String getPath() {
        return folder + "/" + fileName;
    }

    public File getFile() {
        return new File(getPath());
    }

    /**
     * The file path stored as the wallpaper's current photo; "" when none is stored.
     */
    public static String extractPath(String stored) {
        return TextUtils.isEmpty(stored) ? "" : stored;
    }
}
