package viet.dev.apps.wpchangerpro;

/**
 * One row of a SelectPopup. The row shows titleRes, or title when titleRes is 0; id is the value
 * the row stands for.
 */
public class PopupItem {
    public int id;
    public int titleRes;
    public String title;

    public PopupItem(int id, int titleRes) {
        this.id = id;
        this.titleRes = titleRes;
    }

    /**
     * For the schedule's time units (PopupStyles.timeTypes): the range the interval screen offers,
     * in this unit, its starting value, and how much WallpaperScheduler adds to a stored value of
     * this unit (5 for seconds). The seek bar holds value - minValue; the preference holds
     * value - schedulerOffset, so the scheduler waits exactly the value shown.
     */
    public int minValue;
    public int maxValue;
    public int defaultValue;
    public int schedulerOffset;

    public boolean matches(int value) {
        return id == value;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxProgress() {
        return maxValue - minValue;
    }

    public int getDefaultProgress() {
        return defaultValue - minValue;
    }

    /**
     * The stored interval that stands for defaultValue.
     */
    public int getDefaultInterval() {
        return defaultValue - schedulerOffset;
    }

    /**
     * Seek bar progress of a stored interval, kept within the bar.
     */
    public int toProgress(int interval) {
        return Math.max(0, Math.min(getMaxProgress(), interval + schedulerOffset - minValue));
    }

    /**
     * Stored interval of a seek bar progress.
     */
    public int toInterval(int progress) {
        return progress + minValue - schedulerOffset;
    }
}
