package viet.dev.apps.wpchangerpro;

import java.util.HashMap;

/**
 * Every saved crop, by folder and file name, and by row id.
 */
public class CropDataCache {
    public final HashMap<String, HashMap<String, CropData>> cropDataMap = new HashMap<>();
    public final HashMap<Integer, CropData> cropDataById = new HashMap<>();
}
