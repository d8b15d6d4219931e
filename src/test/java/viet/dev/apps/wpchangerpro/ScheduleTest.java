/*
 * Runs the schedule page against a live wallpaper engine and the shadow AlarmManager. Each test
 * writes photo albums to storage and the database, points the wallpaper at one, starts the engine,
 * then opens the app from the splash screen. Settings made on the page are checked through stored
 * preferences and the next scheduled alarm, whose trigger must always equal live_wp_next_time.
 * Firing that alarm and settling the engine's worker, main and GL threads yields the current photo
 * from preferences. waitFor polls in real time, while idle and shown only step the main looper;
 * tearDown destroys the engine and clears owned purchases.
 */
package viet.dev.apps.wpchangerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import viet.dev.apps.wpchangerpro.activities.MainActivity;
import viet.dev.apps.wpchangerpro.activities.SplashActivity;
import viet.dev.apps.wpchangerpro.live.MyWallpaperService;

/**
 * The schedule page: the regular interval and the timed schedules arm the change alarm, and the
 * alarm, delivered as Android does, moves the running live wallpaper to its next photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ScheduleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferencesProvider prefs = PreferencesProvider.getInstance(app);
    /**
     * Sees every alarm the app sets through the application's AlarmManager, which armedAt and the
     * fire steps read.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    /**
     * Set by startWallpaper and destroyed in tearDown; it stays null in a test that never started
     * the wallpaper.
     */
    private MyWallpaperService.LiveEngine engine;

    @After
    public void tearDown() {
        // The null check covers a test that failed before startWallpaper ran.
        if (engine != null) engine.onDestroy();
        i8.setOwnedPurchasesForTest(null);
    }

    @Test
    public void intervalAndScheduleArmTheAlarmAndItMovesTheWallpaperOn() throws Exception {
        // Three photos, numbered 0 to 2. choose puts the wallpaper on photo 0 before the engine
        // starts, so one alarm should move it to photo 1.
        Album2 trip = album("Trip", 3);
        choose(trip);
        startWallpaper();
        MainActivity main = startApp();
        View page = schedulePage(main);

        // The interval: hours from the unit popup, the seek bar pulled to its end (23), then 3
        // from the interval dialog. Each arms the alarm again.
        page.findViewById(R.id.tvTimeType).performClick();
        // Position 2 of the unit popup is the hours entry, as the label check shows. choose waits
        // 200 ms for the choice to be applied.
        choose(scheduleFragment(main).typePopup, 2);
        assertEquals(app.getString(R.string.lbl_time_type_hours), text(page, R.id.tvTimeType));
        // Taken before the drag. The alarm time comes from the clock at some moment between the
        // touch and the check, so it is bounded on both sides.
        long before = System.currentTimeMillis();
        SeekBar bar = page.findViewById(R.id.sbInterval);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the bar's last pixel, 50 ms apart, put the bar at its maximum.
        // Idling 200 ms lets the value be stored and the alarm set again.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bar.getWidth() - 1, bar.getHeight() / 2f, 0));
        idle(200);
        assertEquals("23", text(page, R.id.tvInterval));
        assertEquals(23, prefs.getInt("live_wp_interval_time"));
        long armed = armedAt();
        // For 23 hours, the trigger must lie between 23 hours after before and 23 hours after now,
        // which allows for the time the drag took.
        assertTrue(before + HOUR * 23 <= armed && armed <= System.currentTimeMillis() + HOUR * 23);
        before = System.currentTimeMillis();
        page.findViewById(R.id.tvInterval).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(dialog).getView()).setValue(3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(200);
        long after = System.currentTimeMillis();
        assertEquals("3", text(page, R.id.tvInterval));
        assertEquals(1, prefs.getInt("live_wp_type_time"));
        assertEquals(3, prefs.getInt("live_wp_interval_time"));
        armed = armedAt();
        // The same two-sided bound, now for 3 hours, taken around the dialog.
        assertTrue(before + HOUR * 3 <= armed && armed <= after + HOUR * 3);

        // A schedule: the listed one, an hour from now, turned on. It comes before the interval.
        Calendar at = Calendar.getInstance();
        // Seconds and milliseconds are zeroed because the editor holds only hour and minute, so
        // the armed time can be compared exactly. For example, from 14:37:22.500 the schedule is
        // 15:37:00.000.
        at.add(Calendar.HOUR_OF_DAY, 1);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // Row 0 is the schedule already listed; tapping its item layout opens the editor in the
        // main frame.
        row(page, 0).findViewById(R.id.layoutItem).performClick();
        View editor = shown(main).getView();
        ((NumberPicker) editor.findViewById(R.id.npHour)).setValue(at.get(Calendar.HOUR_OF_DAY));
        ((NumberPicker) editor.findViewById(R.id.npMinute)).setValue(at.get(Calendar.MINUTE));
        // Clicked only when unchecked, so the schedule ends up on whatever its stored state was.
        CheckBox on = editor.findViewById(R.id.cbEnabled);
        if (!on.isChecked()) on.performClick();
        editor.findViewById(R.id.btnSave).performClick();
        // Home is not back within one idle after saving, so waitFor polls for it.
        waitFor(() -> shown(main) instanceof HomeFragment);
        page = schedulePage(main);
        String time = FolderUtils.formatTwoDigits(at.get(Calendar.HOUR_OF_DAY)) + ":" + FolderUtils.formatTwoDigits(at.get(Calendar.MINUTE));
        assertEquals(time, text(row(page, 0), R.id.tvTime));
        assertEquals(app.getString(R.string.lbl_action_next_wp), text(row(page, 0), R.id.tvAction));
        assertTrue(((CompoundButton) row(page, 0).findViewById(R.id.swEnable)).isChecked());
        // One hour away comes before the 3-hour interval, so both the alarm and live_wp_next_time
        // hold the schedule's exact time.
        assertEquals(at.getTimeInMillis(), armedAt());

        // The alarm goes off: the wallpaper moves to its next photo and the next change is armed.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // fireAlarm delivers the alarm's intent as the system would. settle then waits for the
        // engine, whose current photo moves from photo 0 to photo 1 of Trip.
        assertEquals(photo(trip, 1), settle());
        // The alarm fired early, so on the real clock the schedule's time is still about an hour
        // ahead, and the same schedule is armed again as the next change.
        assertEquals(at.getTimeInMillis(), armedAt());

        // The schedule turned off leaves the interval; the interval turned off too leaves no alarm.
        before = System.currentTimeMillis();
        // The switch's effect is not there after one idle, so the test polls until the trigger
        // differs from the schedule's time before reading it.
        row(page, 0).findViewById(R.id.swEnable).performClick();
        waitFor(() -> alarms.peekNextScheduledAlarm().getTriggerAtMs() != at.getTimeInMillis());
        armed = armedAt();
        // With the schedule off, the 3-hour interval is next again, bounded as before from the
        // moment of the switch tap.
        assertTrue(before + HOUR * 3 <= armed && armed <= System.currentTimeMillis() + HOUR * 3);
        // With the interval off too there is nothing left to arm: no alarm is pending and the
        // stored next time is zero.
        page.findViewById(R.id.cbIntervalEnabled).performClick();
        idle(200);
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, prefs.getLong("live_wp_next_time"));
    }

    @Test
    public void moreSchedulesAndAlbumTargetsAskForPremiumThenAnAlbumScheduleSwitchesTheAlbum() throws Exception {
        // Two albums of two photos each. Trip is the wallpaper's album; Beach becomes a schedule
        // target later.
        Album2 trip = album("Trip", 2);
        Album2 beach = album("Beach", 2);
        choose(trip);
        startWallpaper();
        MainActivity main = startApp();
        View page = schedulePage(main);

        // Not premium: a second schedule asks for premium, and nothing opens.
        page.findViewById(R.id.btnAdd).performClick();
        // One schedule is already listed, and without premium Add shows this notice instead of the
        // editor.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof UpgradeNoticeDialog && notice.isShowing());
        // The message is read from the dialog's content view, found under android.R.id.content.
        assertEquals(app.getString(R.string.msg_limit_schedule_only_premium), text(notice.findViewById(android.R.id.content), R.id.tvMessage));
        notice.findViewById(R.id.btnClose).performClick();
        assertTrue(shown(main) instanceof HomeFragment);

        // Switching to an album from the listed schedule asks too, and nothing is saved.
        row(page, 0).findViewById(R.id.layoutItem).performClick();
        View editor = shown(main).getView();
        // target asserts that Beach ended up selected, so a missing album fails here rather than
        // at save.
        target(editor, "Beach");
        editor.findViewById(R.id.btnSave).performClick();
        // Without premium, saving an album target shows the notice and keeps the editor open. The
        // stored schedules still hold one row with no target.
        notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof UpgradeNoticeDialog && notice.isShowing());
        assertTrue(shown(main) instanceof SlideshowFragment);
        ArrayList<AlbumInfo> stored = new ArrayList<>();
        DatabaseManager.ScheduleDao.loadAll(main, stored);
        assertEquals(1, stored.size());
        assertFalse(stored.get(0).hasTarget());

        // Upgrade from the notice.
        notice.findViewById(R.id.btnUpgrade).performClick();
        EmptyStateFragment upgrade = (EmptyStateFragment) shown(main);
        // Set before the buy tap, so the purchase is found already owned; waitFor then polls until
        // PurchaseManager reports premium.
        i8.setOwnedPurchasesForTest(Collections.singletonList(
                new Purchase("{\"productId\":\"premium_weekly\",\"purchaseToken\":\"token-1\"}", "signature")));
        upgrade.getView().findViewById(R.id.btnBuyWeekly).performClick();
        waitFor(() -> PurchaseManager.getInstance().isPremium(main));
        upgrade.getView().findViewById(R.id.btnClose).performClick();

        // Premium: a new schedule, 10 minutes from now (before the 29 minute interval), switching
        // to Beach.
        page = schedulePage(main);
        // Premium now, so Add opens the editor instead of the notice.
        page.findViewById(R.id.btnAdd).performClick();
        editor = shown(main).getView();
        Calendar at = Calendar.getInstance();
        // Zeroed seconds and milliseconds make the time exactly what the hour and minute pickers
        // can hold, so the armed alarm can be compared with it directly.
        at.add(Calendar.MINUTE, 10);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        ((NumberPicker) editor.findViewById(R.id.npHour)).setValue(at.get(Calendar.HOUR_OF_DAY));
        ((NumberPicker) editor.findViewById(R.id.npMinute)).setValue(at.get(Calendar.MINUTE));
        target(editor, "Beach");
        editor.findViewById(R.id.btnSave).performClick();
        waitFor(() -> shown(main) instanceof HomeFragment);
        page = schedulePage(main);
        // The order of the two rows is not assumed. The Beach row is found by its action text,
        // which shows the target album's title.
        View beachRow = null;
        for (int i = 0; i < 2; i++) {
            if ("Beach".equals(text(row(page, i), R.id.tvAction))) beachRow = row(page, i);
        }
        assertNotNull(beachRow);
        // A row with an album target shows the target icon.
        assertEquals(View.VISIBLE, beachRow.findViewById(R.id.ivTarget).getVisibility());
        assertEquals(at.getTimeInMillis(), armedAt());

        // The alarm goes off at the schedule's time: the wallpaper switches to Beach.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The alarm runs the Beach schedule: the wallpaper moves to Beach's first photo, and the
        // stored current album becomes Beach's id.
        assertEquals(photo(beach, 0), settle());
        assertEquals(beach.id, prefs.getLong("live_wp_current_id_album"));

        // Beach deleted from the album list: its schedule goes with it.
        deleteAlbum(main, "Beach", 2);
        // Deleting Beach also removed its schedule. One row is left, whose action is next
        // wallpaper, and the stored list agrees, with no target.
        page = schedulePage(main);
        RecyclerView rows = page.findViewById(R.id.rvSchedules);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.lbl_action_next_wp), text(row(page, 0), R.id.tvAction));
        stored.clear();
        DatabaseManager.ScheduleDao.loadAll(main, stored);
        assertEquals(1, stored.size());
        assertFalse(stored.get(0).hasTarget());

        // The last schedule switched to Trip, and Trip deleted: no schedule is left, and Add opens
        // the editor.
        row(page, 0).findViewById(R.id.layoutItem).performClick();
        // Trip is now the only album. The remaining schedule is pointed at it and saved, then Trip
        // is deleted with a single album row to search.
        editor = shown(main).getView();
        target(editor, "Trip");
        editor.findViewById(R.id.btnSave).performClick();
        waitFor(() -> shown(main) instanceof HomeFragment);
        deleteAlbum(main, "Trip", 1);
        shown(main).getView().findViewById(R.id.btnTabSchedule).performClick();
        // The empty list is polled through the adapter directly, because schedulePage waits for at
        // least one row and would fail here.
        ScheduleFragment none = scheduleFragment(main);
        waitFor(() -> none.adapter.getItemCount() == 0);
        none.getView().findViewById(R.id.btnAdd).performClick();
        // The editor is the SlideshowFragment in the main frame, the same as when an existing row
        // is edited.
        assertTrue(shown(main) instanceof SlideshowFragment);
    }

    /** From the albums page: the album's delete button among the first rows, then OK. */
    private static void deleteAlbum(MainActivity main, String title, int rows) {
        // Must be called while HomeFragment is shown; its albums tab keeps an AlbumListFragment
        // among its child fragments.
        shown(main).getView().findViewById(R.id.btnTabAlbums).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView albums = null;
        for (Fragment f : ((HomeFragment) shown(main)).getChildFragmentManager().getFragments()) {
            if (f instanceof AlbumListFragment) albums = f.getView().findViewById(R.id.photo_grid);
        }
        // Only the first rows positions are searched, so rows must reach the album. The OK then
        // goes to the latest alert dialog, the delete confirmation.
        for (int i = 0; i < rows; i++) {
            View albumRow = row(albums, i);
            if (title.equals(text(albumRow, R.id.titleText))) albumRow.findViewById(R.id.deleteButton).performClick();
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void idle(long ms) {
        // Advances the main looper's clock by ms and runs what falls due; other threads are not
        // waited on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long HOUR = 60L * 60 * 1000;

    /** The alarm armed for the next change; the wallpaper's next time is the same. */
    private long armedAt() {
        // Fails if no alarm is set, and also asserts that live_wp_next_time equals the trigger, so
        // every call checks that the two agree.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(prefs.getLong("live_wp_next_time"), alarm.getTriggerAtMs());
        return alarm.getTriggerAtMs();
    }

    private void choose(SelectPopup popup, int position) {
        // The click goes through the popup's ListView with the child view at that position, as a
        // tap would. The 200 ms idle lets the choice take effect.
        ListView list = popup.popupWindow.getListView();
        list.performItemClick(list.getChildAt(position), position, position + 1);
        idle(200);
    }

    /** Picks the album titled title as what the edited schedule changes to. */
    private static void target(View editor, String title) {
        Spinner spinner = editor.findViewById(R.id.spTarget);
        // Every matching entry is selected in turn, so with duplicate titles the last one wins;
        // the assertion fails if none matches.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (title.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        assertEquals(title, spinner.getSelectedItem());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View row(View page, int position) {
        // Looks up the schedule page's list; the other row() does the layout.
        return row((RecyclerView) page.findViewById(R.id.rvSchedules), position);
    }

    private static View row(RecyclerView rows, int position) {
        // Measured and laid out at 1080 by 1920 first, since findViewHolderForAdapterPosition only
        // returns holders the layout has bound. A position past what fits returns null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // Up to 100 tries 30 ms apart, about 3 seconds of real time, idling the main looper each
        // time so results posted from other threads are handled. The final assertion fails the
        // test if the condition never held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private MainActivity startApp() {
        // The splash's next started intent starts MainActivity, then the first screen's start
        // button leads to the home page.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        shown(main).getView().findViewById(R.id.btnStart).performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static Fragment shown(MainActivity main) {
        // Idles first so pending fragment transactions have committed before the main frame's
        // fragment is read.
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
    }

    private View schedulePage(MainActivity main) throws Exception {
        // The list fills after the tab opens, so the wait needs at least one row; a page with no
        // schedules fails here.
        shown(main).getView().findViewById(R.id.btnTabSchedule).performClick();
        ScheduleFragment fragment = scheduleFragment(main);
        waitFor(() -> fragment.adapter.getItemCount() > 0);
        return fragment.getView();
    }

    private static ScheduleFragment scheduleFragment(MainActivity main) {
        HomeFragment home = (HomeFragment) shown(main);
        // Searches HomeFragment's child fragments; the AssertionError means the schedule tab has
        // not been opened.
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            if (f instanceof ScheduleFragment) return (ScheduleFragment) f;
        }
        throw new AssertionError("no schedule page");
    }

    /** Creates the live wallpaper service and its engine and starts the engine as Android does. */
    private void startWallpaper() throws Exception {
        // Built through Robolectric so the service's onCreate runs before the engine is made. The
        // engine is cast to LiveEngine, the type RunningWallpaper and settle() work with.
        MyWallpaperService service = Robolectric.buildService(MyWallpaperService.class).create().get();
        engine = (MyWallpaperService.LiveEngine) service.onCreateEngine();
        RunningWallpaper.start(engine);
    }

    /** Lets the engine's worker, the main thread and the GL thread finish; returns the current photo. */
    private String settle() throws Exception {
        RunningWallpaper.settle(engine);
        // The current photo is read back from preferences after the engine and its threads have
        // finished.
        return prefs.getString("live_wp_current_photo");
    }

    /** A custom album of count photos written to the device's storage. */
    private Album2 album(String title, int count) throws Exception {
        // Granted first so the app may read the images written below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        File folder = new File(Environment.getExternalStorageDirectory(), title);
        // mkdirs returns false if the folder already exists, so each title can be created only
        // once per test.
        assertTrue(folder.mkdirs());
        // Called before the static albumDao and photoDao below are used.
        DatabaseManager.getInstance(app);
        // Constructed with 0, then given the id that insertAlbum returns; the photo rows and
        // choose() use that id.
        Album2 album = new Album2(0);
        album.title = title;
        album.photoCount = count;
        album.id = DatabaseManager.albumDao.insertAlbum(album);
        SQLiteStatement insert = DatabaseManager.photoDao.prepareInsert();
        for (int i = 0; i < count; i++) {
            // Widths 40, 41, 42 and so on give each photo a different size. Each is saved as a PNG
            // under the path photo() builds.
            Bitmap bitmap = Bitmap.createBitmap(40 + i, 30, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(photo(album, i))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Each row gets the file name photo() uses and index i, so paths returned by settle()
            // can be compared with photo(album, i).
            DatabaseManager.photoDao.insertRow(album.id, "photo" + i + ".png", folder.getPath(), i, 0, insert);
        }
        return album;
    }

    private static String photo(Album2 album, int i) {
        // The same path the album writer used: external storage, then the album title, then
        // photo<i>.png.
        return new File(new File(Environment.getExternalStorageDirectory(), album.title), "photo" + i + ".png").getPath();
    }

    /** The album is the wallpaper's, showing its first photo. */
    private void choose(Album2 album) {
        // Written straight to preferences before startWallpaper, so the engine starts on photo 0
        // of this album.
        prefs.putLong("live_wp_current_id_album", album.id);
        prefs.putString("live_wp_current_photo", photo(album, 0));
        prefs.putInt("live_wp_current_id_photo", 0);
    }
}
