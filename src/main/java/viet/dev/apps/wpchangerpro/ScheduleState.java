package viet.dev.apps.wpchangerpro;

/**
 * The next wallpaper change worked out by WallpaperScheduler. From ScheduleLists.getState,
 * interval is the absolute time of the next schedule (entry) and startTime the time it was
 * worked out from; WallpaperScheduler.resolveState turns interval into a length.
 */
public class ScheduleState {
    public long startTime;
    public long interval;
    public AlbumInfo entry;
}
