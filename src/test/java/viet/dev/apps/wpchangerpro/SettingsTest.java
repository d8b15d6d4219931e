/*
 * Drives the home screen's Settings page through its own views and checks each choice against the
 * saved preferences and the running wallpaper engine. openSettings goes from the splash screen to
 * the Settings tab and stores the activity in main. startWallpaper creates the engine that
 * tearDown destroys. showFolderAlbum must run after both, because it posts to the live engine and
 * reads from it. The engine's private state is read by reflection through field, and waitFor polls
 * until the engine's worker and the main looper have caught up.
 */
package viet.dev.apps.wpchangerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.Purchase;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import viet.dev.apps.wpchangerpro.activities.MainActivity;
import viet.dev.apps.wpchangerpro.activities.PrivacyPolicyActivity;
import viet.dev.apps.wpchangerpro.activities.SplashActivity;
import viet.dev.apps.wpchangerpro.live.MyWallpaperService;

/**
 * The settings page of the home screen, driven by its own views, with the live wallpaper running
 * as Android would run it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity main;
    private WallpaperService.Engine engine;

    /**
     * Hands null to setOwnedPurchasesForTest in place of any purchase list a test set, then
     * destroys the engine if startWallpaper ran, so the next test starts without this test's
     * premium state or running engine.
     */
    @After
    public void tearDown() {
        i8.setOwnedPurchasesForTest(null);
        if (engine != null) engine.onDestroy();
    }

    /**
     * Polls for up to 30 seconds of wall-clock time. Each round advances the main looper by 50 ms
     * of virtual time and sleeps 20 ms of real time, so work on other threads can also progress.
     * The final assert checks the condition once more, so a timeout fails the test instead of
     * returning quietly.
     */
    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Walks from the runtime class up through its superclasses, so private fields declared in a
     * base class of the engine are found too. The first class that declares the name wins. A name
     * found nowhere throws IllegalArgumentException, and reflection errors are rethrown unchecked.
     */
    private static Object field(Object target, String name) {
        try {
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(name)) {
                        f.setAccessible(true);
                        return f.get(target);
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException(name);
    }

    /**
     * The shared preferences singleton of the Robolectric application, the same one the activity
     * and the engine read and write.
     */
    private static PreferencesProvider prefs() {
        return PreferencesProvider.getInstance(RuntimeEnvironment.getApplication());
    }

    /** From the launcher through the start screen to home, then its Settings tab. */
    private View openSettings() {
        // MainActivity is built from the intent the splash screen started, so it gets the same
        // extras a real launch would give it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // Lets the first fragment commit before shown() looks it up and clicks btnStart.
        ShadowLooper.idleMainLooper();
        shown().getView().findViewById(R.id.btnStart).performClick();
        return settingsPage();
    }

    /**
     * Idles first so pending fragment transactions have committed before the frame's fragment is
     * read.
     */
    private Fragment shown() {
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
    }

    private View settingsPage() {
        // The cast throws if the frame holds anything other than the home fragment, for example
        // while the upgrade screen is still showing.
        HomeFragment home = (HomeFragment) shown();
        home.getView().findViewById(R.id.btnTabSettings).performClick();
        ShadowLooper.idleMainLooper();
        return home.pages[HomeFragment.PAGE_SETTINGS].getView();
    }

    /** The wallpaper service as Android runs it: created, its engine made and shown. */
    private void startWallpaper() throws Exception {
        // The engine is kept in the field so tearDown can destroy it and the helpers can read its
        // private state.
        MyWallpaperService service = Robolectric.buildService(MyWallpaperService.class).create().get();
        engine = service.onCreateEngine();
        RunningWallpaper.attach(engine);
        // The engine is created with its own surface holder, then made visible, before any photo
        // is posted.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        ShadowLooper.idleMainLooper();
    }

    /** A folder of three photos made the wallpaper's album, its first photo shown. */
    private void showFolderAlbum() throws Exception {
        // Read permission is granted before the folder album is posted, since the wallpaper reads
        // the files from shared storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FolderUtils.getReadPermissions());
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/settings");
        folder.mkdirs();
        // All three photos have the same 40 by 30 size, so these tests tell photos apart by path
        // only.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (String name : new String[]{"a.png", "b.png", "c.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        Album2 album = new Album2(1);
        album.title = folder.getPath();
        album.coverPath = new File(folder, "a.png").getPath();
        // Its result is unused; the call is placed before the static albumDao is read on the next
        // line.
        DatabaseManager.getInstance(main);
        album.id = DatabaseManager.albumDao.insertTypedAlbum(album);
        // The album id is stored first, then the event is posted, the same order the app uses when
        // it switches albums.
        prefs().putLong("live_wp_current_id_album", album.id);
        EventBus.getDefault().post(new PhotoSelectedEvent(album.id));
        waitFor(() -> shownResource() != null && idleEngine());
    }

    private LoadedResource shownResource() {
        // Prefers pendingResource over resource, so the newest loaded photo is read whether or not
        // the renderer has taken it up yet.
        Object parallax = field(engine, "parallax");
        LoadedResource pending = (LoadedResource) field(parallax, "pendingResource");
        return pending != null ? pending : (LoadedResource) field(parallax, "resource");
    }

    private String currentPhoto() {
        return prefs().getString("live_wp_current_photo");
    }

    /** Waits until the wallpaper shows a photo other than the one it showed before. */
    private void waitForChange(String before) {
        // The before value must not be null, since equals is called on it. The wait ends only when
        // the saved photo path differs and the engine is idle, so a later step never runs during a
        // change.
        waitFor(() -> !before.equals(currentPhoto()) && idleEngine());
    }

    /** No change is running and the renderer has loaded the photo. */
    private boolean idleEngine() {
        // Both members are private to the engine, and a missing or renamed field throws from
        // field().
        return !(boolean) field(engine, "changing") && !((BaseLoadController) field(engine, "renderer")).isBusy();
    }

    /** The wallpaper is hidden or shown for longer than the engine's one-second debounce. */
    private void setVisible(boolean visible) {
        engine.onVisibilityChanged(visible);
        // 1500 ms of main-looper time is more than the engine's one-second debounce, so each call
        // counts as a separate visibility change.
        idle(1500);
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void freeSettingsChangeTheRunningWallpaper() throws Exception {
        View page = openSettings();
        startWallpaper();
        showFolderAlbum();
        // Defaults before any setting is touched: no dim, fill instead of fit, and scrolling
        // instead of fixed size.
        assertEquals(0, shownResource().dimAmount);
        assertFalse(shownResource().fit);
        assertFalse(shownResource().sizeFixed);

        // Dim amount through the seek bar: saved when the touch ends.
        SeekBar seekBar = page.findViewById(R.id.sbDimAmount);
        // setProgress alone only updates the label. The save happens in onStopTrackingTouch, so
        // the listener is called directly, as if the touch ended.
        seekBar.setProgress(40);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("40", ((TextView) page.findViewById(R.id.tvDimAmount)).getText().toString());
        // The preference and the engine are checked only after 200 ms of main-looper time have
        // run.
        idle(200);
        assertEquals(40, prefs().getInt("live_wp_dim_amount"));
        waitFor(() -> shownResource().dimAmount == 40);

        // Dim amount through its dialog.
        page.findViewById(R.id.layoutDimAmount).performClick();
        // The dialog's content view is the NumberPicker itself, so setting its value and pressing
        // OK stands for the user's choice.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(dialog).getView()).setValue(70);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(200);
        // Choosing through the dialog also moves the seek bar, so both controls show the same
        // value.
        assertEquals(70, seekBar.getProgress());
        assertEquals(70, prefs().getInt("live_wp_dim_amount"));
        waitFor(() -> shownResource().dimAmount == 70);

        // Fit, then fill again.
        page.findViewById(R.id.rdTypeFit).performClick();
        idle(200);
        assertTrue(prefs().getBoolean("live_wp_is_type_fit"));
        waitFor(() -> shownResource().fit);
        page.findViewById(R.id.rdTypeFill).performClick();
        idle(200);
        assertFalse(prefs().getBoolean("live_wp_is_type_fit"));
        waitFor(() -> !shownResource().fit);

        // Fixed size: the wallpaper stops following the launcher's pages.
        page.findViewById(R.id.rdScaleSizeFixed).performClick();
        idle(200);
        assertTrue(prefs().getBoolean("live_wp_is_size_fixed"));
        waitFor(() -> shownResource().sizeFixed);
        // With a fixed size, the engine stops taking launcher offset notifications; scroll mode
        // turns them back on.
        assertFalse((boolean) field(engine, "offsetNotificationsEnabled"));
        page.findViewById(R.id.rdScaleSizeScroll).performClick();
        idle(200);
        assertFalse(prefs().getBoolean("live_wp_is_size_fixed"));
        waitFor(() -> !shownResource().sizeFixed);
        assertTrue((boolean) field(engine, "offsetNotificationsEnabled"));

        // Hidden and shown again, the wallpaper of a user who never bought keeps its album.
        setVisible(false);
        setVisible(true);
        // In order, a change goes on to another photo and keeps no list of shown ones.
        String before = currentPhoto();
        EventBus.getDefault().post(new ChangeNowEvent());
        waitForChange(before);
        // In ordered mode the shown-photo list stays empty, so the default of "" is expected.
        assertEquals("", prefs().getStringOrDefault("live_wp_list_photo_one_folder_installed", ""));
        // In random order, the photo shown joins the round's list of shown photos.
        page.findViewById(R.id.swRandom).performClick();
        assertTrue(prefs().getBoolean("live_wp_enable_random"));
        before = currentPhoto();
        EventBus.getDefault().post(new ChangeNowEvent());
        waitForChange(before);
        // The list stores file names, each followed by a comma. For example, after one random
        // change to b.png the value is "b.png,".
        assertEquals(new File(currentPhoto()).getName() + ",",
                prefs().getStringOrDefault("live_wp_list_photo_one_folder_installed", ""));
    }

    @Test
    public void premiumSettingsAskForPremiumWhenNotPremium() throws Exception {
        View page = openSettings();
        startWallpaper();

        // All three trigger buttons are checked the same way: each click opens an
        // UpgradeNoticeDialog, and closing it leaves the button unselected.
        int[] gated = {R.id.btnChangeWhenBackHome, R.id.btnChangeWhenScreenOff, R.id.btnChangeWhenUnlock};
        for (int id : gated) {
            page.findViewById(id).performClick();
            Dialog notice = ShadowDialog.getLatestDialog();
            assertTrue(notice instanceof UpgradeNoticeDialog && notice.isShowing());
            notice.findViewById(R.id.btnClose).performClick();
            assertFalse(page.findViewById(id).isSelected());
        }
        assertFalse(prefs().getBoolean("live_wp_enable_change_when_back_home"));
        assertFalse(prefs().getBoolean("live_wp_enable_change_when_screen_off"));
        assertFalse(prefs().getBoolean("live_wp_enable_change_when_unlock"));
        // Besides the preferences, the engine's own flag stays off, so nothing reached the running
        // wallpaper.
        assertFalse((boolean) field(engine, "enableChangeOnHome"));

        page.findViewById(R.id.swBlurBgFit).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();
        assertFalse(((Switch) page.findViewById(R.id.swBlurBgFit)).isChecked());
        // Neither the blur switch nor its saved value moves while the user is not premium; the
        // default of 0 is expected.
        assertEquals(0, prefs().getIntOrDefault("live_wp_bg_type_fit", 0));

        // Picking next for double tap and previous for triple tap is also gated: the notice shows,
        // and both the preference and the engine's action stay at 0.
        pickTapActions(page, 1, 2);
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpgradeNoticeDialog);
        assertEquals(0, prefs().getIntOrDefault("live_wp_act_double_tap", 0));
        assertEquals(0, (int) field(engine, "doubleTapAction"));

        // The notice's upgrade button opens the upgrade screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnUpgrade).performClick();
        // The upgrade screen is the EmptyStateFragment the home frame switches to.
        assertTrue(shown() instanceof EmptyStateFragment);
    }

    /**
     * The Spinners are found by position, as children 1 and 3 of the dialog's content. A change to
     * that layout's child order breaks these casts. Position 1 means next wallpaper and position 2
     * means previous, as the premium test below relies on.
     */
    private void pickTapActions(View page, int doubleTap, int tripleTap) {
        page.findViewById(R.id.btnTapSettings).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup content = (ViewGroup) shadowOf(dialog).getView();
        ((Spinner) content.getChildAt(1)).setSelection(doubleTap);
        ((Spinner) content.getChildAt(3)).setSelection(tripleTap);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Quick taps on the wallpaper; the action runs once the double-tap timeout has passed. */
    private void tap(int times) {
        // Every down and up event shares one timestamp and the same point, so the engine sees them
        // as quick taps on one spot.
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < times; i++) {
            engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        // 500 ms of main-looper time is longer than the platform's default double-tap timeout, so
        // the pending tap action can run.
        idle(500);
    }

    @Test
    public void premiumRowShowsPricesAndBuyingUnlocksPremiumSettings() throws Exception {
        View page = openSettings();
        startWallpaper();

        page.findViewById(R.id.layoutPremium).performClick();
        EmptyStateFragment upgrade = (EmptyStateFragment) shown();
        // Prices load asynchronously, so the test waits for the weekly price before reading the
        // quarterly one.
        waitFor(() -> upgrade.weeklyPrice.getText().toString().equals("$0.99"));
        assertEquals("$4.99", upgrade.quarterlyPrice.getText().toString());

        Purchase weekly = new Purchase("{\"productId\":\"premium_weekly\",\"purchaseToken\":\"token-1\"}", "signature");
        // The owned weekly purchase is set before the buy button is clicked, and the wait then
        // lasts until PurchaseManager reports premium.
        i8.setOwnedPurchasesForTest(Collections.singletonList(weekly));
        upgrade.getView().findViewById(R.id.btnBuyWeekly).performClick();
        waitFor(() -> PurchaseManager.getInstance().isPremium(main));
        upgrade.getView().findViewById(R.id.btnClose).performClick();
        // The Settings page view is fetched again after the upgrade screen closes, and its premium
        // row then names the weekly subscription.
        page = settingsPage();
        assertEquals(main.getString(R.string.title_premium_current_subs_decs, main.getString(R.string.lbl_subs_weekly)),
                ((TextView) page.findViewById(R.id.tvPremiumDesc)).getText().toString());
        // The folder album is set up only after premium is owned, so the premium-only settings
        // below act on a real photo.
        showFolderAlbum();

        // Change on unlock: only that one is on, and unlocking changes the photo.
        page.findViewById(R.id.btnChangeWhenUnlock).performClick();
        assertTrue(page.findViewById(R.id.btnChangeWhenUnlock).isSelected());
        assertTrue(prefs().getBoolean("live_wp_enable_change_when_unlock"));
        String before = currentPhoto();
        // The unlock broadcast goes through the activity's context to the receiver the engine
        // registered.
        main.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        waitForChange(before);

        // Change when back home replaces it: showing the wallpaper again changes the photo.
        page.findViewById(R.id.btnChangeWhenBackHome).performClick();
        // The three change triggers exclude each other: turning on back-home turns unlock off and
        // removes the engine's unlock receiver.
        assertFalse(page.findViewById(R.id.btnChangeWhenUnlock).isSelected());
        assertFalse(prefs().getBoolean("live_wp_enable_change_when_unlock"));
        assertTrue(prefs().getBoolean("live_wp_enable_change_when_back_home"));
        assertNull(field(engine, "userPresentReceiver"));
        before = currentPhoto();
        setVisible(false);
        setVisible(true);
        waitForChange(before);

        // Change when the screen turns off.
        page.findViewById(R.id.btnChangeWhenScreenOff).performClick();
        assertFalse(prefs().getBoolean("live_wp_enable_change_when_back_home"));
        assertTrue(prefs().getBoolean("live_wp_enable_change_when_screen_off"));
        before = currentPhoto();
        setVisible(false);
        // With screen-off on, hiding the wallpaper alone changes the photo, and the wait happens
        // while it is still hidden.
        waitForChange(before);
        setVisible(true);
        // A second click turns it off, leaving all three off.
        page.findViewById(R.id.btnChangeWhenScreenOff).performClick();
        assertFalse(prefs().getBoolean("live_wp_enable_change_when_screen_off"));
        assertFalse((boolean) field(engine, "enableChangeOnScreenOff"));

        // Blurred background behind a fitted photo.
        page.findViewById(R.id.rdTypeFit).performClick();
        page.findViewById(R.id.swBlurBgFit).performClick();
        assertEquals(1, prefs().getInt("live_wp_bg_type_fit"));
        idle(200);
        waitFor(() -> shownResource().fit && shownResource().background != null);

        // Double tap: next wallpaper; triple tap: previous wallpaper, so back to the first.
        pickTapActions(page, 1, 2);
        assertEquals(1, prefs().getInt("live_wp_act_double_tap"));
        assertEquals(2, prefs().getInt("live_wp_act_triple_tap"));
        assertTrue(((TextView) page.findViewById(R.id.tvTripleTapAction)).getText().toString()
                .contains(main.getString(R.string.act_tap_previous_wp)));
        String first = currentPhoto();
        tap(2);
        // The double tap moves forward from the first photo. The triple tap then goes back, so the
        // wait expects the first photo's path again.
        waitForChange(first);
        Thread.sleep(500);
        tap(3);
        waitFor(() -> first.equals(currentPhoto()) && idleEngine());
    }

    @Test
    public void shareHelpAndPrivacyPolicy() {
        View page = openSettings();

        // Each button's intent is read from the activity's queue of started activities, in click
        // order.
        page.findViewById(R.id.btnShare).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=" + main.getPackageName()));

        page.findViewById(R.id.btnHelp).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(), help.getDataString());

        page.findViewById(R.id.btnPrivacyPolicy).performClick();
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), privacy.getComponent().getClassName());
        // The privacy activity is built from the intent the button sent, so its extras reach the
        // WebView as a real launch would deliver them.
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, privacy).setup().get();
        WebView web = policy.findViewById(R.id.wvContent);
        assertEquals("https://privacy-policy.example/app", shadowOf(web).getLastLoadedUrl());
        policy.findViewById(R.id.btnBack).performClick();
        // The back button finishes the activity instead of opening another screen.
        assertTrue(policy.isFinishing());
    }
}
