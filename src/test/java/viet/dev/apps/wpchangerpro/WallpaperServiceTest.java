/*
 * Runs the live wallpaper engine as the system would, with albums of real PNG files. It checks
 * which photo each trigger leads to: events, taps, the alarm, visibility changes, the unlock
 * broadcast and the premium state. start() creates an engine and records it in engines so tearDown
 * destroys each one. settle() must follow each trigger before the saved photo or the renderer's
 * pending bitmap is read. Each photo's width is 40 plus 10 times its index, so shownWidth tells
 * which file reached the renderer.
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
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.android.billingclient.api.Purchase;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import viet.dev.apps.wpchangerpro.live.MyWallpaperService;

/**
 * The live wallpaper as the system runs it: the service made, its engine created, attached,
 * given a surface and shown, with albums of real image files. Robolectric has no GL, so the
 * photo is followed up to the GL renderer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class WallpaperServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences singleton the engine also reads, so a value written here before start() is
     * what the engine begins with.
     */
    private final PreferencesProvider prefs = PreferencesProvider.getInstance(app);
    /**
     * Every engine started is kept here, since the expiry test starts two in turn and tearDown
     * must destroy all of them.
     */
    private final List<MyWallpaperService.LiveEngine> engines = new ArrayList<>();
    private MyWallpaperService.LiveEngine engine;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The result is unused; it is called before any test reads DatabaseManager's static
        // albumDao or photoDao.
        DatabaseManager.getInstance(app);
    }

    @After
    public void tearDown() {
        for (MyWallpaperService.LiveEngine e : engines) e.onDestroy();
        i8.setOwnedPurchasesForTest(null);
    }

    @Test
    public void changesInOrderOnTimerChangeNowDoubleTapAndAlarm() throws Exception {
        String[] photos = photos("ordered", 4);
        chooseCustomAlbum(photos);
        // Action 1 is next photo. Tap actions are premium only, so buyPremium runs before the
        // engine starts.
        prefs.putInt("live_wp_act_double_tap", 1);
        buyPremium();
        start();
        assertTrue(prefs.getBoolean("live_wp_is_active"));
        assertTrue(EventBus.getDefault().getStickyEvent(ActiveStateEvent.class).isActive());
        // With photo 0 at 40 pixels wide, the renderer's pending bitmap is 40 wide at start.
        assertEquals(shownWidth(0), shownWidth());

        EventBus.getDefault().post(new NextPhotoEvent());
        assertEquals(photos[1], settle());
        EventBus.getDefault().post(new ChangeNowEvent());
        assertEquals(photos[2], settle());
        doubleTap();
        assertEquals(photos[3], settle());
        // Index 3 with a width of 40 + 10 * 3 = 70 confirms that the fourth file reached the
        // renderer.
        assertEquals(3, prefs.getInt("live_wp_current_id_photo"));
        assertEquals(shownWidth(3), shownWidth());

        // Each change armed the alarm for the next one; when it goes off the album wraps around.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm's trigger time is the one saved in live_wp_next_time. Firing it after photo 3
        // wraps the album around to photo 0.
        assertEquals(prefs.getLong("live_wp_next_time"), alarm.getTriggerAtMs());
        alarms.fireAlarm(alarm);
        assertEquals(photos[0], settle());

        engine.onDestroy();
        // The list is cleared because the engine was already destroyed here, so tearDown does not
        // destroy it a second time.
        engines.clear();
        assertFalse(prefs.getBoolean("live_wp_is_active"));
        assertFalse(EventBus.getDefault().getStickyEvent(ActiveStateEvent.class).isActive());
    }

    @Test
    public void changesOnReturnHomeScreenOffUnlockAndChosenPhotoAsSet() throws Exception {
        String[] photos = photos("settings", 4);
        chooseCustomAlbum(photos);
        buyPremium();
        start();

        // The three flags stand for back-home, screen-off and unlock, in that order, as the steps
        // below show, with one flag on at a time.
        EventBus.getDefault().post(new SettingsChangedEvent(true, false, false));
        showAgain();
        assertEquals(photos[1], settle());
        EventBus.getDefault().post(new SettingsChangedEvent(false, true, false));
        engine.onVisibilityChanged(false);
        assertEquals(photos[2], settle());
        engine.onVisibilityChanged(true);
        // With screen-off mode on, showing the wallpaper again does not change the photo.
        assertEquals(photos[2], settle());
        EventBus.getDefault().post(new SettingsChangedEvent(false, false, true));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(photos[3], settle());
        // "Set this photo" from the app.
        EventBus.getDefault().post(new PhotoChangeEvent(1, photos[1]));
        assertEquals(photos[1], settle());
        assertEquals(1, prefs.getInt("live_wp_current_id_photo"));
        assertEquals(shownWidth(1), shownWidth());
    }

    @Test
    public void folderAlbumChangesAtRandomThroughEveryPhoto() throws Exception {
        String[] first = photos("first", 1);
        Album2 folder = new Album2(1);
        // The random folder's path becomes the folder album's title, the same as in the album()
        // helper.
        folder.title = new File(photos("random", 4)[0]).getParent();
        folder.id = DatabaseManager.albumDao.insertTypedAlbum(folder);
        prefs.putLong("live_wp_current_id_album", DatabaseManager.albumDao.insertTypedAlbum(album(first)));
        prefs.putString("live_wp_current_photo", first[0]);
        prefs.putBoolean("live_wp_enable_random", true);
        prefs.putInt("live_wp_act_double_tap", 1);
        buyPremium();
        start();

        // The app stores the album chosen, then asks the wallpaper to switch to it.
        prefs.putLong("live_wp_current_id_album", folder.id);
        EventBus.getDefault().post(new PhotoSelectedEvent(folder.id));
        // Four changes are collected into a set, so any repeat would leave fewer than four names
        // and fail the comparison with the folder's listing.
        HashSet<String> shown = new HashSet<>(Collections.singleton(settle()));
        EventBus.getDefault().post(new NextPhotoEvent());
        shown.add(settle());
        EventBus.getDefault().post(new ChangeNowEvent());
        shown.add(settle());
        doubleTap();
        shown.add(settle());
        // A random round shows each photo of the folder once, and keeps the names it showed.
        HashSet<String> names = new HashSet<>(Arrays.asList(new File(folder.title).list()));
        assertEquals(names, names(shown));
        // split drops the trailing empty entry that the last comma leaves, so the saved list gives
        // exactly the four names.
        assertEquals(names, new HashSet<>(Arrays.asList(prefs.getString("live_wp_list_photo_one_folder_installed").split(","))));
    }

    @Test
    public void expiryNotificationOnlyWhenPremiumWasOnAndNothingIsOwned() throws Exception {
        String[] photos = photos("billing", 1);
        long albumId = DatabaseManager.albumDao.insertTypedAlbum(album(photos));
        prefs.putLong("live_wp_current_id_album", albumId);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        start();
        showAgain();
        // Without premium ever bought, no notification with id 128 is posted and the chosen album
        // stays.
        assertNull(shadowOf(notifications).getNotification(128));
        assertEquals(albumId, prefs.getLong("live_wp_current_id_album"));
        engine.onDestroy();
        engines.clear();

        buyPremium();
        // The subscription was cancelled in the store, and its paid week has passed.
        i8.setOwnedPurchasesForTest(null);
        prefs.putLong("expiry_time_premium", System.currentTimeMillis() - 1);
        start();
        showAgain();
        assertNotNull(shadowOf(notifications).getNotification(128));
        assertFalse(PurchaseManager.getInstance().isPremium(app));
        // After expiry, the album choice is reset to -1.
        assertEquals(-1, prefs.getLong("live_wp_current_id_album"));
    }

    /** Creates the service and its engine and runs the engine's start as WallpaperService does. */
    private void start() throws Exception {
        // setupService creates the service, the engine comes from onCreateEngine, and
        // RunningWallpaper.start then runs the engine's start.
        MyWallpaperService service = Robolectric.setupService(MyWallpaperService.class);
        engine = (MyWallpaperService.LiveEngine) service.onCreateEngine();
        engines.add(engine);
        RunningWallpaper.start(engine);
    }

    /**
     * The user leaves the home screen and comes back. The first showing comes while the photo
     * loads, when the engine lets visibility changes go by.
     */
    private void showAgain() throws Exception {
        // Hiding, then showing, counts as a return to the home screen.
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        settle();
    }

    /**
     * Lets the engine's worker, the main thread and the GL thread finish what they were given;
     * returns the current photo.
     */
    private String settle() throws Exception {
        RunningWallpaper.settle(engine);
        return prefs.getString("live_wp_current_photo");
    }

    private void doubleTap() {
        for (int i = 0; i < 2; i++) {
            // Each down-up pair takes a fresh uptime, unlike tap() in the settings test.
            long now = SystemClock.uptimeMillis();
            engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
            engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        // Advances the main looper by exactly the platform double-tap timeout, so work posted for
        // that long runs before settle().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
    }

    /** Restores a weekly subscription the store reports as owned, through PremiumActivity's check. */
    private void buyPremium() throws Exception {
        i8.setOwnedPurchasesForTest(Collections.singletonList(
                new Purchase("{\"productId\":\"premium_weekly\",\"purchaseToken\":\"token\"}", "signature")));
        // checkPurchases runs on a Store activity, then the main looper runs what it posted. The
        // assert makes a failed restore stop the test here and not later.
        Robolectric.buildActivity(Store.class).setup().get().checkPurchases();
        ShadowLooper.idleMainLooper();
        assertTrue(PurchaseManager.getInstance().isPremium(app));
    }

    /**
     * Makes onPremiumChanged do nothing; the activity is built here only so checkPurchases can
     * run.
     */
    public static class Store extends PremiumActivity {
        @Override
        public void onPremiumChanged(boolean premiumChanged) {
        }
    }

    /** Width of the photo the renderer handed to the GL renderer last. */
    private int shownWidth() {
        Object parallax = ReflectionHelpers.getField(engine, "parallax");
        // Only pendingResource is read, so this throws a NullPointerException if no bitmap is
        // waiting for the GL renderer.
        LoadedResource shown = ReflectionHelpers.getField(parallax, "pendingResource");
        return shown.bitmap.getWidth();
    }

    private static int shownWidth(int photo) {
        // For example, photo 0 is 40 pixels wide and photo 3 is 70.
        return 40 + 10 * photo;
    }

    /** Writes count PNGs of distinct widths into a new folder. */
    private String[] photos(String folderName, int count) throws Exception {
        File folder = new File(app.getFilesDir(), folderName);
        // mkdirs returns false if the folder already exists, so each folder name can be used only
        // once per test.
        assertTrue(folder.mkdirs());
        String[] paths = new String[count];
        for (int i = 0; i < count; i++) {
            File file = new File(folder, "photo" + i + ".png");
            // Only the width changes with the index, which lets shownWidth identify the photo.
            Bitmap bitmap = Bitmap.createBitmap(shownWidth(i), 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF000000 | (i * 0x404040));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            paths[i] = file.getPath();
        }
        return paths;
    }

    /** A custom album of the photos in this order, chosen as the wallpaper's with its first photo. */
    private void chooseCustomAlbum(String[] photos) {
        Album2 album = new Album2(0);
        album.title = "Custom";
        album.photoCount = photos.length;
        // This custom album goes through insertAlbum and lists its photos as rows. Folder albums
        // instead go through insertTypedAlbum and are found by the path in their title.
        album.id = DatabaseManager.albumDao.insertAlbum(album);
        // One prepared statement is reused for every row, and the loop index sets each photo's
        // position, which fixes the order the engine steps through.
        SQLiteStatement insert = DatabaseManager.photoDao.prepareInsert();
        for (int i = 0; i < photos.length; i++) {
            File file = new File(photos[i]);
            DatabaseManager.photoDao.insertRow(album.id, file.getName(), file.getParent(), i, 0, insert);
        }
        prefs.putLong("live_wp_current_id_album", album.id);
        prefs.putString("live_wp_current_photo", photos[0]);
        // The album, its first photo's path and index 0 are saved together, so the engine starts
        // on photo 0.
        prefs.putInt("live_wp_current_id_photo", 0);
    }

    private static Album2 album(String[] photos) {
        Album2 album = new Album2(1);
        // The album's title is the folder that holds the given photos.
        album.title = new File(photos[0]).getParent();
        return album;
    }

    private static HashSet<String> names(HashSet<String> paths) {
        HashSet<String> names = new HashSet<>();
        // Reduces paths to file names, for comparison with the folder listing and the saved list.
        for (String path : paths) names.add(new File(path).getName());
        return names;
    }
}
