/*
 * Tests photo cropping under Robolectric with one custom album holding a 1000x800 PNG on external
 * storage. Each test seeds the file and database first, starts the app through the splash, opens
 * the crop screen from the album's edit screen, drags the crop frame and then checks what is
 * stored, what is restored after a restart, what a renderer or the running wallpaper draws, and
 * what clearing removes. The album id from seeding is the state the steps share. Much of the work
 * finishes later on the main looper or other threads, so checks go through waitFor, which idles
 * the looper and sleeps between polls.
 */
package viet.dev.apps.wpchangerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import viet.dev.apps.wpchangerpro.activities.MainActivity;
import viet.dev.apps.wpchangerpro.activities.SplashActivity;
import viet.dev.apps.wpchangerpro.live.MyWallpaperService;

/**
 * Cropping a photo of a custom album from its edit screen: a 1000x800 PNG, which the crop screen
 * loads scaled down (the test screen's long side is 470 px).
 */
@RunWith(RobolectricTestRunner.class)
public class CropPhotoTest {
    /**
     * Set by seedAlbumWithPhoto; JUnit builds a new instance for each test, so each test seeds its
     * own.
     */
    private long albumId;

    @Test
    public void cropSavedFromEditScreenIsReadBackAfterRestartUsedByWallpaperAndCleared() throws Exception {
        seedAlbumWithPhoto();
        ActivityController<MainActivity> first = startFromLauncher();
        CropImageFragment crop = openCropScreen(first.get());
        // Scale 4 means the 1000x800 photo is shown as a 250x200 bitmap.
        assertEquals(4f, crop.bitmapScale, 0.001f);
        // Switching to the scrollable area first makes the drag move that area.
        crop.getView().findViewById(R.id.buttonScrollable).performClick();
        // Drags 40 px to the left; the test expects the area's left edge to end above 25.
        drag(crop.cropView, -40);
        AspectRatio chosen = crop.cropView.getCroppedData();
        assertTrue(chosen.left > 25);
        crop.getView().findViewById(R.id.buttonDone).performClick();
        waitFor(() -> shown(first.get()) instanceof EditAlbumFragment);
        // A selected crop button marks the photo as cropped in the grid.
        assertTrue(firstItem(first.get()).findViewById(R.id.btnCrop).isSelected());

        // The first activity is destroyed so the second reads the crop back from the database
        // only.
        first.pause().stop().destroy();
        MainActivity main = startFromLauncher().get();
        crop = openCropScreen(main);
        CropData saved = main.getPhotoAt(0).cropData;
        // Stored in full-size pixels: a left edge of 40 in the 250-wide bitmap is saved as 160.
        assertEquals(chosen.left * 4, saved.scrollable.left);
        assertEquals(chosen.width * 4, saved.scrollable.width);
        crop.getView().findViewById(R.id.buttonScrollable).performClick();
        // Reopened, the saved area is divided by 4 again, giving back the chosen left edge.
        assertEquals(chosen.left, crop.cropView.getCroppedData().left);
        // Cancel here must keep the crop already saved, as the next check shows.
        crop.getView().findViewById(R.id.buttonCancel).performClick();
        waitFor(() -> shown(main) instanceof EditAlbumFragment);
        assertTrue(firstItem(main).findViewById(R.id.btnCrop).isSelected());

        // The wallpaper gets the album's photo and draws the saved scrollable area of it.
        main.applyPhoto(albumId, DatabaseManager.PhotoDao.getWallpaperAt(albumId, 0), false);
        // The callbacks do nothing and report a surface size of 0; only the loaded bitmap is read.
        DefaultRenderer renderer = new DefaultRenderer(main, null, null, new BaseLoadController.LoadCallbacks() {
            public void onUpdated() {}
            public void post(Runnable event) {}
            public int getSurfaceSize() { return 0; }
            public void onFirstLoaded() {}
        }, true, false, false);
        renderer.onUpdate(true, true, false);
        // The renderer's bitmap has the saved area's full-size width and height, so the crop is
        // cut from the full photo.
        assertEquals(saved.scrollable.width, renderer.pendingResource.bitmap.getWidth());
        assertEquals(saved.scrollable.height, renderer.pendingResource.bitmap.getHeight());
        renderer.release();

        // Clearing the crop in the edit screen's select mode removes it.
        shown(main).getView().findViewById(R.id.cbSelect).performClick();
        firstItem(main).findViewById(R.id.btnClearCrop).performClick();
        // The crop row goes in the background; the grid redraws the item once that is done.
        waitFor(() -> firstItem(main).findViewById(R.id.cropIndicator).getVisibility() == View.GONE);
        // Both the photo in memory and the crop table are checked, so clearing must reach the
        // database.
        assertFalse(main.getPhotoAt(0).hasCropData());
        assertTrue(DatabaseManager.cropDataDao.loadAll().cropDataById.isEmpty());
    }

