package viet.dev.apps.wpchangerpro;

/**
 * Item lists of the app's SelectPopups.
 */
public class PopupStyles {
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
        PopupItem item = new PopupItem();
        item.id = id;
        item.titleRes = titleRes;
        item.minValue = minValue;
        item.maxValue = maxValue;
        item.defaultValue = defaultValue;
        item.schedulerOffset = schedulerOffset;
        return item;
    }
}
