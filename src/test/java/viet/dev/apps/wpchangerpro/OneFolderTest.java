/*
 * Drives the app through its screens as a user would, chaining helpers. start() goes from the
 * splash screen to the home page's folder tab, and startPremium() adds the purchase; openPicker,
 * addAlbum and openGrid build on these to reach the picker, a new album and its photo grid. Work
 * done off the main thread is awaited with waitFor, which idles the main looper between polls, and
 * each click idles it once so posted screen changes are in place before the next lookup. leave()
 * shares the started controllers and the bus recorder with the tests; it destroys what is still
 * alive and clears sticky events and owned purchases so nothing carries into the next test.
 */
package viet.dev.apps.wpchangerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import viet.dev.apps.wpchangerpro.activities.MainActivity;
import viet.dev.apps.wpchangerpro.activities.SplashActivity;
import viet.dev.apps.wpchangerpro.live.MyWallpaperService;

/**
 * One-folder albums, each job from the app's start on folders of real PNG files on the device's
 * storage: "Trip" (a, b, c) and "Notes" (n). The one-folder screens are premium, so each test first
 * buys the weekly plan through the app's own gate and premium screen, with the store stand-in
 * reporting the purchase. The wallpaper service is not run: its start is the sticky
 * ActiveStateEvent it posts, and what the app asks of it is read off the event bus.
 */
@RunWith(RobolectricTestRunner.class)
public class OneFolderTest {
    /**
     * Holds every MainActivity controller made by start(), so leave() can tear down the ones a
     * test did not destroy itself.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    /**
     * Registered in writeFolders and unregistered in leave(); the tests read events the app posted
     * back through its last(type) lookups.
     */
    private final AlbumsTest.BusRecorder bus = new AlbumsTest.BusRecorder();
    private File trip;
    private File notes;

    @Before
    public void writeFolders() throws Exception {
        // This is the external storage root under Robolectric; Trip and Notes are made directly
        // under it, and the picker's top level lists them there.
        File storage = Environment.getExternalStorageDirectory();
        trip = new File(storage, "Trip");
        notes = new File(storage, "Notes");
        png(new File(trip, "a.png"), Color.RED);
        png(new File(trip, "b.png"), Color.GREEN);
        png(new File(trip, "c.png"), Color.BLUE);
        png(new File(notes, "n.png"), Color.BLACK);
        // Granted before any activity is built, so the app starts with photo access already in
        // place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Set before any activity starts, with the product premium_weekly; leave() passes null to
        // undo it.
        i8.setOwnedPurchasesForTest(Collections.singletonList(new Purchase(
                "{\"productId\":\"premium_weekly\",\"purchaseToken\":\"token-1\"}", "signature")));
        EventBus.getDefault().register(bus);
    }

