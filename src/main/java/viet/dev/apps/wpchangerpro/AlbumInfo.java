package viet.dev.apps.wpchangerpro;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.Serializable;
import java.util.Calendar;

/**
 * One schedule (a tblSchedule row): at hour:minute, change to the next wallpaper, or switch to the
 * album albumId when it has one. type 0 repeats on the days listed in weekday (Calendar
 * DAY_OF_WEEK numbers, comma separated; empty means every day). type 1 runs on the date
 * day/month/year, every year when repeatEveryYear is set.
 */
public class AlbumInfo implements Serializable {
    public int id;
    public String name;
    public int type;
    /** The album switched to; 0 or below: none, the next wallpaper is shown instead. */
    public int albumId;
    /** The target album's title, or its folder path for a one-folder album. */
    public String albumNameOrUrl;
    public String data;
    public boolean active;
    public boolean repeatEveryYear;
    public boolean autoDel;
    public int minute;
    public int hour;
    public int day;
    /** 0 to 11, as Calendar.MONTH. */
    public int month;
    public int year;
    public String weekday;
    /** The days or the date it runs on, as shown in the list; set by prepare. */
    public String description;

    public AlbumInfo() {
    }

    /**
     * A new, active schedule for the editor.
     */
    public AlbumInfo(Context context) {
        active = true;
        applyDefaults();
        prepare(context);
    }

    /**
     * Every day at the current time, changing to the next wallpaper. active is left as it is.
     */
    public void applyDefaults() {
        Calendar now = Calendar.getInstance();
        name = "";
        type = 0;
        albumId = -1;
        albumNameOrUrl = "";
        data = "";
        repeatEveryYear = false;
        autoDel = false;
        minute = now.get(Calendar.MINUTE);
        hour = now.get(Calendar.HOUR_OF_DAY);
        day = now.get(Calendar.DAY_OF_MONTH);
        month = now.get(Calendar.MONTH);
        year = now.get(Calendar.YEAR);
        weekday = "";
    }

    public void prepare(Context context) {
        try {
            if (type == 1) {
                Calendar date = Calendar.getInstance();
                date.clear();
                date.set(year, month, day);
                int flags = DateUtils.FORMAT_SHOW_DATE | (repeatEveryYear ? DateUtils.FORMAT_NO_YEAR : DateUtils.FORMAT_SHOW_YEAR);
                description = DateUtils.formatDateTime(context, date.getTimeInMillis(), flags);
            } else {
                StringBuilder days = new StringBuilder();
                for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; d++) {
                    if (isDaily() || runsOn(d)) {
                        if (days.length() > 0) days.append(", ");
                        days.append(DateUtils.getDayOfWeekString(d, DateUtils.LENGTH_SHORT));
                    }
                }
                description = days.toString();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public boolean isDaily() {
        return type == 0 && TextUtils.isEmpty(weekday);
    }

    public boolean hasTarget() {
        return albumId > 0;
    }

    /**
     * Switching albums by schedule is a premium feature (see WallpaperScheduler.selectWallpaper).
     */
    public boolean isLocked() {
        return hasTarget();
    }

    /**
     * False for a one-time date that has passed.
     */
    public boolean canActivate() {
        return getNextTime(System.currentTimeMillis()) > 0;
    }

    public AlbumInfo copy() {
        AlbumInfo info = new AlbumInfo();
        info.id = id;
        info.name = name;
        info.type = type;
        info.albumId = albumId;
        info.albumNameOrUrl = albumNameOrUrl;
        info.data = data;
        info.active = active;
        info.repeatEveryYear = repeatEveryYear;
        info.autoDel = autoDel;
        info.minute = minute;
        info.hour = hour;
        info.day = day;
        info.month = month;
        info.year = year;
        info.weekday = weekday;
        info.description = description;
        return info;
    }

    /**
     * The first time after fromMs this schedule runs, or -1 when it never runs again.
     */
    public long getNextTime(long fromMs) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(fromMs);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (type == 1) {
            c.set(repeatEveryYear ? c.get(Calendar.YEAR) : year, month, day);
            if (repeatEveryYear && c.getTimeInMillis() <= fromMs) {
                c.add(Calendar.YEAR, 1);
            }
            return c.getTimeInMillis() > fromMs ? c.getTimeInMillis() : -1;
        }
        // Today or one of the next 7 days: the 8th covers today's day a week later.
        for (int i = 0; i < 8; i++) {
            if (c.getTimeInMillis() > fromMs && (isDaily() || runsOn(c.get(Calendar.DAY_OF_WEEK)))) {
                return c.getTimeInMillis();
            }
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return -1;
    }

    private boolean runsOn(int dayOfWeek) {
        return weekday != null && ("," + weekday.replace(" ", "") + ",").contains("," + dayOfWeek + ",");
    }
}
