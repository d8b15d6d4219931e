package viet.dev.apps.wpchangerpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives the change alarm armed by ChangeAlarm: the live wallpaper changes the photo
 * (NextPhotoEvent), and the next alarm is armed.
 */
public class ChangeAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The wallpaper reads "live_wp_next_time" while handling the event (delivered at once
            // on the main thread), so the next alarm is armed only after it.
            EventBus.getDefault().post(new NextPhotoEvent());
            // "live_wp_next_time" is left as it is: a change that could not run now (wallpaper
            // hidden) is overdue when the wallpaper shows again, and runs then. The wallpaper
            // stores the next time itself after each change.
            WallpaperScheduler scheduler = WallpaperScheduler.getInstance();
            PreferencesProvider pref = PreferencesProvider.getInstance(context);
            ScheduleState st = scheduler.getPendingState(context, pref);
            if (st != null) {
                scheduler.scheduleAlarm(context, st);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