    @Test
    public void cropOfTheWallpapersPhotoSavedOrClearedIsDrawnByTheRunningWallpaperAtOnce() throws Exception {
        seedAlbumWithPhoto();
        PreferencesProvider prefs = PreferencesProvider.getInstance(RuntimeEnvironment.getApplication());
        // Points the wallpaper's current album and photo at the seeded ones before its engine is
        // made.
        prefs.putLong("live_wp_current_id_album", albumId);
        prefs.putString("live_wp_current_photo", new File(Environment.getExternalStorageDirectory(), "Pictures/trip/a.png").getPath());
        MyWallpaperService.LiveEngine engine = (MyWallpaperService.LiveEngine)
                Robolectric.setupService(MyWallpaperService.class).onCreateEngine();
        try {
            RunningWallpaper.start(engine);
            // Cross-multiplying checks the 1000:800 shape at any drawn size without division;
            // 500x400 gives 400000 on both sides.
            assertEquals(1000 * drawn(engine).getHeight(), 800 * drawn(engine).getWidth());

            MainActivity main = startFromLauncher().get();
            CropImageFragment crop = openCropScreen(main);
            crop.getView().findViewById(R.id.buttonScrollable).performClick();
            drag(crop.cropView, -40);
            AspectRatio chosen = crop.cropView.getCroppedData();
            crop.getView().findViewById(R.id.buttonDone).performClick();
            waitFor(() -> shown(main) instanceof EditAlbumFragment);
            RunningWallpaper.settle(engine);
            // A tolerance of chosen.height allows the drawn width to be one pixel off the exact
            // ratio, since one pixel changes the right side by chosen.height.
            assertEquals(chosen.width * drawn(engine).getHeight(), chosen.height * drawn(engine).getWidth(), chosen.height);

            shown(main).getView().findViewById(R.id.cbSelect).performClick();
            firstItem(main).findViewById(R.id.btnClearCrop).performClick();
            waitFor(() -> firstItem(main).findViewById(R.id.cropIndicator).getVisibility() == View.GONE);
            RunningWallpaper.settle(engine);
            assertEquals(1000 * drawn(engine).getHeight(), 800 * drawn(engine).getWidth());
        } finally {
            // Destroying in finally stops the engine even when an assertion fails.
            engine.onDestroy();
        }
    }

    /** The bitmap the running wallpaper handed to its GL renderer last. */
    private static Bitmap drawn(MyWallpaperService.LiveEngine engine) {
        // Reads private fields by name, so renaming them fails here only when the test runs.
        Object parallax = ReflectionHelpers.getField(engine, "parallax");
        return ((LoadedResource) ReflectionHelpers.getField(parallax, "pendingResource")).bitmap;
    }

