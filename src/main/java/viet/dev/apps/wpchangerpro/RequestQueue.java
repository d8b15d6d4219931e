package viet.dev.apps.wpchangerpro;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import viet.dev.apps.wpchangerpro.activities.MainActivity;

/**
 * The schedule list the schedule screen shows, and the schedule removals of deleted albums
 * (album id to the "live_wp_schedule_last_modified" stamp of the removal) not yet completed.
 */
public class RequestQueue {
    public final ArrayList<AlbumInfo> schedules = new ArrayList<>();
    public final HashMap<Integer, Long> requests = new HashMap<>();
    /** The stamp schedules were read at; -1 until they are read. */
    public long lastModified = -1L;

    /**
     * True when schedules are not read yet or the stored schedules changed since.
     */
    public boolean needsReload(Context context) {
        return lastModified != PreferencesProvider.getInstance(context).getLongOrDefault("live_wp_schedule_last_modified", 0L);
    }

    /**
     * Reads the schedules again; runs in the background.
     */
    public void reload(MainActivity activity) {
        try {
            DatabaseManager.getInstance(activity);
            if (DatabaseManager.ScheduleDao.loadAll(activity, schedules)) {
                lastModified = PreferencesProvider.getInstance(activity).getLongOrDefault("live_wp_schedule_last_modified", 0L);
                requests.clear();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The schedules of albumId were deleted (stamp: when).
     */
    public void add(int albumId, long stamp) {
        requests.put(albumId, stamp);
    }

    /**
     * Drops the request of albumId and the schedules it removed from the list.
     */
    public void complete(int albumId, long stamp) {
        if (requests.remove(albumId) == null) {
            return;
        }
        for (int i = schedules.size() - 1; i >= 0; i--) {
            if (schedules.get(i).albumId == albumId) {
                schedules.remove(i);
            }
        }
    }

    /**
     * A schedule of the list was changed in the database (changes: the new stamp).
     */
    public void onScheduleUpdated(AlbumInfo entry, int position, long changes) {
        if (position >= 0 && position < schedules.size() && schedules.get(position).id == entry.id) {
            schedules.set(position, entry);
        }
    }
}
