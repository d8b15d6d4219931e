package viet.dev.apps.wpchangerpro;

import android.content.Context;

import java.util.ArrayList;

/**
 * The active schedules (DatabaseManager.ScheduleDao.loadActiveSchedules), split into those that
 * run every day and the others. lastModified is the "live_wp_schedule_last_modified" stamp they
 * were read at.
 */
public class ScheduleLists {
    public final ArrayList<AlbumInfo> daily = new ArrayList<>();
    public final ArrayList<AlbumInfo> weekly = new ArrayList<>();
    public long lastModified;

    public boolean isEnabled() {
        return !daily.isEmpty() || !weekly.isEmpty();
    }

    /**
     * startTime is now; entry is the schedule that runs next (null when none will), interval the
     * time it runs at.
     */
    public ScheduleState getState(Context context, PreferencesProvider pref) {
        ScheduleState st = new ScheduleState();
        st.startTime = System.currentTimeMillis();
        for (AlbumInfo info : getAll()) {
            long time = info.getNextTime(st.startTime);
            if (time > 0 && (st.entry == null || time < st.interval)) {
                st.entry = info;
                st.interval = time;
            }
        }
        return st;
    }

    /**
     * The schedule that runs at exactly timeMs (the alarm time getState gave), or null.
     */
    public AlbumInfo getAlbumAt(Context context, PreferencesProvider pref, long timeMs) {
        for (AlbumInfo info : getAll()) {
            if (info.getNextTime(timeMs - 1) == timeMs) {
                return info;
            }
        }
        return null;
    }

    private ArrayList<AlbumInfo> getAll() {
        ArrayList<AlbumInfo> all = new ArrayList<>(daily);
        all.addAll(weekly);
        return all;
    }
}