    @Test
    public void cancelLeavesPhotoUncropped() throws Exception {
        seedAlbumWithPhoto();
        MainActivity main = startFromLauncher().get();
        CropImageFragment crop = openCropScreen(main);
        // Dragged without switching to the scrollable area, then cancelled, so nothing may be
        // stored.
        drag(crop.cropView, -40);
        crop.getView().findViewById(R.id.buttonCancel).performClick();
        waitFor(() -> shown(main) instanceof EditAlbumFragment);
        assertFalse(main.getPhotoAt(0).hasCropData());
        assertFalse(firstItem(main).findViewById(R.id.btnCrop).isSelected());
        assertTrue(DatabaseManager.cropDataDao.loadAll().cropDataById.isEmpty());

        // Opened without the caller's saved state, the crop screen still loads the photo, and
        // Cancel then ends at home.
        main.replaceFragment(R.id.mainFrameContent, CropImageFragment.newInstanceWithState(null, 2, 0, null));
        CropImageFragment stateless = (CropImageFragment) shown(main);
        // firstLoad turns false once the photo has loaded.
        waitFor(() -> !stateless.firstLoad);
        stateless.getView().findViewById(R.id.buttonCancel).performClick();
        waitFor(() -> shown(main) instanceof HomeFragment);
    }

    private void seedAlbumWithPhoto() throws Exception {
        // Granting the read permissions lets the app read the seeded file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FolderUtils.getReadPermissions());
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/trip");
        dir.mkdirs();
        // A blank bitmap is enough; only its 1000x800 size is checked.
        Bitmap bitmap = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The album as the album screens store it: one custom album holding the photo.
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        Album2 album = new Album2(0);
        album.title = "Trip";
        album.photoCount = 1;
        albumId = DatabaseManager.albumDao.insertAlbum(album);
        SQLiteStatement insert = DatabaseManager.photoDao.prepareInsert();
        DatabaseManager.photoDao.insertRow(albumId, "a.png", dir.getAbsolutePath(), 0, 0, insert);
    }

    private static ActivityController<MainActivity> startFromLauncher() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /** Home, the album's thumbnail, then the first photo's crop button; waits for the bitmap. */
    private static CropImageFragment openCropScreen(MainActivity main) throws Exception {
        // Expects the start screen to be showing; pressing start opens home.
        shown(main).getView().findViewById(R.id.btnStart).performClick();
        // The first child fragment of home is taken as the album list; get(0) throws when home has
        // none.
        Fragment list = shown(main).getChildFragmentManager().getFragments().get(0);
        RecyclerView albums = list.getView().findViewById(R.id.photo_grid);
        // The album grid fills later, so the test polls for its first item.
        waitFor(() -> albums.getChildCount() > 0);
        albums.getChildAt(0).findViewById(R.id.thumbnail).performClick();
        waitFor(() -> firstItem(main) != null);
        firstItem(main).findViewById(R.id.btnCrop).performClick();
        CropImageFragment crop = (CropImageFragment) shown(main);
        waitFor(() -> !crop.firstLoad);
        return crop;
    }

    /**
     * Returns null while the edit screen isn't shown or has no view, and getChildAt gives null
     * while its grid is empty.
     */
    private static View firstItem(MainActivity main) {
        Fragment edit = shown(main);
        if (!(edit instanceof EditAlbumFragment) || edit.getView() == null) {
            return null;
        }
        RecyclerView photos = edit.getView().findViewById(R.id.photo_grid);
        return photos.getChildAt(0);
    }

    /**
     * Down at the centre, four moves 20 ms apart, then up at 100 ms; with dx -40 the moves reach
     * x-10, x-20, x-30 and x-40.
     */
    private static void drag(View view, float dx) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, x + dx * step / 4, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    private static Fragment shown(MainActivity main) {
        // Idling first applies pending fragment transactions, so the frame's current fragment is
        // returned.
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 150 polls of 30 ms, about 4.5 s plus idling; sleeping lets other threads finish
        // while idling runs what they post.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
        // Fails the test if the condition is still false after the last poll.
        assertTrue(done.getAsBoolean());
    }
}
