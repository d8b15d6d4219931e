/*
 * Drives the app under Robolectric the way a user would and checks each album job against the
 * database, the preferences, toasts and the EventBus. Each test reaches home through startHome,
 * which goes from SplashActivity's started intent into MainActivity and taps Start. It then acts
 * through views, dialogs and fragment fields, and checks the DAO results afterwards. Most steps
 * idle the main looper after a click because fragment commits and click effects are posted.
 * Background loads are awaited with waitFor. Photos are PNGs written under Pictures/Trip on
 * external storage. The controller and the bus recorder are shared with tearDown, which releases
 * them after each test.
 */
package viet.dev.apps.wpchangerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import viet.dev.apps.wpchangerpro.activities.MainActivity;
import viet.dev.apps.wpchangerpro.activities.SplashActivity;
import viet.dev.apps.wpchangerpro.live.MyWallpaperService;

/**
 * The album jobs, each driven from the launcher through the home screen's album list, on PNG files
 * written to the device's storage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class AlbumsTest {
    /**
     * Set by startHome; tearDown takes the activity through pause, stop and destroy so no activity
     * outlives its test.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Registered only by the test that checks what is posted on the bus; tearDown unregisters it
     * if it is still registered.
     */
    private final BusRecorder bus = new BusRecorder();

    /** Records what the app posts on the bus, as the wallpaper service would receive it. */
    public static class BusRecorder {
        /**
         * Every event delivered while registered, oldest first; nothing clears it, since a fresh
         * recorder is made for each test instance.
         */
        public final List<Object> events = new ArrayList<>();

        /**
         * With Object as the parameter type, the default EventBus hands this subscriber every
         * posted event class, so one method records them all.
         */
        @Subscribe
        public void onEvent(Object event) {
            events.add(event);
        }

        /**
         * Walks from the newest event back, so it returns the most recent instance of the type
         * (subclasses match too through isInstance), or null if none was posted.
         */
        public <T> T last(Class<T> type) {
            for (int i = events.size() - 1; i >= 0; i--) {
                if (type.isInstance(events.get(i))) {
                    return type.cast(events.get(i));
                }
            }
            return null;
        }
    }

    @After
    public void tearDown() {
        i8.setOwnedPurchasesForTest(null);
        // The default bus is a process-wide singleton, so a sticky ActiveStateEvent left here
        // would make the next test's activity see a running wallpaper.
        EventBus.getDefault().removeAllStickyEvents();
        // Only one test registers the recorder; the check keeps tearDown from unregistering a
        // subscriber the bus never had.
        if (EventBus.getDefault().isRegistered(bus)) {
            EventBus.getDefault().unregister(bus);
        }
        // Stays null when a test fails before startHome builds the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    // ---- helpers ----

    private static void idle() {
        // Runs every task already queued on the main looper, such as posted clicks, fragment
        // transactions and results handed back from background work.
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until the condition holds, for at most about five seconds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of idle plus a 50 ms sleep, about five seconds. The sleep lets
        // background threads finish and post to the main looper.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        // One last idle delivers anything posted during the final sleep before the condition is
        // judged; a condition still false fails with "timed out".
        idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static File writePng(File folder, String name, int color) throws Exception {
        // An 8 by 8 image stamped with the current time, so it sorts as the newest file by date.
        return writePng(folder, name, color, 8, System.currentTimeMillis());
    }

    /**
     * The side sets the byte size of the file (a single-colour PNG grows with its side), and the
     * timestamp sets its date, which is what the size and date sorts compare.
     */
    private static File writePng(File folder, String name, int color, int side, long modified) throws Exception {
        // Creates Pictures/Trip on first use; the file write would fail without the folder.
        folder.mkdirs();
        File file = new File(folder, name);
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect; the pixel colour survives
            // for the thumbnail check that reads back a green pixel.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Overrides the time of writing so date order is fixed and does not depend on how fast the
        // files were written.
        file.setLastModified(modified);
        return file;
    }

    private static File trip() {
        // The folder the picker reaches from the storage root by tapping Pictures and then Trip.
        return new File(Environment.getExternalStorageDirectory(), "Pictures/Trip");
    }

    /**
     * In Pictures/Trip: a.png red, b.png green, c.png blue. By size b < c < a, by date c < a < b.
     */
    private static void writeTrip() throws Exception {
        // Name order gives a, b, c. Sides 300, 4 and 40 give size order b, c, a. Dates of 1e9, 2e9
        // and 3e9 ms give date order c, a, b.
        writePng(trip(), "a.png", Color.RED, 300, 2_000_000_000L);
        writePng(trip(), "b.png", Color.GREEN, 4, 3_000_000_000L);
        writePng(trip(), "c.png", Color.BLUE, 40, 1_000_000_000L);
    }

    private static void grantStorage() {
        // Grants both the newer media permission and the older storage one, so whichever one the
        // app checks on the emulated API level is held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static Fragment shown(MainActivity main) {
        // Idles first so a just-requested screen change is committed before the current fragment
        // in mainFrameContent is looked up.
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
    }

    private static void click(View root, int id) {
        // Idles after the click so whatever the click posted, such as a dialog, a fragment swap or
        // a toast, has happened before the caller asserts.
        root.findViewById(id).performClick();
        idle();
    }

    /** Launcher, start screen, its start button; returns on home with the album list loaded. */
    private MainActivity startHome() throws Exception {
        // setup() runs create, start and resume; the splash screen's next intent is taken and
        // replayed so MainActivity starts with whatever that intent carries.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Kept in the field so tearDown can destroy this activity.
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        // The first screen shown has btnStart; tapping it must land on HomeFragment.
        click(shown(main).getView(), R.id.btnStart);
        assertTrue(shown(main) instanceof HomeFragment);
        // The album count reads -1 until the list has loaded, so waiting for it to change means
        // home's data is ready.
        waitFor(() -> main.getPrimaryCount() != -1);
        return main;
    }

    private static AlbumListFragment albumList(MainActivity main) throws InterruptedException {
        // The albums page of home may not exist yet, or may have no view yet, so the wait checks
        // the page and its view together before casting.
        waitFor(() -> shown(main) instanceof HomeFragment
                && ((HomeFragment) shown(main)).pages[HomeFragment.PAGE_ALBUMS] != null
                && ((HomeFragment) shown(main)).pages[HomeFragment.PAGE_ALBUMS].getView() != null);
        return (AlbumListFragment) ((HomeFragment) shown(main)).pages[HomeFragment.PAGE_ALBUMS];
    }

    /** Lays out a list so the row at position exists as a view. */
    private static View row(RecyclerView list, int position) {
        // Scrolls to the row and then forces a 720 by 1280 measure and layout, so the row is bound
        // and findViewHolderForAdapterPosition can return it; without a layout pass the holder
        // would be null and the assertion below would fail.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    private static View albumRow(MainActivity main, int position) {
        try {
            // Turns the checked InterruptedException into an AssertionError so this can run inside
            // a BooleanSupplier passed to waitFor, which cannot throw checked exceptions.
            return row(albumList(main).getView().findViewById(R.id.photo_grid), position);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Pages of the pager that are drawn; each one off its rest place is rotated. */
    private static int drawnPages(ViewGroup pager) {
        // Counts children with alpha above 0 as drawn. For each one it checks that the page
        // resting at the pager's scrollX is unrotated and every other drawn page is rotated; the
        // two booleans must agree.
        int drawn = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getAlpha() > 0f) {
                drawn++;
                assertEquals(page.getLeft() == pager.getScrollX(), page.getRotation() == 0f);
            }
        }
        return drawn;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Types the name into dialog_create_album and presses OK. */
    private static void enterName(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.edAlbumName)).setText(name);
        // Presses OK without checking the dialog closed; a refused name leaves it showing, which
        // callers assert.
        dialog.findViewById(R.id.btnOk).performClick();
        idle();
    }

    private static void confirm() {
        // Takes the newest AlertDialog, so it confirms whichever question the last action raised.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** From home: the add button, a name, OK; returns the album editor that opens. */
    private static EditAlbumFragment createAlbum(MainActivity main, String name) throws Exception {
        // From home the add button opens the name dialog. Without premium this works only while no
        // album exists, because a second tap shows the upgrade notice instead.
        click(albumList(main).getView(), R.id.add_photos_button);
        enterName(ShadowDialog.getLatestDialog(), name);
        Fragment editor = shown(main);
        assertTrue(editor instanceof EditAlbumFragment);
        return (EditAlbumFragment) editor;
    }

    private static SelectPhotoFragment picker(MainActivity main) throws Exception {
        Fragment fragment = shown(main);
        assertTrue(fragment instanceof SelectPhotoFragment);
        SelectPhotoFragment select = (SelectPhotoFragment) fragment;
        // The folder scan runs in the background; the wait is for loading to end with at least one
        // row, here the folders of the storage root.
        waitFor(() -> !select.loading && select.adapter.getItemCount() > 0);
        return select;
    }

    private static int indexOf(SelectPhotoFragment select, String name) {
        // Linear search by file or folder name in the current listing. A miss returns -1, which
        // then fails in row with "no row -1".
        for (int i = 0; i < select.adapter.getItemCount(); i++) {
            if (name.equals(select.adapter.getItem(i).getName())) {
                return i;
            }
        }
        return -1;
    }

    /** In the picker, from the storage root down to Pictures/Trip. */
    private static RecyclerView openTrip(SelectPhotoFragment select) {
        RecyclerView recycler = select.getView().findViewById(R.id.recycler);
        // The index is looked up only after the previous click has idled, because each folder tap
        // replaces the adapter's contents.
        row(recycler, indexOf(select, "Pictures")).performClick();
        idle();
        row(recycler, indexOf(select, "Trip")).performClick();
        idle();
        return recycler;
    }

    private static void tapPhoto(RecyclerView recycler, int position) {
        // The click goes to the image inside the cell, where selection is handled; tapping it
        // again on a photo already in the album is refused with a toast.
        row(recycler, position).findViewById(R.id.image).performClick();
        idle();
    }

    /** Storage granted: a new album "Trip" holding the photos of Pictures/Trip picked by position; back on its editor. */
    private static EditAlbumFragment albumWithPhotos(MainActivity main, int... positions) throws Exception {
        // Positions are adapter positions in Trip under the current sort. In name order (sort 0)
        // positions 0, 1 and 2 are a.png, b.png and c.png.
        EditAlbumFragment editor = createAlbum(main, "Trip");
        click(editor.getView(), R.id.add_photos_button);
        SelectPhotoFragment select = picker(main);
        RecyclerView recycler = openTrip(select);
        for (int position : positions) {
            tapPhoto(recycler, position);
        }
        // Done returns to the editor asynchronously. The second wait holds until the adapter has
        // one photo per requested position.
        click(select.getView(), R.id.btnDone);
        waitFor(() -> shown(main) instanceof EditAlbumFragment);
        EditAlbumFragment back = (EditAlbumFragment) shown(main);
        waitFor(() -> back.photoAdapter != null && back.photoAdapter.getItemCount() == positions.length);
        return back;
    }

    private static ArrayList<Photo> storedPhotos(MainActivity main, long albumId) {
        // An album with no stored photos loads as null; callers get an empty list instead, so
        // isEmpty checks work.
        PhotoAlbum stored = DatabaseManager.photoDao.loadByAlbum(main, albumId);
        return stored == null ? new ArrayList<>() : stored.photos;
    }

    private static Album2 storedAlbum(long albumId) {
        return DatabaseManager.albumDao.loadAlbum(albumId);
    }

    /** An album made in an earlier session, holding these photos; the first is its cover. */
    private static long seedAlbum(String title, File... photos) {
        // Called first because seeding runs before startHome creates any activity, and the DAOs
        // are used straight after; the crop test does the same.
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        // The album starts with id 0 and insertAlbum returns the real id. Cover and count are set
        // here because no picker flow runs to set them.
        Album2 album = new Album2(0);
        album.title = title;
        album.coverPath = photos[0].getAbsolutePath();
        album.photoCount = photos.length;
        long id = DatabaseManager.albumDao.insertAlbum(album);
        for (int i = 0; i < photos.length; i++) {
            // Positions are 1-based in insertion order, so the first file passed gets 1 and
            // matches the cover chosen above.
            DatabaseManager.photoDao.insertRow(id, photos[i].getName(), photos[i].getParent(), i + 1, 0,
                    DatabaseManager.photoDao.prepareInsert());
        }
        return id;
    }

    private static void assertChooserOpened(MainActivity main) throws InterruptedException {
        // peek leaves the intent in place for the wait; getNextStartedActivity then consumes it,
        // so a later check for started activities only sees newer ones.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // These are the values of the system's change-live-wallpaper action and its component
        // extra: the system chooser opened on this app's MyWallpaperService.
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", chooser.getAction());
        assertEquals(new ComponentName(main, MyWallpaperService.class),
                chooser.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));
    }

    /** The wallpaper service reports itself running, as it does on the bus. */
    private static void wallpaperBecomesActive() {
        // Posted as sticky so the activity receives it even if it subscribes after the post;
        // tearDown removes it again.
        EventBus.getDefault().postSticky(new ActiveStateEvent(true));
        idle();
    }

    // ---- jobs ----

    @Test
    public void createAlbumRefusesEmptyNameAndGatesTheSecond() throws Exception {
        // Covers the empty name, the first album and the premium gate on the second album.
        MainActivity main = startHome();
        click(albumList(main).getView(), R.id.add_photos_button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // An empty name keeps the dialog open, shows the empty-name toast and creates nothing, so
        // the count reads 0.
        enterName(dialog, "");
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.empty_album_name), ShadowToast.getTextOfLatestToast());
        assertEquals(0, main.getPrimaryCount());

        enterName(dialog, "Trip");
        assertFalse(dialog.isShowing());
        EditAlbumFragment editor = (EditAlbumFragment) shown(main);
        assertEquals("Trip", text(editor.getView(), R.id.tvAlbumName));
        // Exactly one custom album exists after OK, and the editor opens on it.
        assertEquals(1, DatabaseManager.albumDao.loadAlbums(-1).customAlbums.size());

        click(editor.getView(), R.id.btnBack);
        // After Back the home list has a single row, titled Trip.
        assertEquals(1, ((RecyclerView) albumList(main).getView().findViewById(R.id.photo_grid)).getAdapter().getItemCount());
        assertEquals("Trip", text(albumRow(main, 0), R.id.titleText));

        // The second album asks for premium: the notice shows, and upgrade leads to the plans.
        click(albumList(main).getView(), R.id.add_photos_button);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof UpgradeNoticeDialog);
        assertEquals(main.getString(R.string.msg_limit_album_only_premium),
                ((UpgradeNoticeDialog) notice).binding.tvMessage.getText().toString());
        ((UpgradeNoticeDialog) notice).binding.btnUpgrade.performClick();
        assertTrue(shown(main) instanceof EmptyStateFragment);
        // The gated tap added no album; the count is still one.
        assertEquals(1, DatabaseManager.albumDao.loadAlbums(-1).customAlbums.size());
    }

    @Test
    public void renameThenDeleteAlbumWithItsPhotosAndSchedules() throws Exception {
        writeTrip();
        grantStorage();
        MainActivity main = startHome();
        EditAlbumFragment editor = albumWithPhotos(main, 0, 1);
        long id = editor.album.id;

        click(editor.getView(), R.id.btnSettingsMore);
        click(editor.moreSettingsPopup.getContentView(), R.id.btnRenameAlbum);
        Dialog rename = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.title_rename_album), text(rename, R.id.tvTitle));
        assertEquals("Trip", ((EditText) rename.findViewById(R.id.edAlbumName)).getText().toString());
        // The rename dialog refuses an empty name the same way the create dialog does, and stays
        // open.
        enterName(rename, "");
        assertTrue(rename.isShowing());
        enterName(rename, "Holiday");
        assertFalse(rename.isShowing());
        assertEquals("Holiday", text(editor.getView(), R.id.tvAlbumName));
        // The new title reaches both the editor header and the stored album, then the home row
        // after Back.
        assertEquals("Holiday", DatabaseManager.albumDao.loadAlbums(-1).customAlbums.get(0).title);

        click(editor.getView(), R.id.btnBack);
        assertEquals("Holiday", text(albumRow(main, 0), R.id.titleText));

        // A schedule that changes to this album goes with it.
        AlbumInfo schedule = new AlbumInfo(main);
        // The schedule's albumId field is an int, so the album's long id is narrowed to store it.
        schedule.albumId = (int) id;
        DatabaseManager.scheduleDao.insertSchedule(main, schedule);

        // The row's delete button asks first; nothing is removed until confirm presses the
        // positive button.
        albumRow(main, 0).findViewById(R.id.deleteButton).performClick();
        idle();
        assertEquals(main.getString(R.string.msg_delete_album),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        // After the confirm the album, its photo rows and every schedule using its id are gone,
        // and the list shows its empty view.
        assertNull(storedAlbum(id));
        assertTrue(storedPhotos(main, id).isEmpty());
        ArrayList<AlbumInfo> schedules = new ArrayList<>();
        DatabaseManager.scheduleDao.loadAll(main, schedules);
        for (AlbumInfo left : schedules) {
            assertTrue(left.albumId != id);
        }
        assertEquals(0, main.getPrimaryCount());
        assertEquals(View.VISIBLE, albumList(main).getView().findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void addPhotosFromTheDevice() throws Exception {
        writeTrip();
        MainActivity main = startHome();
        EditAlbumFragment editor = createAlbum(main, "Trip");

        // Without storage access the add button asks for it; once granted, the picker opens.
        click(editor.getView(), R.id.add_photos_button);
        // Still on the editor: the tap only requested permission and did not open the picker.
        assertTrue(shown(main) instanceof EditAlbumFragment);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.READ_MEDIA_IMAGES));
        grantStorage();
        // A zero-filled int array reports every requested permission as granted, because
        // PackageManager.PERMISSION_GRANTED is 0. The grant itself was given just before, so a
        // re-check by the app also passes.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        SelectPhotoFragment select = picker(main);
        RecyclerView recycler = openTrip(select);
        assertEquals(3, select.adapter.getItemCount());
        // Positions 0 and 2 in name order are a.png and c.png, giving a selection of two.
        tapPhoto(recycler, 0);
        tapPhoto(recycler, 2);
        assertEquals(2, select.selectedCount);
        click(select.getView(), R.id.btnDone);

        waitFor(() -> shown(main) instanceof EditAlbumFragment);
        EditAlbumFragment back = (EditAlbumFragment) shown(main);
        waitFor(() -> back.photoAdapter != null && back.photoAdapter.getItemCount() == 2);
        Album2 stored = storedAlbum(back.album.id);
        assertEquals(2, stored.photoCount);
        // The cover is the first picked photo, a.png, stored as an absolute path. The photo rows
        // keep the pick order and store the folder separately from the file name.
        assertEquals(new File(trip(), "a.png").getAbsolutePath(), stored.coverPath);
        ArrayList<Photo> photos = storedPhotos(main, back.album.id);
        assertEquals("a.png", photos.get(0).fileName);
        assertEquals("c.png", photos.get(1).fileName);
        assertEquals(trip().getAbsolutePath(), photos.get(0).folder);
    }

    @Test
    public void pickerRefusesAddedPhotosSortsRefreshesAndGatesSelectAll() throws Exception {
        writeTrip();
        grantStorage();
        MainActivity main = startHome();
        EditAlbumFragment editor = albumWithPhotos(main, 0);

        click(editor.getView(), R.id.add_photos_button);
        SelectPhotoFragment select = picker(main);
        RecyclerView recycler = openTrip(select);
        // a.png is in the album already.
        assertEquals("a.png", select.adapter.getItem(0).getName());
        // Tapping a photo already in the album is refused with a toast and does not count as a
        // pick.
        tapPhoto(recycler, 0);
        assertEquals(main.getString(R.string.msg_already_selected), ShadowToast.getTextOfLatestToast());
        assertEquals(0, select.selectedCount);

        // Select all is a premium feature: the notice shows and nothing is picked.
        click(select.getView(), R.id.btnSelectAll);
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpgradeNoticeDialog);
        assertEquals(0, select.selectedCount);
        // Closes the notice so the sort button below is not behind it.
        ShadowDialog.getLatestDialog().dismiss();

        // Each sort (0-6) re-sorts the scanned folders without a rescan and stays in Trip.
        String[][] orders = {{"a", "b", "c"}, {"a", "b", "c"}, {"c", "b", "a"}, {"b", "c", "a"},
                {"a", "c", "b"}, {"c", "a", "b"}, {"b", "a", "c"}};
        // The loop ends on mode 0, so the picker is back in name order for the refresh step.
        for (int mode : new int[]{1, 2, 3, 4, 5, 6, 0}) {
            click(select.getView(), R.id.btnSort);
            // The popup item index is the sort mode, which the getSortType assertion confirms is
            // stored.
            select.sortPopup.popup.popupWindow.performItemClick(mode);
            waitFor(() -> !select.loading && select.adapter.getItemCount() == 3);
            assertEquals(mode, main.getSortType());
            for (int i = 0; i < 3; i++) {
                assertEquals("mode " + mode, orders[mode][i] + ".png", select.adapter.getItem(i).getName());
            }
        }

        // Refresh scans the storage again and finds a new photo.
        writePng(trip(), "d.png", Color.YELLOW);
        click(select.getView(), R.id.btnRefresh);
        // After a refresh the picker is back at the storage root, so Trip has to be opened again.
        waitFor(() -> !select.loading && select.adapter.getItemCount() > 0);
        openTrip(select);
        assertEquals(4, select.adapter.getItemCount());
        // In name order the new d.png sorts last, at index 3.
        assertEquals("d.png", select.adapter.getItem(3).getName());

        // Back leaves the folders, then the picker, for the album unchanged.
        click(select.getView(), R.id.btnBack);
        click(select.getView(), R.id.btnBack);
        click(select.getView(), R.id.btnBack);
        assertTrue(shown(main) instanceof EditAlbumFragment);
        assertEquals(1, storedAlbum(editor.album.id).photoCount);
    }

    @Test
    public void premiumSelectsAllAndMakesASecondAlbum() throws Exception {
        writeTrip();
        grantStorage();
        // A purchase built from a JSON record with product premium_weekly and a token, plus a
        // plain signature string.
        i8.setOwnedPurchasesForTest(Collections.singletonList(new Purchase(
                "{\"productId\":\"premium_weekly\",\"purchaseToken\":\"token\"}", "signature")));
        MainActivity main = startHome();
        EditAlbumFragment editor = albumWithPhotos(main, 0);
        click(editor.getView(), R.id.add_photos_button);
        SelectPhotoFragment select = picker(main);
        // Picks b.png before upgrading; the pick is lost when the plan screen replaces the picker.
        tapPhoto(openTrip(select), 1);
        click(select.getView(), R.id.btnSelectAll);
        ((UpgradeNoticeDialog) ShadowDialog.getLatestDialog()).binding.btnUpgrade.performClick();
        idle();
        click(shown(main).getView(), R.id.btnBuyWeekly);
        // The buy tap starts work that the activity reports through isBusy; the wait holds until
        // that flag is set, and then the plan screen is closed.
        waitFor(main::isBusy);
        click(shown(main).getView(), R.id.btnClose);

        // Premium: select all picks the photos not yet in the album.
        albumRow(main, 0).findViewById(R.id.thumbnail).performClick();
        idle();
        EditAlbumFragment again = (EditAlbumFragment) shown(main);
        click(again.getView(), R.id.add_photos_button);
        SelectPhotoFragment premiumSelect = picker(main);
        RecyclerView recycler = openTrip(premiumSelect);
        // The pick left in the picker that the upgrade screen replaced is gone.
        assertEquals(View.GONE, row(recycler, 1).findViewById(R.id.checked_overlay).getVisibility());
        tapPhoto(recycler, 1);
        assertEquals(View.VISIBLE, row(recycler, 1).findViewById(R.id.checked_overlay).getVisibility());
        assertEquals(1, premiumSelect.selectedCount);
        click(premiumSelect.getView(), R.id.btnSelectAll);
        // a.png is already in the album, so select all adds only c.png to the picked b.png: two in
        // total. The album then holds three photos.
        assertEquals(2, premiumSelect.selectedCount);
        assertTrue(premiumSelect.getView().findViewById(R.id.btnSelectAll).isSelected());
        click(premiumSelect.getView(), R.id.btnDone);
        waitFor(() -> shown(main) instanceof EditAlbumFragment);
        EditAlbumFragment full = (EditAlbumFragment) shown(main);
        waitFor(() -> full.photoAdapter.getItemCount() == 3);
        assertEquals(3, storedAlbum(full.album.id).photoCount);

        // Premium: a second album passes the gate.
        click(full.getView(), R.id.btnBack);
        EditAlbumFragment second = createAlbum(main, "Second");
        assertEquals("Second", second.album.title);
        // With premium, createAlbum gets the name dialog instead of the notice, and a second
        // custom album is stored.
        assertEquals(2, DatabaseManager.albumDao.loadAlbums(-1).customAlbums.size());
    }

    @Test
    public void editAlbumDeletesMovesAndRemovesPhotos() throws Exception {
        writeTrip();
        grantStorage();
        MainActivity main = startHome();
        EditAlbumFragment editor = albumWithPhotos(main, 0, 1, 2);
        long id = editor.album.id;
        RecyclerView grid = editor.getView().findViewById(R.id.photo_grid);
        // The first photo carries the current-photo marker in a new album.
        assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.currentIndicator).getVisibility());

        // Move a.png to place 3 through the sort mode's position box.
        ((CheckBox) editor.getView().findViewById(R.id.cbSort)).setChecked(true);
        idle();
        row(grid, 0).findViewById(R.id.positionContainer).performClick();
        idle();
        Dialog move = ShadowDialog.getLatestDialog();
        // The dialog shows the source place 1-based: position 0 is shown as 1.
        assertEquals(main.getString(R.string.format_ed_pos_photo, 1), text(move, R.id.tvEdPosFrom));
        ((EditText) move.findViewById(R.id.edValue)).setText("3");
        move.findViewById(R.id.btnOk).performClick();
        // Moving a.png to place 3 turns a, b, c into b, c, a. currentIndex follows the current
        // photo from 0 to 2, as the next assertions check.
        waitFor(() -> "a.png".equals(storedPhotos(main, id).get(2).fileName));
        assertEquals("b.png", storedPhotos(main, id).get(0).fileName);
        assertEquals(2, storedAlbum(id).currentIndex);
        waitFor(() -> "a.png".equals(editor.photoAdapter.getPhoto(2).fileName));
        ((CheckBox) editor.getView().findViewById(R.id.cbSort)).setChecked(false);
        idle();

        // Delete b.png from its cell.
        row(grid, 0).findViewById(R.id.btnDelete).performClick();
        idle();
        assertEquals(2, editor.photoAdapter.getItemCount());
        assertEquals(2, storedAlbum(id).photoCount);
        assertEquals("c.png", storedPhotos(main, id).get(0).fileName);
        assertEquals(main.getString(R.string.format_num_photo_album, 2), text(editor.getView(), R.id.tvNumPhoto));

        // Remove all, after confirming.
        click(editor.getView(), R.id.btnSettingsMore);
        // Remove all asks first; after the confirm the grid, the stored rows and photoCount are
        // all empty, and the empty view shows.
        click(editor.moreSettingsPopup.getContentView(), R.id.btnRemoveAll);
        confirm();
        assertEquals(0, editor.photoAdapter.getItemCount());
        assertTrue(storedPhotos(main, id).isEmpty());
        assertEquals(0, storedAlbum(id).photoCount);
        assertEquals(View.VISIBLE, editor.getView().findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void editAlbumClearsCropAndOpensDetailAndCrop() throws Exception {
        writeTrip();
        grantStorage();
        // b.png has a saved crop.
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        // The crop is saved before the album exists and is keyed by folder and file name, so b.png
        // picks it up once it is added.
        CropData crop = new CropData(-1, trip().getAbsolutePath(), "b.png", new AspectRatio(4, 4), null);
        // The returned id is kept to check afterwards that the clear deleted this crop record.
        int cropId = DatabaseManager.cropDataDao.save(crop);
        MainActivity main = startHome();
        EditAlbumFragment editor = albumWithPhotos(main, 0, 1);
        RecyclerView grid = editor.getView().findViewById(R.id.photo_grid);
        assertTrue(editor.photoAdapter.getPhoto(1).hasCropData());

        // Select mode shows the clear-crop button on the cropped photo only.
        ((CheckBox) editor.getView().findViewById(R.id.cbSelect)).setChecked(true);
        idle();
        // Only the cropped photo shows the clear-crop button in select mode; a.png at row 0 keeps
        // it hidden.
        assertEquals(View.GONE, row(grid, 0).findViewById(R.id.btnClearCrop).getVisibility());
        View clear = row(grid, 1).findViewById(R.id.btnClearCrop);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        // The clear runs in the background; the wait holds until the adapter's photo loses its
        // crop, then the toast and the deleted record are checked.
        waitFor(() -> !editor.photoAdapter.getPhoto(1).hasCropData());
        assertEquals(main.getString(R.string.msg_cleared_crop_data), ShadowToast.getTextOfLatestToast());
        assertNull(DatabaseManager.CropDataDao.getCropDataById(cropId));
        ((CheckBox) editor.getView().findViewById(R.id.cbSelect)).setChecked(false);
        idle();

        // A tap on a photo opens the detail pager there; back returns to the album.
        row(grid, 1).performClick();
        idle();
        Fragment detail = shown(main);
        assertTrue(detail instanceof DetailPhotoFragment);
        // The pager opens at the tapped position, 1, and may settle there only after idling.
        waitFor(() -> ((DetailPhotoFragment) detail).viewPager.getCurrentItem() == 1);
        click(detail.getView(), R.id.detail_photo_btnBack);
        EditAlbumFragment back = (EditAlbumFragment) shown(main);

        // The crop button opens the crop screen for that photo.
        waitFor(() -> back.photoAdapter != null && back.photoAdapter.getItemCount() == 2);
        row(back.getView().findViewById(R.id.photo_grid), 0).findViewById(R.id.btnCrop).performClick();
        idle();
        Fragment cropScreen = shown(main);
        assertTrue(cropScreen instanceof CropImageFragment);
        // The activity's currentFragment must read 8 once the crop screen is shown.
        assertEquals(8, main.currentFragment);
    }

    @Test
    public void detailPagerNavigatesTransformsDeletesAndSetsWallpaper() throws Exception {
        writeTrip();
        grantStorage();
        MainActivity main = startHome();
        EditAlbumFragment editor = albumWithPhotos(main, 0, 1, 2);
        long id = editor.album.id;
        row(editor.getView().findViewById(R.id.photo_grid), 0).performClick();
        idle();
        DetailPhotoFragment detail = (DetailPhotoFragment) shown(main);
        View view = detail.getView();
        assertEquals(0, detail.viewPager.getCurrentItem());
        assertTrue(text(view, R.id.tvPhotoPath).endsWith("a.png"));

        click(view, R.id.detail_photo_btnNext);
        waitFor(() -> detail.viewPager.getCurrentItem() == 1);
        assertTrue(text(view, R.id.tvPhotoPath).endsWith("b.png"));
        click(view, R.id.detail_photo_btnPrevious);
        waitFor(() -> detail.viewPager.getCurrentItem() == 0);
        click(view, R.id.detail_photo_btnNext);
        waitFor(() -> detail.viewPager.getCurrentItem() == 1);

        // The transformer menu stores the choice. "Rotate down" at rest draws only the shown photo;
        // a drag rotates the pages into view.
        assertEquals(6, detail.currentTransformId);
        click(view, R.id.detail_photo_btnTransformer);
        // Item index 7 of the transformer menu becomes transform id 7, both in the preference and
        // in the fragment field.
        detail.popupMenu.popupWindow.performItemClick(7);
        idle();
        assertEquals(7, main.getPrefInt("pref_transform_id", 6));
        assertEquals(7, detail.currentTransformId);
        detail.viewPager.beginFakeDrag();
        // A zero drag starts paging without moving, so only the shown page is drawn and it must be
        // unrotated.
        detail.viewPager.fakeDragBy(0);
        assertEquals(1, drawnPages(detail.viewPager));
        // A negative drag of a quarter width moves toward the next page, bringing a second page
        // into view, which must be rotated.
        detail.viewPager.fakeDragBy(-detail.viewPager.getWidth() / 4f);
        assertEquals(2, drawnPages(detail.viewPager));
        // Dragging back by the same amount before ending leaves the pager on item 1, b.png, for
        // the delete below.
        detail.viewPager.fakeDragBy(detail.viewPager.getWidth() / 4f);
        detail.viewPager.endFakeDrag();

        // Delete the shown photo (b.png); the pager moves to a.png.
        click(view, R.id.btnDelete);
        // b.png is gone, so the album holds a, c: two pages and two stored photos, with c.png
        // second.
        assertEquals(2, detail.photoAdapter.getCount());
        assertEquals(2, storedAlbum(id).photoCount);
        assertEquals("c.png", storedPhotos(main, id).get(1).fileName);

        // Set c.png as the wallpaper: stored as the live photo, then the chooser for our service.
        click(view, R.id.detail_photo_btnNext);
        waitFor(() -> detail.viewPager.getCurrentItem() == 1);
        // c.png is index 1 in a, c; that index and its path are stored as the live photo before
        // the chooser opens.
        click(view, R.id.btnStartNow);
        waitFor(() -> new File(trip(), "c.png").getAbsolutePath().equals(main.getPrefString("live_wp_current_photo")));
        assertEquals(1, main.getPrefInt("live_wp_current_id_photo"));
        assertChooserOpened(main);

        // The wallpaper starts: the album becomes the live album at that photo.
        wallpaperBecomesActive();
        // Only once the wallpaper reports itself running does the album become the live album and
        // its currentIndex move to the started photo.
        waitFor(() -> main.getPrefLong("live_wp_current_id_album") == id);
        waitFor(() -> storedAlbum(id).currentIndex == 1);
        assertEquals(View.VISIBLE, view.findViewById(R.id.flagCurrent).getVisibility());
    }

    @Test
    public void startAlbumOpensChooserThenListMarksItActive() throws Exception {
        writeTrip();
        grantStorage();
        MainActivity main = startHome();
        EditAlbumFragment editor = albumWithPhotos(main, 1, 2);
        long id = editor.album.id;
        click(editor.getView(), R.id.btnBack);

        View row = albumRow(main, 0);
        assertEquals(main.getString(R.string.format_num_photo_album, 2), text(row, R.id.countText));
        waitFor(() -> ((ImageView) albumRow(main, 0).findViewById(R.id.thumbnail)).getDrawable() instanceof BitmapDrawable);
        // The thumbnail's first pixel is green, so the cover is b.png, the first picked photo.
        assertEquals(Color.GREEN, ((BitmapDrawable) ((ImageView) albumRow(main, 0).findViewById(R.id.thumbnail))
                .getDrawable()).getBitmap().getPixel(0, 0));
        assertEquals(View.VISIBLE, row.findViewById(R.id.startButton).getVisibility());

        row.findViewById(R.id.startButton).performClick();
        waitFor(() -> new File(trip(), "b.png").getAbsolutePath().equals(main.getPrefString("live_wp_current_photo")));
        // Starting the album begins at its first photo, b.png, index 0.
        assertEquals(0, main.getPrefInt("live_wp_current_id_photo"));
        assertChooserOpened(main);

        wallpaperBecomesActive();
        waitFor(() -> main.getPrefLong("live_wp_current_id_album") == id);
        View active = albumRow(main, 0);
        assertEquals(View.VISIBLE, active.findViewById(R.id.loadButton).getVisibility());
        assertEquals(View.GONE, active.findViewById(R.id.startButton).getVisibility());
    }

    @Test
    public void startOnePhotoFromTheAlbumGrid() throws Exception {
        writeTrip();
        grantStorage();
        MainActivity main = startHome();
        EditAlbumFragment editor = albumWithPhotos(main, 0, 1, 2);
        long id = editor.album.id;
        RecyclerView grid = editor.getView().findViewById(R.id.photo_grid);
        row(grid, 2).findViewById(R.id.btnStart).performClick();
        waitFor(() -> new File(trip(), "c.png").getAbsolutePath().equals(main.getPrefString("live_wp_current_photo")));
        assertEquals(2, main.getPrefInt("live_wp_current_id_photo"));
        assertChooserOpened(main);

        wallpaperBecomesActive();
        waitFor(() -> main.getPrefLong("live_wp_current_id_album") == id);
        waitFor(() -> storedAlbum(id).currentIndex == 2);
        assertEquals(View.VISIBLE, row(grid, 2).findViewById(R.id.currentIndicator).getVisibility());
        assertEquals(View.GONE, row(grid, 0).findViewById(R.id.currentIndicator).getVisibility());
    }

    @Test
    public void startWhileActiveTellsTheServiceThroughTheBus() throws Exception {
        writeTrip();
        grantStorage();
        // Two albums from an earlier session. The later-inserted Trip is listed first, as the last
        // test also shows for newest-first order.
        long earlier = seedAlbum("Earlier", new File(trip(), "a.png"));
        long id = seedAlbum("Trip", new File(trip(), "a.png"), new File(trip(), "b.png"), new File(trip(), "c.png"));
        MainActivity main = startHome();
        albumRow(main, 0).findViewById(R.id.thumbnail).performClick();
        idle();
        EditAlbumFragment editor = (EditAlbumFragment) shown(main);
        waitFor(() -> editor.photoAdapter.getItemCount() == 3);
        // Registered after the editor has loaded, so the recorder holds only the activation and
        // the events the following actions post.
        EventBus.getDefault().register(bus);
        wallpaperBecomesActive();

        // This album is not the live one: starting its photo asks first, then tells the service.
        row(editor.getView().findViewById(R.id.photo_grid), 2).findViewById(R.id.btnStart).performClick();
        idle();
        assertEquals(main.getString(R.string.msg_active_album),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        PhotoChangeEvent change = bus.last(PhotoChangeEvent.class);
        assertEquals(2, change.photoId);
        assertEquals(new File(trip(), "c.png").getAbsolutePath(), change.photoPath);
        assertEquals(id, main.getPrefLong("live_wp_current_id_album"));

        // On home, starting the other album tells the service which album, and it moves to the top.
        click(editor.getView(), R.id.btnBack);
        assertEquals("Earlier", text(albumRow(main, 1), R.id.titleText));
        // Earlier is not live, so its row offers Start. The start posts a PhotoSelectedEvent with
        // its id and moves it to the top of the list.
        albumRow(main, 1).findViewById(R.id.startButton).performClick();
        idle();
        assertEquals(earlier, bus.last(PhotoSelectedEvent.class).getAlbumId());
        assertEquals(earlier, main.getPrefLong("live_wp_current_id_album"));
        assertEquals("Earlier", text(albumRow(main, 0), R.id.titleText));

        // The live album's change-now button asks the service for the next photo.
        albumRow(main, 0).findViewById(R.id.loadButton).performClick();
        idle();
        assertNotNull(bus.last(ChangeNowEvent.class));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Premium, album "Trip" live and offering Change now; then the week passes and the store owns nothing. */
    private MainActivity liveAlbumWhosePremiumLapses() throws Exception {
        writeTrip();
        grantStorage();
        seedAlbum("Trip", new File(trip(), "a.png"));
        i8.setOwnedPurchasesForTest(Collections.singletonList(new Purchase(
                "{\"productId\":\"premium_weekly\",\"purchaseToken\":\"token\"}", "signature")));
        MainActivity main = startHome();
        main.checkPurchases();
        // The purchase check runs asynchronously; isBusy going true is the sign it started.
        waitFor(main::isBusy);
        wallpaperBecomesActive();
        albumRow(main, 0).findViewById(R.id.startButton).performClick();
        idle();
        // With the wallpaper active, Start makes the album live at once, so the row shows the load
        // button.
        assertEquals(View.VISIBLE, albumRow(main, 0).findViewById(R.id.loadButton).getVisibility());
        i8.setOwnedPurchasesForTest(null);
        main.putPrefLong("expiry_time_premium", System.currentTimeMillis() - 1);
        return main;
    }

    private static void assertLiveRowOffersStart(MainActivity main) throws InterruptedException {
        // The lapse is noticed when the activity sets expiredDialog. By then the live album
        // preference must be reset to -1 and the row must offer Start again.
        waitFor(() -> main.expiredDialog != null);
        assertEquals(-1, main.getPrefLong("live_wp_current_id_album"));
        View row = albumRow(main, 0);
        assertEquals(View.GONE, row.findViewById(R.id.loadButton).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.startButton).getVisibility());
    }

    @Test
    public void afterTheAppsOwnCheckFindsPremiumLapsedTheLiveRowOffersStartAgain() throws Exception {
        MainActivity main = liveAlbumWhosePremiumLapses();
        // A pause and resume is the only trigger here, so the activity's own resume path must
        // notice the lapse.
        controller.pause().resume();
        idle();
        assertLiveRowOffersStart(main);
    }

    @Test
    public void afterTheWallpaperFindsPremiumExpiredTheLiveRowOffersStartAgain() throws Exception {
        // The running wallpaper finds it expired.
        MainActivity main = liveAlbumWhosePremiumLapses();
        // A real engine from MyWallpaperService plays the running wallpaper; hiding and showing it
        // lets the engine run its own premium check.
        MyWallpaperService.LiveEngine engine = (MyWallpaperService.LiveEngine)
                Robolectric.setupService(MyWallpaperService.class).onCreateEngine();
        try {
            RunningWallpaper.start(engine);
            engine.onVisibilityChanged(false);
            engine.onVisibilityChanged(true);
            RunningWallpaper.settle(engine);
        } finally {
            // Destroyed in finally so the engine is released even when starting or settling it
            // fails.
            engine.onDestroy();
        }
        assertLiveRowOffersStart(main);
    }

    @Test
    public void albumListShowsAlbumsAndKeepsItsScroll() throws Exception {
        File cover = writePng(trip(), "a.png", Color.RED);
        for (int i = 1; i <= 8; i++) {
            seedAlbum("Album " + i, cover);
        }
        grantStorage();
        MainActivity main = startHome();
        RecyclerView list = albumList(main).getView().findViewById(R.id.photo_grid);
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals("Album 8", text(albumRow(main, 0), R.id.titleText));
        assertEquals(main.getString(R.string.format_num_photo_album, 1), text(albumRow(main, 0), R.id.countText));
        waitFor(() -> ((ImageView) albumRow(main, 0).findViewById(R.id.thumbnail)).getDrawable() instanceof BitmapDrawable);
        // Row 7, the last of eight, carries the last-item badge.
        assertEquals(View.VISIBLE, albumRow(main, 7).findViewById(R.id.lastItemBadge).getVisibility());

        // Scrolled down, an album opened and closed again: the list is where it was.
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // Puts row 5 at the top, scrolled 20 px further, so the restore below must match an offset
        // and not just a position.
        layout.scrollToPositionWithOffset(5, -20);
        idle();
        int first = layout.findFirstVisibleItemPosition();
        int top = layout.findViewByPosition(first).getTop();
        assertTrue(first > 0);
        list.findViewHolderForAdapterPosition(first).itemView.findViewById(R.id.thumbnail).performClick();
        idle();
        EditAlbumFragment editor = (EditAlbumFragment) shown(main);
        // Newest first means row p shows Album 8 - p; for example, a first visible row of 5 opens
        // Album 3.
        assertEquals("Album " + (8 - first), text(editor.getView(), R.id.tvAlbumName));
        waitFor(() -> editor.photoAdapter.getItemCount() == 1);
        click(editor.getView(), R.id.btnBack);
        LinearLayoutManager again = (LinearLayoutManager) ((RecyclerView) albumList(main).getView()
                .findViewById(R.id.photo_grid)).getLayoutManager();
        // Back rebuilds the list; the wait holds until the same first row is visible, then its top
        // must match the recorded pixel offset exactly.
        waitFor(() -> again.findFirstVisibleItemPosition() == first);
        assertEquals(top, again.findViewByPosition(first).getTop());
    }
}