    @After
    public void leave() {
        for (ActivityController<MainActivity> controller : started) {
            // pageListsAlbumsDeletesAfterConfirmAndChangesNow destroys its first activity itself,
            // and that controller is not driven through pause again here.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        EventBus.getDefault().unregister(bus);
        // The ActiveStateEvent from wallpaperStarts is sticky on the process-wide default bus and
        // would otherwise be delivered to the next test's subscribers as they register.
        EventBus.getDefault().removeAllStickyEvents();
        i8.setOwnedPurchasesForTest(null);
    }

    private static void png(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        // A 4×4 bitmap filled with one color is enough for a real, decodable PNG file.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Background work runs on other threads: idles the main looper until done, for 3 s at most. */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
        // One more idle after the loop lets main-thread work posted during the last sleep run
        // before the final check, which fails the test once 100 polls of 30 ms have passed.
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    private static Fragment shown(MainActivity main) {
        // Idling first commits any pending fragment transaction, so the lookup in mainFrameContent
        // finds the screen the last click opened.
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
    }

    private static void click(View view) {
        view.performClick();
        // Idling runs whatever the click posted to the main thread before the caller looks at the
        // result.
        ShadowLooper.idleMainLooper();
    }

    private static void click(Fragment screen, int id) {
        click(screen.getView().findViewById(id));
    }

    /** The laid-out row at position, as a user scrolled to it. */
    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // findViewHolderForAdapterPosition only finds laid-out rows, so after scrolling the list
        // is measured and laid out at a fixed 720×1280. A position that is still not bound gives
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static ItemAlbumBinding albumRow(OneFolderFragment page, int position) {
        // Casts the holder to AlbumViewHolder and its binding to ItemAlbumBinding, the row layout
        // of the one-folder page.
        return (ItemAlbumBinding) ((AlbumViewHolder) row(page.photoGrid, position)).binding;
    }

    private static int albumAt(OneFolderFragment page, File folder) {
        for (int i = 0; i < page.adapter.getItemCount(); i++) {
            // Folder albums are titled with the folder's full path, as
            // pickAFolderBrowsingTheDeviceTree asserts, so the path finds the row; -1 means no
            // row, which the delete check relies on.
            if (folder.getPath().equals(page.adapter.getItem(i).title)) {
                return i;
            }
        }
        return -1;
    }

    private static int photoAt(EditOneFolderFragment grid, String name) {
        for (int i = 0; i < grid.adapter.getItemCount(); i++) {
            // Returns the first photo whose file name matches, or -1 when the grid does not list
            // it.
            if (grid.adapter.getPhoto(i).fileName.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static CropViewBinding cell(EditOneFolderFragment grid, String name) {
        return ((EditOneFolderFragment.PhotoAdapter.PhotoViewHolder) row(grid.photoGrid, photoAt(grid, name))).binding;
    }

    /** From the launcher to the home screen's one-folder page. */
    private MainActivity start() {
        // MainActivity is built from the splash screen's next started intent, so it gets whatever
        // the splash put in it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        started.add(controller);
        MainActivity main = controller.get();
        // The start screen is pressed through only if it is the one shown.
        if (shown(main) instanceof StartFragment) {
            click(shown(main), R.id.btnStart);
        }
        click(shown(main), R.id.btnTabFolders);
        return main;
    }

    private static OneFolderFragment page(MainActivity main) {
        // HomeFragment keeps its pages in an array, and PAGE_FOLDERS indexes the one-folder page.
        return (OneFolderFragment) ((HomeFragment) shown(main)).pages[HomeFragment.PAGE_FOLDERS];
    }

    /** Add asks for premium; the user upgrades, buys the weekly plan and comes back to the page. */
    private MainActivity startPremium() throws Exception {
        MainActivity main = start();
        // Add on the folder page opens a dialog. Its Upgrade button opens the premium screen, and
        // Buy Weekly starts the purchase. waitFor holds until main reports isBusy, then Close
        // returns home, where the folders tab is selected again.
        click(page(main), R.id.add_photos_button);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnUpgrade));
        click(shown(main), R.id.btnBuyWeekly);
        waitFor(main::isBusy);
        click(shown(main), R.id.btnClose);
        click(shown(main), R.id.btnTabFolders);
        return main;
    }

    private static FolderSelectFragment openPicker(MainActivity main) throws Exception {
        click(page(main), R.id.add_photos_button);
        FolderSelectFragment picker = (FolderSelectFragment) shown(main);
        // Waits for both a cleared loading flag and at least one row, because the tree is read off
        // the main thread.
        waitFor(() -> !picker.loading && picker.adapter.getItemCount() > 0);
        return picker;
    }

    private static void openFolder(FolderSelectFragment picker, String name) {
        for (int i = 0; i < picker.adapter.getItemCount(); i++) {
            if (picker.adapter.getItem(i).getName().equals(name)) {
                // The row is scrolled into view and laid out first, so its itemView exists to be
                // clicked.
                click(row(picker.recyclerView, i).itemView);
                return;
            }
        }
        // Fails with the folder's name when no row matches, rather than clicking nothing.
        throw new AssertionError("no folder " + name);
    }

    private static List<String> names(FolderSelectFragment picker) {
        List<String> names = new ArrayList<>();
        for (FileEntity item : picker.adapter.items) {
            names.add(item.getName());
        }
        return names;
    }

    private static List<String> names(EditOneFolderFragment grid) {
        List<String> names = new ArrayList<>();
        for (Photo photo : grid.adapter.photos) {
            names.add(photo.fileName);
        }
        return names;
    }

    /** Picks the folder as a one-folder album, then goes back to the home page. */
    private static void addAlbum(MainActivity main, String name) throws Exception {
        FolderSelectFragment picker = openPicker(main);
        openFolder(picker, name);
        click(picker, R.id.btnDone);
        // Done replaces the picker with the new album's photo grid, which fills in once its photos
        // are read.
        EditOneFolderFragment grid = (EditOneFolderFragment) shown(main);
        waitFor(() -> grid.adapter.getItemCount() > 0);
        // Back leaves the grid, and the folders tab is clicked again so callers find the
        // one-folder page as start() leaves it.
        click(grid, R.id.btnBack);
        click(shown(main), R.id.btnTabFolders);
    }

    /** The album's photo grid, opened from its thumbnail on the home page. */
    private static EditOneFolderFragment openGrid(MainActivity main, File folder) throws Exception {
        OneFolderFragment page = page(main);
        click(albumRow(page, albumAt(page, folder)).thumbnail);
        EditOneFolderFragment grid = (EditOneFolderFragment) shown(main);
        waitFor(() -> grid.adapter.getItemCount() > 0);
        return grid;
    }

    /** What the wallpaper engine posts when it starts; the app hears it on the bus. */
    private static void wallpaperStarts() {
        // Posted sticky, so a subscriber that registers after this call still receives it; idling
        // delivers it to main-thread subscribers.
        EventBus.getDefault().postSticky(new ActiveStateEvent(true));
        ShadowLooper.idleMainLooper();
    }

    private static void assertChooserOpened(MainActivity main) throws Exception {
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent from the queue, so a later check sees only
        // newer starts.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", chooser.getAction());
        // The chooser must point at the app's own MyWallpaperService through the live wallpaper
        // component extra.
        assertEquals(new ComponentName(main, MyWallpaperService.class),
                chooser.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));
    }

    @Test
    public void pickAFolderBrowsingTheDeviceTree() throws Exception {
        MainActivity main = startPremium();
        FolderSelectFragment picker = openPicker(main);
        // Only membership is checked here; the exact order is asserted after the sort is chosen.
        assertTrue(names(picker).containsAll(List.of("Trip", "Notes")));

        openFolder(picker, "Trip");
        assertEquals(trip.getPath(), picker.currentFolderText.getText().toString());
        assertEquals(3, picker.adapter.getItemCount());
        // Sorting by name, descending, reloads the tree and stays in the open folder.
        click(picker, R.id.btnSort);
        picker.sortPopup.popup.popupWindow.performItemClick(2);
        waitFor(() -> !picker.loading);
        assertEquals(List.of("c.png", "b.png", "a.png"), names(picker));
        assertEquals(trip.getPath(), picker.currentFolderText.getText().toString());

        click(picker, R.id.btnBack);
        // The descending order stays after leaving Trip: Trip sorts before Notes.
        assertEquals(List.of("Trip", "Notes"), names(picker));
        // A folder made meanwhile shows after a refresh.
        png(new File(trip.getParentFile(), "Later/l.png"), Color.WHITE);
        click(picker, R.id.btnRefresh);
        waitFor(() -> !picker.loading && picker.adapter.getItemCount() > 0);
        // Later, made in the storage root, sorts last in descending order: T, N, L.
        assertEquals(List.of("Trip", "Notes", "Later"), names(picker));

        openFolder(picker, "Trip");
        click(picker, R.id.btnDone);
        EditOneFolderFragment grid = (EditOneFolderFragment) shown(main);
        waitFor(() -> grid.adapter.getItemCount() == 3);
        click(grid, R.id.btnBack);
        click(shown(main), R.id.btnTabFolders);
        OneFolderFragment page = page(main);
        assertEquals(1, page.adapter.getItemCount());
        Album2 album = page.adapter.getItem(0);
        assertTrue(album.isTyped());
        assertEquals(trip.getPath(), album.title);
        // The cover is the folder's first photo in the order shown.
        assertEquals(new File(trip, "c.png").getPath(), album.coverPath);
        // The album is stored among the database's folder albums.
        assertEquals(1, DatabaseManager.albumDao.loadAlbums(-1).folderAlbums.size());
    }

    @Test
    public void pageListsAlbumsDeletesAfterConfirmAndChangesNow() throws Exception {
        MainActivity first = startPremium();
        addAlbum(first, "Notes");
        addAlbum(first, "Trip");
        // The first activity is destroyed here, and leave() skips it because isDestroyed is then
        // true.
        started.get(0).pause().stop().destroy();

        // Started again, the page lists the albums from the database with cover and folder.
        MainActivity main = start();
        OneFolderFragment page = page(main);
        // On this second start both rows come from the database, loaded off the main thread.
        waitFor(() -> page.adapter.getItemCount() == 2);
        ItemAlbumBinding tripRow = albumRow(page, albumAt(page, trip));
        assertNotNull(tripRow.thumbnail.getDrawable());
        assertEquals(trip.getPath(), tripRow.titleText.getText().toString());

        click(albumRow(page, albumAt(page, notes)).deleteButton);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Negative keeps both rows; only the positive button deletes.
        click(confirm.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(2, page.adapter.getItemCount());
        click(albumRow(page, albumAt(page, notes)).deleteButton);
        confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, page.adapter.getItemCount());
        assertEquals(-1, albumAt(page, notes));
        // The delete reaches the database too: one folder album is left.
        assertEquals(1, DatabaseManager.albumDao.loadAlbums(-1).folderAlbums.size());

        // With the wallpaper on this album, the row offers "change now", which asks the service.
        wallpaperStarts();
        // Trip is the only row left, so position 0 is its row.
        click(albumRow(page, 0).startButton);
        // Waits until main takes this album as the current one.
        waitFor(() -> main.isCurrentPhoto(page.adapter.getItem(0).id));
        // The service's answer to the switch ends the wait.
        EventBus.getDefault().post(new LoadState(true, false));
        ShadowLooper.idleMainLooper();
        assertFalse(main.progressDialog.isShowing());
        ItemAlbumBinding current = albumRow(page, 0);
        // As the current album, the row swaps its start button for the load button.
        assertEquals(View.VISIBLE, current.loadButton.getVisibility());
        assertEquals(View.GONE, current.startButton.getVisibility());
        click(current.loadButton);
        // Load asks the service through ChangeNowEvent and shows the progress dialog until another
        // LoadState arrives.
        assertNotNull(bus.last(ChangeNowEvent.class));
        assertTrue(main.progressDialog.isShowing());
        EventBus.getDefault().post(new LoadState(true, true));
        ShadowLooper.idleMainLooper();
        assertFalse(main.progressDialog.isShowing());
    }

    @Test
    public void gridSortsRefreshesMarksCurrentClearsAndOpensCrop() throws Exception {
        // A crop of b.png saved in an earlier session.
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        DatabaseManager.cropDataDao.save(new CropData(-1, trip.getPath(), "b.png", new AspectRatio(2, 3), null));
        MainActivity main = startPremium();
        addAlbum(main, "Trip");
        EditOneFolderFragment grid = openGrid(main, trip);
        Album2 album = grid.album;

        assertEquals("3 photos", ((TextView) grid.getView().findViewById(R.id.tvNumPhoto)).getText().toString());
        String cover = new File(album.coverPath).getName();
        for (String name : List.of("a.png", "b.png", "c.png")) {
            // The name is the assertion message; only the cover's cell shows the current flag
            // before anything is started.
            assertEquals(name, name.equals(cover) ? View.VISIBLE : View.GONE, cell(grid, name).flagCurrent.getVisibility());
        }

        CropViewBinding cropped = cell(grid, "b.png");
        // The saved crop for b.png marks its crop button selected.
        assertTrue(cropped.cropButton.isSelected());
        click(cropped.clearCropButton);
        // The wait is on the adapter's b.png photo losing its crop data.
        waitFor(() -> !grid.adapter.getPhoto(photoAt(grid, "b.png")).hasCropData());
        assertEquals(View.GONE, cell(grid, "b.png").clearCropButton.getVisibility());
        assertEquals(main.getString(R.string.msg_cleared_crop_data), ShadowToast.getTextOfLatestToast());
        // The only saved crop is gone from the database as well.
        assertTrue(DatabaseManager.cropDataDao.loadAll().cropDataById.isEmpty());

        click(grid, R.id.btnSort);
        // Popup item 1 sorts ascending by name (a, b, c), and the choice is saved on the album as
        // sortType 1.
        grid.sortPopup.popup.popupWindow.performItemClick(1);
        waitFor(() -> grid.adapter.getItemCount() == 3);
        assertEquals(List.of("a.png", "b.png", "c.png"), names(grid));
        assertEquals(1, DatabaseManager.albumDao.loadAlbums(-1).folderAlbums.get(0).sortType);

        png(new File(trip, "d.png"), Color.YELLOW);
        click(grid, R.id.btnRefresh);
        waitFor(() -> grid.adapter.getItemCount() == 4);
        // d.png, written after the load, shows only after Refresh and sorts last by name.
        assertEquals(List.of("a.png", "b.png", "c.png", "d.png"), names(grid));

        // Start on a cell with the wallpaper off opens the chooser; once it runs, that photo of
        // this album is the current one.
        click(cell(grid, "c.png").startNowButton);
        assertChooserOpened(main);
        // The photo is stored as soon as the chooser opens; the album id follows only once the
        // wallpaper starts.
        assertEquals(new File(trip, "c.png").getPath(), main.getPrefString("live_wp_current_photo"));
        wallpaperStarts();
        waitFor(() -> main.getPrefLong("live_wp_current_id_album") == album.id);
        assertEquals(View.VISIBLE, cell(grid, "c.png").flagCurrent.getVisibility());
        assertEquals(View.GONE, cell(grid, cover).flagCurrent.getVisibility());

        click(cell(grid, "c.png").cropButton);
        Fragment crop = shown(main);
        assertTrue(crop instanceof CropImageFragment);
        assertEquals(trip.getPath(), crop.getArguments().getString("EXTRA_FOLDER_PATH"));
        // 2 is c.png's position in the order a, b, c, d.
        assertEquals(2, crop.getArguments().getInt("EXTRA_POS_PHOTO_LIVE"));
    }

    @Test
    public void gridAndDetailReopenedShowPhotosWrittenIntoTheFolderMeanwhile() throws Exception {
        MainActivity main = startPremium();
        addAlbum(main, "Trip");
        AlbumPhotos cached = main.getCachedPage(trip.getPath());
        EditOneFolderFragment grid = openGrid(main, trip);
        assertEquals(3, grid.adapter.getItemCount());
        // Opening the grid with the folder unchanged keeps the very same cached page object.
        assertSame(cached, main.getCachedPage(trip.getPath()));
        click(grid, R.id.btnBack);

        // A photo written into the folder a while later: the grid reopened lists it.
        png(new File(trip, "d.png"), Color.YELLOW);
        // The folder's own modified time is moved 2000 ms on, so it differs from the time seen at
        // the earlier load.
        trip.setLastModified(trip.lastModified() + 2000);
        EditOneFolderFragment again = openGrid(main, trip);
        waitFor(() -> again.adapter.getItemCount() == 4);

        png(new File(trip, "e.png"), Color.WHITE);
        trip.setLastModified(trip.lastModified() + 2000);
        // Row 0 opens the detail view, which also reads the folder again and lists e.png, for 5
        // photos.
        click(row(again.photoGrid, 0).itemView);
        DetailOneFolderFragment detail = (DetailOneFolderFragment) shown(main);
        waitFor(() -> detail.adapter.getCount() == 5);
    }

    @Test
    public void detailStepsTransformsAndSetsTheShownPhoto() throws Exception {
        MainActivity main = startPremium();
        addAlbum(main, "Trip");
        EditOneFolderFragment grid = openGrid(main, trip);
        long albumId = grid.album.id;
        click(row(grid.photoGrid, 1).itemView);
        DetailOneFolderFragment detail = (DetailOneFolderFragment) shown(main);
        waitFor(() -> detail.adapter.getCount() == 3);
        // The pager opens on the clicked row, position 1.
        assertEquals(1, detail.pager.getCurrentItem());
        Photo second = detail.adapter.getItem(1);
        assertEquals(second.getPath(), detail.pathView.getText().toString());

        click(detail, R.id.detail_photo_btnNext);
        assertEquals(2, detail.pager.getCurrentItem());
        assertEquals(detail.adapter.getItem(2).getPath(), detail.pathView.getText().toString());
        // At the last of the three photos the Next button is not visible.
        assertFalse(detail.nextButton.getVisibility() == View.VISIBLE);
        click(detail, R.id.detail_photo_btnPrevious);
        assertEquals(1, detail.pager.getCurrentItem());

        click(detail, R.id.detail_photo_btnTransformer);
        detail.popupMenu.popupWindow.performItemClick(2);
        assertEquals(PopupStyles.TRANSFORMERS[2].id, main.getPrefInt("pref_transform_id", 6));

        // The wallpaper is off: the shown photo is stored and the chooser opens.
        click(detail, R.id.btnStartNow);
        assertChooserOpened(main);
        assertEquals(second.getPath(), main.getPrefString("live_wp_current_photo"));
        assertEquals(second.index, main.getPrefInt("live_wp_current_id_photo"));
        // Once it runs, the album is its source and the photo shows as current.
        wallpaperStarts();
        waitFor(() -> main.getPrefLong("live_wp_current_id_album") == albumId);
        assertEquals(View.VISIBLE, detail.currentFlag.getVisibility());

        // Running on this album, the shown photo goes straight to the service.
        click(detail, R.id.detail_photo_btnNext);
        Photo third = detail.adapter.getItem(2);
        // No chooser opens this time: a PhotoChangeEvent carries the third photo's path and index.
        click(detail, R.id.btnStartNow);
        PhotoChangeEvent change = bus.last(PhotoChangeEvent.class);
        assertEquals(third.getPath(), change.photoPath);
        assertEquals(third.index, change.photoId);

        click(detail, R.id.detail_photo_btnBack);
        assertTrue(shown(main) instanceof EditOneFolderFragment);
    }

    @Test
    public void startMakesTheAlbumTheWallpaperSource() throws Exception {
        MainActivity main = startPremium();
        addAlbum(main, "Notes");
        addAlbum(main, "Trip");
        OneFolderFragment page = page(main);
        Album2 tripAlbum = page.adapter.getItem(albumAt(page, trip));
        Album2 notesAlbum = page.adapter.getItem(albumAt(page, notes));

        // The wallpaper is off: the album's photo is stored and the chooser opens.
        click(albumRow(page, albumAt(page, trip)).startButton);
        assertChooserOpened(main);
        assertEquals(tripAlbum.coverPath, main.getPrefString("live_wp_current_photo"));
        // With the wallpaper off, no PhotoSelectedEvent is posted and the choice waits in
        // preferences.
        assertNull(bus.last(PhotoSelectedEvent.class));
        // Once the wallpaper runs, the picked album is its source.
        wallpaperStarts();
        waitFor(() -> main.getPrefLong("live_wp_current_id_album") == tripAlbum.id);
        assertEquals(View.VISIBLE, albumRow(page, albumAt(page, trip)).loadButton.getVisibility());

        // The wallpaper runs: another album is handed to it on the bus.
        click(albumRow(page, albumAt(page, notes)).startButton);
        waitFor(() -> bus.last(PhotoSelectedEvent.class) != null);
        // The event carries the Notes album's id, and the stored preference follows it.
        assertEquals(notesAlbum.id, bus.last(PhotoSelectedEvent.class).getAlbumId());
        assertEquals(notesAlbum.id, main.getPrefLong("live_wp_current_id_album"));
        // Afterwards the Notes row sits at position 0.
        assertEquals(0, albumAt(page, notes));
    }

    @Test
    public void aStartWaitingForTheWallpaperKeepsItsAlbumWhenARowAboveIsDeleted() throws Exception {
        MainActivity main = startPremium();
        addAlbum(main, "Notes");
        addAlbum(main, "Trip");
        OneFolderFragment page = page(main);
        // Position 1 holds the album to start, and the row above it is deleted while the chooser
        // is open.
        Album2 below = page.adapter.getItem(1);
        click(albumRow(page, 1).startButton);
        assertChooserOpened(main);
        click(albumRow(page, 0).deleteButton);
        click(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        wallpaperStarts();
        // The stored album is the started one, matched by its id rather than by position 1, which
        // holds nothing once the delete moves that row up to 0.
        waitFor(() -> main.getPrefLong("live_wp_current_id_album") == below.id);
    }
}
