package viet.dev.apps.wpchangerpro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Arms the wallpaper change alarm, which ChangeAlarmReceiver receives.
 */
public class ChangeAlarm {

    /**
     * One alarm at triggerAtMs, replacing the one armed before. It does not wake the device: a
     * change that falls due while the screen is off runs when the wallpaper shows again.
     * intervalMs is the interval triggerAtMs was worked out with; ChangeAlarmReceiver arms the
     * following alarm.
     */
    public static void setAlarm(Context context, long intervalMs, long triggerAtMs) {
        try {
            Context appContext = context.getApplicationContext();
            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, triggerAtMs, getOperation(appContext));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the armed alarm, when no change is due any more (interval and schedules all off).
     */
    public static void cancelAlarm(Context context) {
        try {
            Context appContext = context.getApplicationContext();
            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(getOperation(appContext));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static PendingIntent getOperation(Context appContext) {
        Intent intent = new Intent(appContext, ChangeAlarmReceiver.class);
        return PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
