package viet.dev.apps.wpchangerpro;

/**
 * The fixed item lists shown in SelectPopups.
 */
public final class PopupStyles {
    /**
     * Page transformers; the ids are CustomViewPager's preset ids.
     */
    public static final PopupItem[] TRANSFORMERS = new PopupItem[]{
            new PopupItem(0, R.string.transformer_default),
            new PopupItem(1, R.string.transformer_depth),
            new PopupItem(2, R.string.transformer_zoom_in),
            new PopupItem(3, R.string.transformer_cube_in),
            new PopupItem(4, R.string.transformer_cube_out),
            new PopupItem(5, R.string.transformer_flip_horizontal),
            new PopupItem(6, R.string.transformer_zoom_out),
            new PopupItem(7, R.string.transformer_rotate_down),
            new PopupItem(8, R.string.transformer_stack),
            new PopupItem(9, R.string.transformer_accordion)
    };

    /**
     * Units of the regular change interval. The ids are the "live_wp_type_time" values
     * WallpaperScheduler.getIntervalMillis decodes: -1 seconds, 0 minutes, 1 hours, 2 days.
     */
    public static final PopupItem[] timeTypes = new PopupItem[]{
            timeType(-1, R.string.lbl_time_type_seconds, 5, 59, 30, 5),
            timeType(0, R.string.lbl_time_type_minutes, 1, 59, 29, 0),
            timeType(1, R.string.lbl_time_type_hours, 1, 23, 1, 0),
            timeType(2, R.string.lbl_time_type_days, 1, 30, 1, 0),
    };

    /**
     * Minutes, with 29 as the scheduler's own default when nothing is stored.
     */
    public static final PopupItem defaultTimeType = timeTypes[1];

    private static PopupItem timeType(int id, int titleRes, int minValue, int maxValue, int defaultValue, int schedulerOffset) {
        PopupItem item = new PopupItem(id, titleRes);
        item.minValue = minValue;
        item.maxValue = maxValue;
        item.defaultValue = defaultValue;
        item.schedulerOffset = schedulerOffset;
        return item;
    }
}
