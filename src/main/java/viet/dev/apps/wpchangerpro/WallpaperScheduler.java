package viet.dev.apps.wpchangerpro;

import android.content.Context;

/**
 * Process-wide singleton that works out wallpaper-change intervals, picks scheduled albums and
 * arms the next change alarm.
 */
public class WallpaperScheduler {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    public static volatile WallpaperScheduler instance;


    public static WallpaperScheduler getInstance() {
        if (instance == null) {
            synchronized (WallpaperScheduler.class) {
                if (instance == null) instance = new WallpaperScheduler();
            }
        }

        return instance;
    }

    public ScheduleLists schedule = null;

    /**
     * Returns the interval in milliseconds based on the current wallpaper change settings.
     *
     * @param pref the preferences provider
     * @return the interval in milliseconds, or -1 if the interval is disabled
     */
    public final long getIntervalMillis(PreferencesProvider pref) {
        // -1 means the regular interval is turned off; getPendingState and resolveState treat any
        // value of 0 or less as no alarm.
        long value = -1;
        if (pref.getBooleanOrDefault("live_wp_enable_interval_time", true)) {
            int timeType = pref.getIntOrDefault("live_wp_type_time", 0);
            int timeValue = pref.getIntOrDefault("live_wp_interval_time", 29);
            // Second-based intervals get 5 extra seconds, so a stored 29 becomes 34 s, or 34000
            // ms.
            if (timeType == -1) timeValue += 5;
            // Zero or negative stored values are raised to 1 unit, so an enabled interval is
            // always positive.
            if (timeValue <= 0) timeValue = 1;
            // Base value in milliseconds. The default of 29 minutes gives 29 * 1000 * 60 =
            // 1,740,000 ms.
            value = timeValue * 1000;
            // time type: -1 seconds, 0 minutes, 1 hours, anything else days
            switch (timeType) {
                case -1:
                    break;
                case 0:
                    value *= 60L;
                    break;
                case 1:
                    value *= 60L * 60L;
                    break;
                default:
                    value *= 60L * 60L * 24L;
                    break;
            }
        }
        return value;
    }

    /**
     * Resolves the scheduling state to determine whether a wallpaper change is needed.
     *
     * @param pref the preferences provider
     * @return the scheduling state {@link ScheduleState} containing timing information
     */
    public final ScheduleState resolveState(Context context, PreferencesProvider pref) {
        long interval = getIntervalMillis(pref);
        long lastTime = 0L;
        ScheduleLists schedule = getSchedule(context);
        ScheduleState st = (schedule != null && schedule.isEnabled()) ? schedule.getState(context, pref) : null;
        if (st != null) {
            lastTime = st.startTime;
            if (st.entry != null) {
                // The schedule's interval minus its start time. It replaces the regular interval
                // when that is disabled or longer.
                long l = st.interval - lastTime;
                if (interval < 0 || l < interval) {
                    st.interval = l;
                    return st;
                }
            }
        }

        st = new ScheduleState();
        st.interval = interval;
        // A disabled interval leaves startTime at its default, and no alarm is built from this
        // state.
        if (0 < interval) {
            // 0 means no active schedule supplied a start, so counting starts from now.
            if (lastTime == 0) lastTime = System.currentTimeMillis();
            st.startTime = lastTime;
        }

        return st;
    }


    /**
     * Returns the scheduled album for the given time if it differs from the current one.
     *
     * @param context the application context
     * @param currentTime the current timestamp in milliseconds
     * @return the selected {@link AlbumInfo}, or {@code null} if none available
     */
    public AlbumInfo selectWallpaper(Context context, long currentTime) {
        if (currentTime <= 0) return null;

        try {
            // Scheduled albums apply only to premium users. Any failure is logged and treated as
            // no change.
            if (!PurchaseManager.getInstance().isPremium(context)) return null;

            ScheduleLists schedule = getSchedule(context);

            if (schedule != null && schedule.isEnabled()) {
                PreferencesProvider pref = PreferencesProvider.getInstance(context);
                AlbumInfo album = schedule.getAlbumAt(context, pref, currentTime);

                if (album != null && album.hasTarget()) {
                    long lastId = pref.getLong("live_wp_current_id_album");
                    // The album is returned only when it differs from the stored one. Storing its
                    // id makes repeat calls in the same slot return null.
                    if (lastId != album.albumId) {
                        pref.putLong("live_wp_current_id_album", album.albumId);
                        return album;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the cached schedule, reloading it when its last-modified stamp has changed.
     *
     * @param context context of the application
     * @return the schedule
     */
    public final ScheduleLists getSchedule(Context context) {
        PreferencesProvider pref = PreferencesProvider.getInstance(context);
        long lastModified = pref.getLongOrDefault("live_wp_schedule_last_modified", 0);

        // The schedule is cached on the singleton and reloaded from the database only when the
        // stored last-modified stamp changes.
        if (schedule == null || schedule.lastModified != lastModified) {
            DatabaseManager.getInstance(context);
            schedule = DatabaseManager.scheduleDao.loadActiveSchedules(context);
            // The stamp is recorded after loading, so later calls with the same stamp reuse this
            // object.
            schedule.lastModified = lastModified;
        }

        return schedule;
    }


    /**
     * Builds the pending alarm state from current scheduling conditions.
     *
     * @param pref the preferences provider
     * @return a valid {@link ScheduleState} if an alarm should be scheduled,
     *         or {@code null} if no alarm is needed.
     */
    public final ScheduleState getPendingState(Context context, PreferencesProvider pref) {
        long id = pref.getLong("live_wp_current_id_album");
        // -1 means no current album, so no alarm is needed.
        if (id == -1) return null;

        ScheduleState st = resolveState(context, pref);
        if (st.interval <= 0) return null;

        return st;
    }

    /**
     * Recalculates and saves the next wallpaper change time in preferences.
     *
     * @param context the application context
     */
    public void updateNextTime(Context context) {
        try {
            PreferencesProvider pref = PreferencesProvider.getInstance(context);
            long time = 0L;
            ScheduleState st = getPendingState(context, pref);

            if (st != null) {
                time = scheduleAlarm(context, st);
            } else {
                ChangeAlarm.cancelAlarm(context);
            }

            // Writes 0 when no alarm was set, which clears any earlier next time.
            pref.putLong("live_wp_next_time", time);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Schedules a wallpaper-change alarm.
     *
     * @param context the application context
     * @param st      the scheduling state containing interval and trigger time
     * @return the computed next trigger timestamp
     */
    public final long scheduleAlarm(Context context, ScheduleState st) {
        // For example, a start of 1,000,000 ms plus a 1,740,000 ms interval gives a trigger at
        // 2,740,000 ms.
        long nextTime = st.startTime + st.interval;
        ChangeAlarm.setAlarm(context, st.interval, nextTime);
        return nextTime;
    }
}
