/*
 * The main screen shows one fragment at a time in a single content frame and tracks which by an
 * int mode in currentFragment (0 home, 2 edit album, 3 select photo, 4 photo detail, 5 folder
 * select, 6 edit one folder, 7 one-folder detail, 8 crop). That mode is saved and restored with
 * the fragment's state bundle. Fragments share in-memory caches held here: crop data from the
 * database by folder and file name and by id, the current album's photo list, the two album lists,
 * and photo pages cached per album title. Loading runs through a lazily built FileLoader and
 * task-runner jobs whose onPostExecute updates the shown fragment, while EventBus handlers on the
 * main thread react to active-state, album, load and premium events. Preferences named live_wp
 * hold the live wallpaper's current album, photo and next change time; methods here write them
 * before opening the system live wallpaper chooser.
 */
package viet.dev.apps.wpchangerpro.activities;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import viet.dev.apps.wpchangerpro.ActionCallback;
import viet.dev.apps.wpchangerpro.ActiveStateEvent;
import viet.dev.apps.wpchangerpro.Album;
import viet.dev.apps.wpchangerpro.Album2;
import viet.dev.apps.wpchangerpro.AlbumInfo;
import viet.dev.apps.wpchangerpro.AlbumLists;
import viet.dev.apps.wpchangerpro.AlbumPhotos;
import viet.dev.apps.wpchangerpro.AppInitializer;
import viet.dev.apps.wpchangerpro.BackgroundTask;
import viet.dev.apps.wpchangerpro.BaseFragment;
import viet.dev.apps.wpchangerpro.BooleanPref;
import viet.dev.apps.wpchangerpro.ChangeResetEvent;
import viet.dev.apps.wpchangerpro.CropData;
import viet.dev.apps.wpchangerpro.CropDataCache;
import viet.dev.apps.wpchangerpro.CropImageFragment;
import viet.dev.apps.wpchangerpro.CurrentPhotoChangedEvent;
import viet.dev.apps.wpchangerpro.DatabaseManager;
import viet.dev.apps.wpchangerpro.DetailOneFolderFragment;
import viet.dev.apps.wpchangerpro.DetailPhotoFragment;
import viet.dev.apps.wpchangerpro.EditAlbumFragment;
import viet.dev.apps.wpchangerpro.EditOneFolderFragment;
import viet.dev.apps.wpchangerpro.EmptyStateFragment;
import viet.dev.apps.wpchangerpro.FileLoadListener;
import viet.dev.apps.wpchangerpro.FileLoader;
import viet.dev.apps.wpchangerpro.FolderSelectFragment;
import viet.dev.apps.wpchangerpro.FolderUtils;
import viet.dev.apps.wpchangerpro.HomeFragment;
import viet.dev.apps.wpchangerpro.InstallTracker;
import viet.dev.apps.wpchangerpro.IntPrefEntry;
import viet.dev.apps.wpchangerpro.LoadState;
import viet.dev.apps.wpchangerpro.LongEntry;
import viet.dev.apps.wpchangerpro.NamedBase;
import viet.dev.apps.wpchangerpro.NamedEntry;
import viet.dev.apps.wpchangerpro.PathResult;
import viet.dev.apps.wpchangerpro.Photo;
import viet.dev.apps.wpchangerpro.PhotoAlbum;
import viet.dev.apps.wpchangerpro.ParamTask;
import viet.dev.apps.wpchangerpro.AlbumChangedEvent;
import viet.dev.apps.wpchangerpro.PhotoChangeEvent;
import viet.dev.apps.wpchangerpro.PreferenceHelper;
import viet.dev.apps.wpchangerpro.PremiumActivity;
import viet.dev.apps.wpchangerpro.PremiumExpiredEvent;
import viet.dev.apps.wpchangerpro.R;
import viet.dev.apps.wpchangerpro.PrefKey;
import viet.dev.apps.wpchangerpro.RequestQueue;
import viet.dev.apps.wpchangerpro.SelectPhotoFragment;
import viet.dev.apps.wpchangerpro.SelectionCallback;
import viet.dev.apps.wpchangerpro.SlideshowFragment;
import viet.dev.apps.wpchangerpro.StartFragment;
import viet.dev.apps.wpchangerpro.ThanksDialog;
import viet.dev.apps.wpchangerpro.UpdateEvent;
import viet.dev.apps.wpchangerpro.WallpaperScheduler;
import kotlin.Unit;
import viet.dev.apps.wpchangerpro.live.MyWallpaperService;

public class MainActivity extends PremiumActivity {

    /**
     * Outstanding schedule updates: onPhotoSetChanged adds entries, handleUpdate completes them,
     * and the startup job reloads the queue when needsReload says so; an empty queue makes
     * UpdateEvents be ignored.
     */
    public RequestQueue pendingRequests = new RequestQueue();
    /**
     * Guards startLoading against re-entry; the startup job's onPostExecute, or an exception while
     * starting, clears it.
     */
    public boolean isRequesting = false;
    /**
     * Separate guard for startStartupTasks, cleared at the same points as isRequesting.
     */
    public boolean isLoading;
    /**
     * Listener of the one gallery load in flight; non-null means a load is running, and a new
     * loadPhotoList call only swaps in its listener so the running load reports to the latest
     * caller.
     */
    public FileLoadListener pendingLoader;

    public float timeFactor = -1.0F;
    /**
     * -1 means not read yet; getSortType then loads it from the "type_sort" preference once.
     */
    public int sortType = -1;

    public String currentTitle;

    /**
     * Crop data keyed by folder path, then file name; photosById holds the same objects by crop
     * id. Both stay null until ensureDataLoaded, and updatePhoto and deletePhoto change both maps
     * together.
     */
    public HashMap<String, HashMap<String, CropData>> photosByAlbum;
    public HashMap<Integer, CropData> photosById;
    /**
     * Photos of a single album: getPhotoCountAt and updateCurrentPhoto clear it when its first
     * photo's albumId differs from the album asked about.
     */
    public ArrayList<Photo> currentPhotoList;
    /**
     * Null means not loaded yet, which the counts report as -1 and startStartupTasks uses to
     * decide on a database load; moveToFront and the add methods reorder these lists in place.
     */
    public ArrayList<Album2> albumPhotos = null;
    public ArrayList<Album2> secondaryPhotos = null;
    public HashMap<String, HashSet<String>> photoSelections;

    /**
     * Album photo pages keyed by album title, created on the first cachePage call; getPhotosForKey
     * is also called with a crop's folder path as the key.
     */
    public HashMap<String, AlbumPhotos> cachedPages;
    /**
     * Last gallery scan result that had photos; a silent loadPhotoList re-sorts it instead of
     * scanning again.
     */
    public Album downloadTask;
    /**
     * Home fragment state saved before leaving home; restoreHomeFragment uses it once and clears
     * it, and onSaveInstanceState persists it across recreation.
     */
    public Bundle savedHomeState;

    /**
     * Set by recordLogin in onCreate so the first onResume after creation skips the pause-time
     * expiry test.
     */
    public boolean skipNextResume = false;
    /**
     * Set in onPause; onResume compares it with the current time against getCacheHours.
     */
    public long lastPauseTime;

    public FileLoader loaderManager = null;
    public File downloadFolder = null;
    public String downloadPath = null;

    /**
     * With isSilent and an earlier result, re-sorts downloadTask and reports through
     * finishPending; otherwise scans the gallery and reports through finishRequest, which also
     * keeps a non-empty result as downloadTask. Both completions call the listener stored at that
     * moment and clear it, so only one load runs at a time.
     */
    public void loadPhotoList(boolean isSilent, FileLoadListener listener) {
        FileLoadListener previous = pendingLoader;
        pendingLoader = listener;

        // A previous listener means a load is already running; it will report to the listener just
        // stored, and the earlier listener is dropped without a call.
        if (previous != null) {
            return;
        }

        try {
            if (isSilent && downloadTask != null) {
                FileLoader loader = getLoader();
                loader.sortFile(downloadTask, getSortType(), (album, value) -> {
                    finishPending(album, value);
                });
            } else {
                FileLoader loader = getLoader();
                loader.loadFilesFromGallery(this, getSortType(), (album, value) -> {
                    finishRequest(album, value);
                });
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * The background job loads the crop maps, then the album's photos and selections from the
     * database; a missing album clears both lists. On the UI side the callback runs before the
     * loading indicator is hidden, and a callback failure does not stop hideLoading. The job's -1
     * result is not read.
     */
    public void loadPhotoListFor(long id, ActionCallback callback) {
        try {
            showLoading(getString(R.string.msg_loading), false);
            getTaskRunner().startJob(id, new ParamTask<Long, Integer>() {
                @Override
                public Integer doInBackground(Long key) {
                    try {
                        // The returned instance is discarded; this call comes before the static
                        // DAO fields are read, the same order every database job in this class
                        // follows.
                        DatabaseManager.getInstance(MainActivity.this);
                        ensureDataLoaded();
                        PhotoAlbum data = DatabaseManager.photoDao.loadByAlbum(MainActivity.this, key);
                        if (data != null) {
                            setPhotoLists(data.photos, data.selections);
                        } else {
                            setPhotoLists(null, null);
                        }
                    } catch (Throwable error) {
                        error.printStackTrace();
                    }
                    return -1;
                }

                @Override
                public void onPostExecute(Integer result) {
                    try {
                        if (callback != null) {
                            callback.onDone();
                        }
                    } catch (Throwable error) {
                        error.printStackTrace();
                    }
                    hideLoading();
                }
            });
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * The background job resolves the photo's path, which is the crop file when there is one, and
     * stores it with photoIndex as the live wallpaper's current photo; installed is passed to
     * applyPhoto as keepOrder. Once done, the UI side hides the loading indicator and opens the
     * live wallpaper chooser.
     */
    public void loadAndSetPhoto(long albumId, final Photo photo, final int photoIndex, final boolean installed) {
        try {
            showLoading(getString(R.string.msg_loading_photo), false);
            getTaskRunner().startJob(new BackgroundTask<Void>() {
                @Override
                public Void doInBackground() {
                    try {
                        String path = getPhotoPath(photo);
                        // applyPhoto stores result.path and result.index into the current-photo
                        // preferences.
                        PathResult result = new PathResult(path, photoIndex);
                        applyPhoto(albumId, result, installed);
                    } catch (Throwable error) {
                        error.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void unused) {
                    try {
                        // A finishing activity skips both UI steps, so the loading indicator is
                        // not hidden and no chooser opens.
                        if (isFinishing()) {
                            return;
                        }
                        hideLoading();
                        openLiveWallpaperChooser();
                    } catch (Throwable error) {
                        error.printStackTrace();
                    }
                }
            });
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Asks Play's review manager for a review flow and hands the result to onReviewFlowResult; if
     * creating the manager or making the request throws, the store page opens instead.
     */
    public final void onReviewRequest() {
        try {
            ReviewManager manager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> future = manager.requestReviewFlow();
            future.addOnCompleteListener(task -> onReviewFlowResult(manager, task));
        } catch (Throwable error) {
            error.printStackTrace();
            openAppRating();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops here when the activity is already finishing after the superclass setup, before any
        // layout or registration.
        if (isFinishing()) {
            return;
        }

        if (savedInstanceState != null) {
            try {
                // A restored state saved more than getCacheHours (24 hours) ago finishes the
                // activity instead of restoring it, and isSessionExpired has then reset the
                // session. A missing timestamp reads as 0, which never counts as expired.
                if (isSessionExpired(savedInstanceState.getLong("timeSaveState", 0L), 0L)) {
                    finish();
                    return;
                }
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }

        setContentView(R.layout.activity_main);

        try {
            PreferenceHelper.getInstance().register(this);
        } catch (Throwable error) {
            error.printStackTrace();
        }
        // Records the installer and stores the current version code before the rest of setup.
        loadInstallerInfo();

        // Also sets skipNextResume so the onResume that follows creation does not run the expiry
        // test.
        recordLogin();

        // setupStarted mirrors the stored active flag; the ActiveStateEvent handler compares
        // incoming events against it.
        setupStarted = getPrefBoolean("live_wp_is_active");
        getCurrentAlbumId();

        // Only a fresh start shows StartFragment, with mode 9, which no switch here maps, so
        // restoring it later yields home. A recreated activity builds its fragment in
        // onRestoreInstanceState instead.
        if (savedInstanceState == null) {
            currentFragment = 9;
            replaceFragment(R.id.mainFrameContent, new StartFragment());
        }

        // The EventBus registration and the PreferenceHelper enable are paired with the unregister
        // and disable in onDestroy.
        EventBus.getDefault().register(this);
        PreferenceHelper.getInstance().setEnabled(true);
    }

    @Override
    public void onDestroy() {
        // Closing the database and releasing the loader share one try, so a failure there still
        // lets the unregistering below run.
        try {
            DatabaseManager.getInstance(this).close();
            releaseLoader();
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventBus.getDefault().unregister(this);

        PreferenceHelper.getInstance().setEnabled(false);

        super.onDestroy();
    }

    /**
     * Reads what onSaveInstanceState wrote. The home bundle becomes savedHomeState. The mode comes
     * from the inner content bundle when one was saved, and otherwise from the top-level int
     * written when no content bundle existed; a missing mode reads as 0 (home). restoreFragment
     * then builds the fragment from the inner bundle, which may be null.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            if (isFinishing()) {
                return;
            }
            if (savedInstanceState.containsKey("EXTRA_HOME_INSTANCE_STATE")) {
                this.savedHomeState = savedInstanceState.getBundle("EXTRA_HOME_INSTANCE_STATE");
            }
            Bundle inner = savedInstanceState.getBundle("EXTRA_SAVE_INSTANCE_STATE");

            if (inner != null) {
                currentFragment = inner.getInt("extraCurrentFragment", 0);
            } else {
                currentFragment = savedInstanceState.getInt("extraCurrentFragment", 0);
            }
            restoreFragment(inner);
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isFinishing()) {
            return;
        }

        // The first resume after onCreate clears the flag and skips the test. Later resumes return
        // early when the pause lasted longer than 24 hours, skipping the active-state sync and the
        // purchase query; the session has then been reset.
        if (skipNextResume) {
            skipNextResume = false;
        } else {
            if (isSessionExpired(lastPauseTime, 0L)) {
                return;
            }
        }

        // Replays the last sticky active state through the same handler EventBus uses. With no
        // sticky event the wallpaper counts as inactive, so a stored true setupStarted turns
        // false.
        ActiveStateEvent event = EventBus.getDefault().getStickyEvent(ActiveStateEvent.class);
        if (event != null) {
            ActiveStateEvent copy = new ActiveStateEvent(event.isActive());
            onEventMainThread(copy);
        } else {
            onEventMainThread(new ActiveStateEvent(false));
        }

        // The store is asked only when premium is saved or a purchase is still unfinished, so a
        // user who never bought is not told that a subscription expired.
        if (getPrefBoolean("is_premium_version") || hasPendingWork()) {
            queryPurchases();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN (0) of BACK is handled here. Other BACK actions return false without
        // calling super; every other key goes on to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                try {
                    // Each screen other than home handles back itself. Edit, slideshow and premium
                    // screens return to home with any saved home state; detail, select and crop
                    // screens step back inside their own flow; folder select returns home only
                    // when its navigateBack reports true.
                    Fragment current = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
                    if (current != null) {
                        if (current instanceof HomeFragment) {
                            // let default back behave
                        } else if (current instanceof EditAlbumFragment) {
                            restoreHomeFragment();
                            return true;
                        } else if (current instanceof DetailOneFolderFragment) {
                            ((DetailOneFolderFragment) current).goBack();
                            return true;
                        } else if (current instanceof EditOneFolderFragment) {
                            restoreHomeFragment();
                            return true;
                        } else if (current instanceof SlideshowFragment) {
                            restoreHomeFragment();
                            return true;
                        } else if (current instanceof EmptyStateFragment) {
                            restoreHomeFragment();
                            return true;
                        } else if (current instanceof SelectPhotoFragment) {
                            ((SelectPhotoFragment) current).navigateBack();
                            return true;
                        } else if (current instanceof FolderSelectFragment) {
                            if (((FolderSelectFragment) current).navigateBack()) {
                                restoreHomeFragment();
                            }
                            return true;
                        } else if (current instanceof DetailPhotoFragment) {
                            ((DetailPhotoFragment) current).navigateBack();
                            return true;
                        } else if (current instanceof CropImageFragment) {
                            ((CropImageFragment) current).returnToParent();
                            return true;
                        }
                    }
                } catch (Exception error) {
                    error.printStackTrace();
                }
                // Reached for home, for no fragment, for an unlisted fragment, or after an
                // exception in the lookup.
                super.onBackPressed();
                return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Builds a fresh fragment for currentFragment from the inner bundle. Unlisted modes, including
     * 0 and 9, give home. Crop (8) needs its bundle, so a null bundle falls back to home. Folder
     * select (5) takes no state.
     */
    public final void restoreFragment(Bundle inner) {
        BaseFragment fragment;
        switch (currentFragment) {
            default:
                fragment = HomeFragment.newInstance(inner);
                break;
            case 2:
                fragment = EditAlbumFragment.newInstance(inner);
                break;
            case 6:
                fragment = EditOneFolderFragment.newInstance(inner);
                break;
            case 3:
                fragment = SelectPhotoFragment.newInstance(inner);
                break;
            case 4:
                fragment = DetailPhotoFragment.newInstanceFromState(inner);
                break;
            case 7:
                fragment = DetailOneFolderFragment.newInstance(inner);
                break;
            case 8:
                if (inner != null) {
                    fragment = CropImageFragment.newInstance(inner);
                } else {
                    fragment = HomeFragment.newInstance(null);
                }
                break;
            case 5:
                fragment = FolderSelectFragment.newInstance();
                break;
        }
        replaceFragment(R.id.mainFrameContent, fragment);
    }

    public final void recordLogin() {
        // Counts app openings: a stored 3 becomes 4.
        int visits = getPrefInt("pref_count_login");
        putPrefInt("pref_count_login", visits + 1);
        skipNextResume = true;
    }

    /**
     * isNotFromPlayStore becomes false only when the Play Store's package is the installer; an
     * empty installer is replaced by "UnKnown", which counts as not from the store. An exception
     * during the package lookups leaves the flag as it was. The stored version code is rewritten
     * only when it differs from the installed one.
     */
    public final void loadInstallerInfo() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            InstallTracker.getInstance().record(getHostActivity());
            String installer = getPackageManager().getInstallerPackageName(getPackageName());
            if (TextUtils.isEmpty(installer)) {
                installer = "UnKnown";
            }
            if ("com.android.vending".equals(installer)) {
                isNotFromPlayStore = false;
            } else {
                isNotFromPlayStore = true;
            }
            int stored = getPrefInt("current_version_code", 0);
            if (stored != info.versionCode) {
                putPrefInt("current_version_code", info.versionCode);
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Only while the live wallpaper is active: zeroes the next change time, then asks the
     * scheduler to compute a new one.
     */
    public void rescheduleNextChange() {
        if (setupStarted) {
            resetNextTime();
            WallpaperScheduler.getInstance().updateNextTime(this);
        }
    }

    public void resetNextTime() {
        AppInitializer.init(this);
        putPrefLong("live_wp_next_time", 0L);
    }

    public void loadPhoto(Album2 album) {
        // Position -1 makes moveToFront look the album up by id.
        loadPhotoAt(album, -1, null);
    }

    /**
     * Like the other show methods here, does nothing when canChangeFragment returns false.
     */
    public synchronized void showFragmentForPhoto(Album2 album, int position) {
        if (!canChangeFragment()) {
            return;
        }
        EditAlbumFragment fragment = EditAlbumFragment.newInstanceAt(album, position);
        replaceFragment(R.id.mainFrameContent, fragment);
    }

    public void postPhotoEvent(Photo photo, int index) {
        // The event carries the path getPhotoPath picks, which is the crop file when the photo has
        // a usable crop.
        PhotoChangeEvent event = new PhotoChangeEvent(index, getPhotoPath(photo));
        EventBus.getDefault().post(event);
    }

    /**
     * Completion of a full gallery scan. A non-null album with photos becomes downloadTask; a null
     * or empty result keeps the previous one. The stored listener gets the result and is cleared,
     * which lets the next loadPhotoList start a new load.
     */
    private void finishRequest(Album album, boolean success) {
        try {
            if (album != null) {
                if (album.hasPhotos()) {
                    setDownloadTask(album);
                }
            }
            if (pendingLoader != null) {
                pendingLoader.onFolderLoaded(album, success);
                pendingLoader = null;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Completion of a re-sort of downloadTask; unlike finishRequest, it does not replace
     * downloadTask.
     */
    private void finishPending(Album album, boolean success) {
        try {
            if (pendingLoader != null) {
                pendingLoader.onFolderLoaded(album, success);
                pendingLoader = null;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Due when the remote switch does not disable in-app review and more than the remote limit has
     * passed since the last recorded request. onReviewFlowResult records that time, so a shown
     * flow restarts the wait.
     */
    public final boolean isReviewDue() {
        boolean blocked = getRemoteBoolean(PrefKey.ERC_DIS_IN_APP_REVIEW_BOOL);
        if (!blocked) {
            long last = getPrefLong("time_rq_in_app_review");
            long now = System.currentTimeMillis();
            int limit = getRemoteInt(PrefKey.ERC_TIME_DELAY_IN_APP_REVIEW_INT, 43200);
            // Example: the default 43200 minutes gives 43200 * 60 * 1000 = 2,592,000,000 ms, which
            // is 30 days, so a request made 29 days ago is not due yet.
            long delta = now - last;
            // limit is in minutes
            if (delta > (limit * 60 * 1000L)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static entry points through which ReviewDialogCallback and DelayedReviewCheck reach the
     * activity's review logic.
     */
    public static boolean shouldShowReview(MainActivity activity) {
        return activity.isReviewDue();
    }

    public static void startReviewFlow(MainActivity activity) {
        activity.onReviewRequest();
    }

    public static void markRated(MainActivity activity) {
        activity.saveRatedState();
    }

    public final void saveRatedState() {
        // Both flags go out in one putPrefs call: marked rated and no further review request.
        putPrefs(new BooleanPref("pref_is_rated", true), new BooleanPref("pref_is_show_request_review", false));
    }

    /**
     * Entry to startup loading. isRequesting blocks repeated calls until the startup job's
     * onPostExecute clears it, or until an exception here clears it so a later call can try again.
     */
    public void startLoading(String source) {
        try {
            if (isRequesting) {
                return;
            }
            isRequesting = true;
            prepareStartup();
            startStartupTasks();
        } catch (Throwable error) {
            error.printStackTrace();
            isRequesting = false;
        }
    }

    /**
     * A cached page with photos is re-sorted in place with the album's current sort type, and that
     * type is recorded on the cache entry; otherwise the page is loaded from storage. On an
     * exception the callback runs directly so the caller is not left waiting.
     */
    public void openAlbum(Album2 album, ActionCallback callback) {
        try {
            AlbumPhotos cached = getCachedPage(album.title);
            if (cached != null && cached.photos != null) {
                cached.sortType = album.sortType;
                getLoader().resortPhotoOneFolder(cached.photos, album.sortType, callback);
            } else {
                loadPage(album, callback);
            }
        } catch (Throwable error) {
            error.printStackTrace();
            callback.onDone();
        }
    }

    public void loadPage(Album2 album, ActionCallback callback) {
        try {
            // Dropping the old page first means an empty load leaves nothing cached, since
            // cachePage ignores empty lists.
            removeCachedPage(album);
            FileLoader loader = getLoader();
            loader.loadAlbumFiles(this, album, (value, photos, time) -> saveAndFinish(callback, value, photos, time));
        } catch (Throwable error) {
            error.printStackTrace();
            callback.onDone();
        }
    }

    /**
     * Caches the loaded page with its load time, then runs the callback. If caching throws, the
     * callback is skipped and the error only logged. The null return stands in for Kotlin's Unit
     * that the loader's callback type expects.
     */
    private Unit saveAndFinish(ActionCallback callback, Album2 album, ArrayList<Photo> photos, Long time) {
        try {
            cachePage(album, photos, time);
            callback.onDone();
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return null;
    }

    /**
     * Synchronized because both background jobs and UI-thread calls such as updatePhoto reach it.
     * The maps load only while either is null, so after a failed load both stay null and the next
     * call tries again.
     */
    public synchronized void ensureDataLoaded() {
        try {
            if (photosByAlbum == null || photosById == null) {
                DatabaseManager.getInstance(this);
                CropDataCache cache = DatabaseManager.cropDataDao.loadAll();
                photosByAlbum = cache.cropDataMap;
                photosById = cache.cropDataById;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    public boolean needsScheduleReload() {
        return pendingRequests.needsReload(this);
    }

    /**
     * First moves the live wallpaper's album to the front of its list, then forwards the state to
     * the shown fragment only when currentFragment and the fragment's class agree; modes 3, 5 and
     * 8 and any mismatch drop the state.
     */
    public final void dispatchToFragment(LoadState state) {
        try {
            syncAlbumSelection();
            if (currentFragment == 0) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
                if (fragment != null && fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).onLoadState(state);
                }
            } else if (currentFragment == 2) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
                if (fragment != null && fragment instanceof EditAlbumFragment) {
                    ((EditAlbumFragment) fragment).onPhotoLoadEvent(state);
                }
            } else if (currentFragment == 4) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
                if (fragment != null && fragment instanceof DetailPhotoFragment) {
                    ((DetailPhotoFragment) fragment).onPhotoLoaded(state);
                }
            } else if (currentFragment == 6) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
                if (fragment != null && fragment instanceof EditOneFolderFragment) {
                    ((EditOneFolderFragment) fragment).onLoadStateChanged(state);
                }
            } else if (currentFragment == 7) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
                if (fragment != null && fragment instanceof DetailOneFolderFragment) {
                    ((DetailOneFolderFragment) fragment).onLoadStatus(state);
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Acts only for the album the live wallpaper shows. An empty path updates just the photo id;
     * otherwise path and id are written in one putPrefs call.
     */
    public void updateLivePhotoId(long albumId, String path, int photoId) {
        try {
            if (isCurrentPhoto(albumId)) {
                if (TextUtils.isEmpty(path)) {
                    putPrefInt("live_wp_current_id_photo", photoId);
                } else {
                    putPrefs(new NamedEntry("live_wp_current_photo", path),
                            new IntPrefEntry("live_wp_current_id_photo", photoId));
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    // Selects the album stored as the live wallpaper's current album when it has changed
    public final void syncAlbumSelection() {
        try {
            // currentAlbumId holds the last id seen, so a repeated call with an unchanged
            // preference does nothing. An id found in neither list is still recorded, so it is not
            // searched again until the preference changes.
            long next = getPrefLong("live_wp_current_id_album", -1L);
            if (currentAlbumId != next) {
                currentAlbumId = next;
                int index = 0;
                Album2 album = null;
                // Primary albums are searched before secondary ones; a match in either is moved to
                // the front, and home is told without scrolling.
                if (albumPhotos != null && !albumPhotos.isEmpty()) {
                    for (int i = 0; i < albumPhotos.size(); i++) {
                        Album2 candidate = albumPhotos.get(i);
                        if (candidate.id == next) {
                            album = candidate;
                            index = i;
                            break;
                        }
                    }
                }
                if (album == null && secondaryPhotos != null && !secondaryPhotos.isEmpty()) {
                    for (int i = 0; i < secondaryPhotos.size(); i++) {
                        Album2 candidate = secondaryPhotos.get(i);
                        if (candidate.id == next) {
                            album = candidate;
                            index = i;
                            break;
                        }
                    }
                }
                if (album != null) {
                    applyPhotoSelection(album, index, false, null);
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    public ArrayList<Album2> getPhotos() {
        return albumPhotos;
    }

    public ArrayList<Album2> getSecondaryPhotos() {
        return secondaryPhotos;
    }

    public ArrayList<Photo> getPhotoList() {
        return currentPhotoList;
    }

    /**
     * -1 means not loaded, kept apart from 0 for a loaded empty list; startStartupTasks and the
     * add methods depend on this.
     */
    public int getPrimaryCount() {
        return albumPhotos != null ? albumPhotos.size() : -1;
    }

    public int getSecondaryCount() {
        return secondaryPhotos != null ? secondaryPhotos.size() : -1;
    }

    public void setPhotoLists(ArrayList<Photo> photos, HashMap<String, HashSet<String>> selections) {
        currentPhotoList = photos;
        photoSelections = selections;
    }

    public Photo getPhotoAt(int position) {
        // Bounds-checked: a negative or too-large position, or no list, gives null.
        if ((position >= 0) && (currentPhotoList != null) && (position < currentPhotoList.size())) {
            return currentPhotoList.get(position);
        }
        return null;
    }

    public Photo getPhotoInAlbum(String key, int position) {
        ArrayList<Photo> photos = getPhotosForKey(key);
        if (position >= 0 && photos != null && position < photos.size()) {
            return photos.get(position);
        }
        return null;
    }

    public ArrayList<Photo> getPhotosForKey(String key) {
        AlbumPhotos pages = getCachedPage(key);
        if (pages != null) {
            return pages.photos;
        }
        return null;
    }

    public int getPhotoCount() {
        if (currentPhotoList != null) {
            return currentPhotoList.size();
        }
        return 0;
    }

    /**
     * Returns the list size only when the list belongs to albumId, judged by its first photo's
     * albumId; a list from another album is cleared and counts as 0.
     */
    public int getPhotoCountAt(long albumId) {
        int result;
        if (currentPhotoList != null && !currentPhotoList.isEmpty()) {
            Photo photo = currentPhotoList.get(0);
            if (photo.albumId == albumId) {
                result = currentPhotoList.size();
            } else {
                setPhotoLists(null, null);
                result = 0;
            }
        } else {
            result = 0;
        }
        return result;
    }

    public CropData getCropDataById(int id) {
        // Ids of 0 or below are treated as unsaved and give null without a lookup.
        if (id > 0) {
            if (photosById != null) {
                return photosById.get(id);
            }
        }
        return null;
    }

    public CropData getPhotoByName(String key, String name) {
        if (photosByAlbum != null) {
            HashMap<String, CropData> values = photosByAlbum.get(key);
            if (values != null) {
                return values.get(name);
            }
        }
        return null;
    }

    public HashMap<String, CropData> getAlbumPhotos(String key) {
        if (photosByAlbum != null) {
            return photosByAlbum.get(key);
        }
        return null;
    }

    public void setPrimaryPhotos(ArrayList<Album2> source) {
        albumPhotos = source;
    }

    public void setSecondaryPhotos(ArrayList<Album2> source) {
        secondaryPhotos = source;
    }

    /**
     * Read from preferences once, then served from the field; setSortType updates both.
     */
    public int getSortType() {
        if (sortType == -1) {
            sortType = getPrefInt("type_sort", 0);
        }
        return sortType;
    }

    public void setSortType(int type) {
        sortType = type;
        putPrefInt("type_sort", type);
    }

    public AlbumPhotos getCachedPage(String key) {
        if (cachedPages != null) {
            return cachedPages.get(key);
        }
        return null;
    }

    /**
     * Null or empty lists are not cached, so getCachedPage keeps returning null and openAlbum
     * loads the page again.
     */
    public void cachePage(Album2 album, ArrayList<Photo> photos, long time) {
        if (photos == null || photos.isEmpty()) {
            return;
        }
        if (cachedPages == null) {
            cachedPages = new HashMap<>();
        }
        cachedPages.put(album.title, new AlbumPhotos(photos, album.sortType, time));
    }

    /**
     * Session lifetime used by isSessionExpired for both restored state and long pauses.
     */
    public final float getCacheHours() {
        return 24.0F;
    }

    public void removeCachedPage(Album2 album) {
        if (album == null) {
            return;
        }
        try {
            if ((cachedPages != null) && !cachedPages.isEmpty()) {
                cachedPages.remove(album.title);
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Marks the request complete in the queue, then refreshes home when it is shown; other screens
     * are not updated here.
     */
    private void handleUpdate(UpdateEvent event) {
        try {
            pendingRequests.complete(event.key, event.value);
            if (currentFragment == 0) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
                if (fragment != null) {
                    if (fragment instanceof HomeFragment) {
                        ((HomeFragment) fragment).refreshView();
                    }
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Records the album as current before moving it to the front and telling home, with scrolling
     * on.
     */
    public void loadPhotoAt(final Album2 album, int position, SelectionCallback callback) {
        try {
            setCurrentAlbumId(album.id);
            applyPhotoSelection(album, position, true, callback);
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * moveToFront returns -1 when no position was given and the album was not found, and then
     * nothing happens. Home receives the caller's index rather than the found position, and the
     * callback runs only when home is shown.
     */
    public final void applyPhotoSelection(final Album2 album, int index, boolean scroll, SelectionCallback callback) {
        int position = moveToFront(album, index);
        if (position == -1) {
            return;
        }
        if (currentFragment == 0) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
            if (fragment != null) {
                if (fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).onPhotoSelected(album, index, scroll);
                    if (callback != null) {
                        callback.onPhotoApplied(album, index, scroll);
                    }
                }
            }
        }
    }

    /**
     * Typed albums live in secondaryPhotos and the rest in albumPhotos. A -1 or out-of-range index
     * is replaced by the position found by id, while an in-range index is used as given. Example:
     * [A, B, C] with album C and index -1 finds 2 and becomes [C, A, B], returning 2. Position 0
     * leaves the list as it is.
     */
    public final int moveToFront(Album2 album, int index) {
        int position = index;
        ArrayList<Album2> source;
        if (album.isTyped()) {
            source = secondaryPhotos;
        } else {
            source = albumPhotos;
        }
        if (source != null && !source.isEmpty()) {
            if (position == -1 || position >= source.size()) {
                for (int i = 0; i < source.size(); i++) {
                    if (album.id == source.get(i).id) {
                        position = i;
                        break;
                    }
                }
            }
            if ((position > 0) && (position < source.size())) {
                source.remove(position);
                source.add(0, album);
            }
        }
        return position;
    }

    public boolean runAction(String action, boolean silent, String name) {
        return runWithLoader(action, silent, false, name, null);
    }

    public boolean runWithoutKey(boolean silent, String name) {
        return runWithLoader(null, silent, false, name, null);
    }

    /**
     * Returns false only when busy, and true otherwise even if requestAccess throws. Status 1 runs
     * the callback and shows the premium screen, status 2 reloads home, and other statuses do
     * nothing.
     */
    public boolean runWithLoader(String action, boolean silent, boolean scroll, String name, ActionCallback callback) {
        try {
            if (isBusy()) {
                return false;
            } else {
                requestAccess(action, scroll, status -> handleStatus(callback, silent, status));
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return true;
    }

    /**
     * Status 1 runs the callback before the premium screen replaces the current one; silent goes
     * to showPremium as keepState, which saves home's state so back can restore it.
     */
    private void handleStatus(ActionCallback callback, boolean silent, Integer status) {
        try {
            if (status.intValue() == 1) {
                if (callback != null) {
                    callback.onDone();
                }
                showPremium(silent);
            } else if (status.intValue() == 2) {
                refreshFragment();
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Only home reloads; other screens ignore the request.
     */
    public void refreshFragment() {
        try {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
            if (fragment != null) {
                if (fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).reload();
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * The background job recomputes the next change time and stores the album's cover index and
     * path. With random mode on, the cover path is split at its last slash: "/a/b/c.jpg" gives
     * folder "/a/b" and name "c.jpg". ignoreRandom replaces the installed-list preference with
     * "c.jpg,", and otherwise the file is marked installed in the database.
     */
    public void savePhotoChoice(final Album2 selected, final boolean ignoreRandom, ActionCallback callback) {
        try {
            getTaskRunner().startJob(new BackgroundTask<Void>() {
                @Override
                public Void doInBackground() {
                    try {
                        WallpaperScheduler.getInstance().updateNextTime(getHostActivity());
                        DatabaseManager.getInstance(getHostActivity());
                        DatabaseManager.albumDao.updateCover(selected.id, selected.currentIndex, selected.coverPath);
                        if (getPrefBoolean("live_wp_enable_random")) {
                            int index = selected.coverPath.lastIndexOf("/");
                            String folder = selected.coverPath.substring(0, index);
                            String name = selected.coverPath.substring(index + 1);
                            if (ignoreRandom) {
                                putPrefString("live_wp_list_photo_one_folder_installed", name + ",");
                            } else {
                                DatabaseManager.photoDao.markInstalledByFile(selected.id, folder, name);
                            }
                        }
                    } catch (Throwable error) {
                        error.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void unused) {
                    try {
                        // Runs even when the background work failed, since that failure is only
                        // logged.
                        callback.onDone();
                    } catch (Throwable error) {
                        error.printStackTrace();
                    }
                }
            });
        } catch (Throwable error) {
            error.printStackTrace();
            callback.onDone();
        }
    }

    /**
     * The saved home state is used once and cleared, so a later return to home starts fresh unless
     * a state has been saved again.
     */
    public synchronized void restoreHomeFragment() {
        if (!canChangeFragment()) {
            return;
        }
        try {
            Bundle inner = null;
            if (savedHomeState != null) {
                inner = savedHomeState;
                savedHomeState = null;
            }
            HomeFragment fragment = HomeFragment.newInstance(inner);
            replaceFragment(R.id.mainFrameContent, fragment);
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Deletes the album's schedules; a positive result is queued with the album id and home is
     * told. A result of 0 or less changes nothing.
     */
    public void onPhotoSetChanged(int albumId) {
        try {
            long result = DatabaseManager.scheduleDao.deleteByAlbum(this, albumId);
            if (result > 0L) {
                pendingRequests.add(albumId, result);
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
                if (fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).onPhotoSetChanged(albumId);
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Keeps currentPhotoList only while its first photo belongs to this album; another album's
     * list is cleared.
     */
    public void updateCurrentPhoto(Album2 album) {
        if (album == null) {
            return;
        }
        int count = getPhotoCount();
        if (count > 0) {
            if (currentPhotoList.get(0).albumId != album.id) {
                setPhotoLists(null, null);
            }
        }
    }

    /**
     * Each known fragment's state is tagged with its mode for onRestoreInstanceState. No fragment,
     * an unlisted one such as slideshow, premium or start, or an exception gives null, and
     * onSaveInstanceState then stores the bare mode.
     */
    public final Bundle saveFragmentState() {
        Bundle output = null;
        try {
            Fragment content = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
            if (content != null) {
                if (content instanceof HomeFragment) {
                    output = ((HomeFragment) content).saveState(false, false);
                    output.putInt("extraCurrentFragment", 0);
                } else if (content instanceof EditAlbumFragment) {
                    output = ((EditAlbumFragment) content).saveState();
                    output.putInt("extraCurrentFragment", 2);
                } else if (content instanceof EditOneFolderFragment) {
                    output = ((EditOneFolderFragment) content).saveState();
                    output.putInt("extraCurrentFragment", 6);
                } else if (content instanceof DetailOneFolderFragment) {
                    output = ((DetailOneFolderFragment) content).saveState();
                    output.putInt("extraCurrentFragment", 7);
                } else if (content instanceof DetailPhotoFragment) {
                    output = ((DetailPhotoFragment) content).buildSaveState();
                    output.putInt("extraCurrentFragment", 4);
                } else if (content instanceof SelectPhotoFragment) {
                    output = ((SelectPhotoFragment) content).buildAlbumBundle();
                    output.putInt("extraCurrentFragment", 3);
                } else if (content instanceof FolderSelectFragment) {
                    output = new Bundle();
                    output.putInt("extraCurrentFragment", 5);
                } else if (content instanceof CropImageFragment) {
                    output = ((CropImageFragment) content).getSafeArguments();
                    output.putInt("extraCurrentFragment", 8);
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
        return output;
    }

    /**
     * Saves state only from home; clearArgs and keepAlbum are passed to home's saveState
     * unchanged.
     */
    public final void saveFragmentBundle(boolean clearArgs, boolean keepAlbum) {
        try {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
            if (fragment != null) {
                if (fragment instanceof HomeFragment) {
                    savedHomeState = ((HomeFragment) fragment).saveState(clearArgs, keepAlbum);
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Writes the three parts onCreate and onRestoreInstanceState read: the home bundle, the
     * content bundle or the bare mode, and the save time used for the 24-hour expiry. The
     * superclass call sits outside the try, so errors here do not stop it.
     */
    @Override
    public void onSaveInstanceState(Bundle output) {
        try {
            if (savedHomeState != null) {
                output.putBundle("EXTRA_HOME_INSTANCE_STATE", savedHomeState);
            }
            Bundle content = saveFragmentState();
            if (content != null) {
                output.putBundle("EXTRA_SAVE_INSTANCE_STATE", content);
            } else {
                output.putInt("extraCurrentFragment", currentFragment);
            }
            output.putLong("timeSaveState", System.currentTimeMillis());
        } catch (Throwable error) {
            error.printStackTrace();
        }
        super.onSaveInstanceState(output);
    }

    /**
     * Accepts modes 0, 2, 4, 6 and 7; any other mode shows home through showDefault.
     */
    public synchronized void showFragmentForType(Bundle state, int type) {
        if (!canChangeFragment()) {
            return;
        }
        BaseFragment fragment;
        if (type == 0) {
            fragment = HomeFragment.newInstance(state);
        } else if (type == 2) {
            fragment = EditAlbumFragment.newInstance(state);
        } else if (type == 4) {
            fragment = DetailPhotoFragment.newInstanceFromState(state);
        } else if (type == 7) {
            fragment = DetailOneFolderFragment.newInstance(state);
        } else if (type == 6) {
            fragment = EditOneFolderFragment.newInstance(state);
        } else {
            showDefault();
            return;
        }
        replaceFragment(R.id.mainFrameContent, fragment);
    }

    public synchronized void showDefault() {
        if (!canChangeFragment()) {
            return;
        }
        HomeFragment fragment = HomeFragment.newInstance(null);
        replaceFragment(R.id.mainFrameContent, fragment);
    }

    /**
     * Unlike showDefault, this skips the canChangeFragment check.
     */
    public void showDefaultFragment() {
        HomeFragment fragment = HomeFragment.newInstance(null);
        replaceFragment(R.id.mainFrameContent, fragment);
    }

    /**
     * Only while in the foreground. keepState saves home's state first, which has an effect only
     * when home is shown, so back from the premium screen returns to home as it was.
     */
    public synchronized void showPremium(boolean keepState) {
        if (!canChangeFragment()) {
            return;
        }
        if (!isInForeground()) {
            return;
        }
        if (keepState) {
            saveFragmentBundle(false, false);
        }
        EmptyStateFragment fragment = new EmptyStateFragment();
        replaceFragment(R.id.mainFrameContent, fragment);
    }

    /**
     * Captures the shown fragment's state for mode, which is null when the mode does not match
     * that fragment, and hands it to the crop screen with the position and id.
     */
    public synchronized void showFragmentWithArgs(int mode, int position, String id) {
        if (!canChangeFragment()) {
            return;
        }
        Bundle state = getFragmentState(mode);
        CropImageFragment fragment = CropImageFragment.newInstanceWithState(state, mode, position, id);
        replaceFragment(R.id.mainFrameContent, fragment);
    }

    public synchronized void showFolderSelect() {
        if (!canChangeFragment()) {
            return;
        }
        // keepAlbum is true here, unlike the other screens that save home's state.
        saveFragmentBundle(false, true);
        FolderSelectFragment fragment = FolderSelectFragment.newInstance();
        replaceFragment(R.id.mainFrameContent, fragment);
    }

    /**
     * Returns state only when type matches the shown fragment's class; mode 3, 5 or 8 and any
     * mismatch give null.
     */
    public final Bundle getFragmentState(int type) {
        Bundle state = null;
        try {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
            if (fragment != null) {
                if ((type == 0) && fragment instanceof HomeFragment) {
                    state = ((HomeFragment) fragment).saveState(false, false);
                } else if ((type == 2) && fragment instanceof EditAlbumFragment) {
                    state = ((EditAlbumFragment) fragment).saveState();
                } else if ((type == 6) && fragment instanceof EditOneFolderFragment) {
                    state = ((EditOneFolderFragment) fragment).saveState();
                } else if ((type == 4) && fragment instanceof DetailPhotoFragment) {
                    state = ((DetailPhotoFragment) fragment).buildSaveState();
                } else if ((type == 7) && fragment instanceof DetailOneFolderFragment) {
                    state = ((DetailOneFolderFragment) fragment).saveState();
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
        return state;
    }

    public synchronized void showPhotoDetail(Album2 album, int position, int rule) {
        if (!canChangeFragment()) {
            return;
        }
        // Only rule -1 saves home's state first; other rules open the detail without it.
        if (rule == -1) {
            saveFragmentBundle(false, false);
        }
        updateCurrentPhoto(album);
        Fragment fragment = DetailPhotoFragment.newInstanceForAlbum(album, position, rule);
        replaceFragment(R.id.mainFrameContent, fragment);
    }

    public synchronized void showOneFolderDetail(Album2 album, int position, int rule) {
        if (!canChangeFragment()) {
            return;
        }
        if (rule == -1) {
            saveFragmentBundle(false, false);
        }
        Fragment fragment = DetailOneFolderFragment.newInstanceForAlbum(album, position, rule);
        replaceFragment(R.id.mainFrameContent, fragment);
    }

    public synchronized void showEditOneFolder(Album2 album) {
        if (!canChangeFragment()) {
            return;
        }
        saveFragmentBundle(false, false);
        Fragment fragment = EditOneFolderFragment.newInstance(album, -1);
        replaceFragment(R.id.mainFrameContent, fragment);
    }

    public synchronized void showEditAlbum(Album2 album) {
        if (!canChangeFragment() || album == null) {
            return;
        }
        saveFragmentBundle(false, false);
        updateCurrentPhoto(album);
        Fragment fragment;
        if (album.photoCount > 0) {
            fragment = EditAlbumFragment.newInstanceAt(album, album.currentIndex);
        } else {
            fragment = EditAlbumFragment.newInstanceForCreate(album);
        }
        replaceFragment(R.id.mainFrameContent, fragment);
    }

    /**
     * An unloaded or empty list becomes a one-album list. Otherwise the new album goes first,
     * unless the first album is the live wallpaper's current one, which keeps first place and the
     * new album goes second. Examples: [Live, X] gives [Live, New, X]; [X, Y] gives [New, X, Y];
     * [Live] gives [Live, New].
     */
    public synchronized void addPrimaryPhoto(Album2 album) {
        if (!canChangeFragment()) {
            return;
        }
        try {
            int size = getPrimaryCount();
            if (size <= 0) {
                albumPhotos = new ArrayList<>();
                albumPhotos.add(album);
            } else {
                long current = getPrefLong("live_wp_current_id_album");
                if (current != albumPhotos.get(0).id) {
                    albumPhotos.add(0, album);
                } else {
                    if (size == 1) {
                        albumPhotos.add(album);
                    } else {
                        albumPhotos.add(1, album);
                    }
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
        // Home's state is saved with clearArgs true before the create screen opens, even if the
        // insert failed.
        saveFragmentBundle(true, false);
        updateCurrentPhoto(album);
        Fragment fragment = EditAlbumFragment.newInstanceForCreate(album);
        replaceFragment(R.id.mainFrameContent, fragment);
    }

    /**
     * Inserts by the same rule as addPrimaryPhoto; keep decides whether home's state is saved,
     * with keepAlbum true.
     */
    public synchronized void addSecondaryPhoto(Album2 album, boolean keep) {
        if (!canChangeFragment()) {
            return;
        }
        try {
            int size = getSecondaryCount();
            if (size <= 0) {
                secondaryPhotos = new ArrayList<>();
                secondaryPhotos.add(album);
            } else {
                long current = getPrefLong("live_wp_current_id_album");
                if (current != secondaryPhotos.get(0).id) {
                    secondaryPhotos.add(0, album);
                } else {
                    if (size == 1) {
                        secondaryPhotos.add(album);
                    } else {
                        secondaryPhotos.add(1, album);
                    }
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
        if (keep) {
            saveFragmentBundle(false, true);
        }
        Fragment fragment = EditOneFolderFragment.newInstance(album, 0);
        replaceFragment(R.id.mainFrameContent, fragment);
    }

    public synchronized void showSelectPhoto(Album2 album) {
        if (!canChangeFragment()) {
            return;
        }
        Fragment fragment = SelectPhotoFragment.newInstanceWithAlbum(album);
        replaceFragment(R.id.mainFrameContent, fragment);
    }

    public synchronized void showSlideshow(AlbumInfo info) {
        if (!canChangeFragment()) {
            return;
        }
        // Saves home's state so leaving the slideshow by back returns to home as it was.
        saveFragmentBundle(false, false);
        Fragment fragment = SlideshowFragment.newInstance(info);
        replaceFragment(R.id.mainFrameContent, fragment);
    }

    public synchronized void showEditOneFolderAt(Album2 album, int position) {
        if (!canChangeFragment()) {
            return;
        }
        Fragment fragment = EditOneFolderFragment.newInstance(album, position);
        replaceFragment(R.id.mainFrameContent, fragment);
    }

    private void onServerCallback() {
        try {
            showExpiredDialog("ServerCallback");
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * All changes go out in one putPrefList call. With random mode on, keepOrder empties the
     * installed-list preference in that same write; otherwise the album's installed marks are
     * cleared in the database first. loadAndSetPhoto calls this on a background job.
     */
    public void applyPhoto(long albumId, PathResult result, boolean keepOrder) {
        ArrayList<NamedBase> list = new ArrayList<>();
        list.add(new NamedEntry("live_wp_current_photo", result.path));
        list.add(new IntPrefEntry("live_wp_current_id_photo", result.index));
        if (getPrefBoolean("live_wp_enable_random")) {
            if (keepOrder) {
                list.add(new NamedEntry("live_wp_list_photo_one_folder_installed", ""));
            } else {
                DatabaseManager.photoDao.clearInstalled(albumId);
            }
        }
        putPrefList(list);
    }

    public String getCurrentPhotoPath() {
        // The stored value passes through Photo.extractPath before use, as in deletePhoto and
        // updatePhoto.
        String hash = getPrefString("live_wp_current_photo");
        return Photo.extractPath(hash);
    }

    /**
     * True when id equals the live wallpaper's current album id.
     */
    public boolean isCurrentPhoto(long id) {
        return getCurrentAlbumId() == id;
    }

    /**
     * Uses the crop file only when the photo has crop data with an area and a non-empty path;
     * otherwise the original file. A crop without an area falls back to the original.
     */
    public String getPhotoPath(Photo photo) {
        if (photo.hasCropData()) {
            if (photo.cropData.hasArea()) {
                String path = photo.cropData.path;
                if (!TextUtils.isEmpty(path)) {
                    return path;
                }
            }
        }
        return photo.getPath();
    }

    /**
     * Only for a valid crop that has been saved (id above 0). After the database delete succeeds,
     * the crop leaves both maps and is unlinked from the current list and its folder's cached
     * page. If the live wallpaper shows either the original or the crop file, the original path is
     * stored and a CurrentPhotoChangedEvent is posted. A failure in that last check still returns
     * true.
     */
    public boolean deletePhoto(CropData crop) {
        try {
            if (crop.isValid() && crop.id > 0) {
                DatabaseManager.getInstance(this);
                boolean success = DatabaseManager.cropDataDao.deleteById(crop.id);
                if (success) {
                    if (photosByAlbum != null) {
                        HashMap<String, CropData> values = photosByAlbum.get(crop.folderPath);
                        if (values != null) {
                            values.remove(crop.fileName);
                            photosByAlbum.put(crop.folderPath, values);
                        }
                    }
                    if (photosById != null) {
                        photosById.remove(Integer.valueOf(crop.id));
                    }
                    clearPhotoLink(crop.id);
                    clearPhotoLinkByName(crop.folderPath, crop.id);
                    try {
                        String hash = getPrefString("live_wp_current_photo");
                        if (!TextUtils.isEmpty(hash)) {
                            String path = Photo.extractPath(hash);
                            if (path.equals(crop.getPath()) || path.equals(crop.path)) {
                                putPrefString("live_wp_current_photo", crop.getPath());
                                EventBus.getDefault().post(new CurrentPhotoChangedEvent());
                            }
                        }
                    } catch (Throwable error) {
                        error.printStackTrace();
                    }
                    return true;
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }

    /**
     * Unlinks only the first photo with this crop id.
     */
    public final void clearPhotoLink(int id) {
        if (currentPhotoList != null && !currentPhotoList.isEmpty()) {
            for (Photo photo : currentPhotoList) {
                if (photo.hasCropData()) {
                    CropData data = photo.cropData;
                    if (data.id == id) {
                        photo.cropData = null;
                        break;
                    }
                }
            }
        }
    }

    public final void clearPhotoLinkByName(String key, int id) {
        ArrayList<Photo> photos = getPhotosForKey(key);
        if (photos != null) {
            for (Photo photo : photos) {
                if (photo.hasCropData()) {
                    CropData data = photo.cropData;
                    if (data.id == id) {
                        photo.cropData = null;
                        break;
                    }
                }
            }
        }
    }

    /**
     * save returns -1 on failure. position is applied directly to currentPhotoList for modes 2 and
     * 4, or to the cached page for modes 6 and 7; the other list is searched. Example: mode 2,
     * position 5 sets currentPhotoList[5] and searches the cached page. If the live wallpaper
     * shows the original path, it draws the photo again with the new crop (switched to the saved
     * crop file when there is one).
     */
    public boolean updatePhoto(CropData crop, int position, int mode) {
        try {
            if (crop.isValid()) {
                // A result of -1 means the save failed, and then nothing else changes. The maps
                // are ensured after the save, so a first load already includes the new row before
                // it is put in.
                int id = DatabaseManager.cropDataDao.save(crop);
                if (id != -1) {
                    crop.id = id;
                    ensureDataLoaded();
                    HashMap<String, CropData> values = photosByAlbum.get(crop.folderPath);
                    if (values == null) {
                        values = new HashMap<>();
                    }
                    values.put(crop.fileName, crop);
                    photosByAlbum.put(crop.folderPath, values);
                    photosById.put(crop.id, crop);
                    int index = -1;
                    if (mode == 2 || mode == 4) {
                        index = position;
                    }
                    updatePhotoAt(index, crop);
                    index = -1;
                    if (mode == 6 || mode == 7) {
                        index = position;
                    }
                    updatePhotoAlbum(index, crop);
                    try {
                        String hash = getPrefString("live_wp_current_photo");
                        if (!TextUtils.isEmpty(hash)) {
                            String path = Photo.extractPath(hash);
                            if (path.equals(crop.getPath())) {
                                String current = crop.path;
                                if (!TextUtils.isEmpty(current)) {
                                    putPrefString("live_wp_current_photo", current);
                                }
                                EventBus.getDefault().post(new CurrentPhotoChangedEvent());
                            }
                        }
                    } catch (Throwable error) {
                        error.printStackTrace();
                    }
                    return true;
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }

    /**
     * A negative index searches the list. A photo with crop data matches by crop id, and one
     * without matches by file name and folder; only the first match is updated. An in-range index
     * is set directly, and an out-of-range one is ignored.
     */
    public final void updatePhotoAt(int index, CropData crop) {
        try {
            if (currentPhotoList != null && !currentPhotoList.isEmpty()) {
                if (index < 0) {
                    for (Photo photo : currentPhotoList) {
                        boolean match = false;
                        if (photo.hasCropData()) {
                            if (photo.cropData.id == crop.id) {
                                match = true;
                            }
                        } else if (crop.fileName.equals(photo.fileName)) {
                            if (crop.folderPath.equals(photo.folder)) {
                                match = true;
                            }
                        }
                        if (match) {
                            photo.cropData = crop;
                            return;
                        }
                    }
                } else {
                    if (index < currentPhotoList.size()) {
                        currentPhotoList.get(index).cropData = crop;
                    }
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Same as updatePhotoAt, except that a photo without crop data matches by file name alone,
     * since the list was looked up by the crop's folder path.
     */
    public final void updatePhotoAlbum(int index, CropData crop) {
        try {
            ArrayList<Photo> photos = getPhotosForKey(crop.folderPath);
            if (photos != null) {
                if (index < 0) {
                    for (Photo photo : photos) {
                        boolean match = false;
                        if (photo.hasCropData()) {
                            if (photo.cropData.id == crop.id) {
                                match = true;
                            }
                        } else if (crop.fileName.equals(photo.fileName)) {
                            match = true;
                        }
                        if (match) {
                            photo.cropData = crop;
                            return;
                        }
                    }
                } else {
                    if (index < photos.size()) {
                        photos.get(index).cropData = crop;
                    }
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Posts a ChangeResetEvent only while active and only when the live album (not -1) is in the
     * secondary list; primary albums do not trigger it.
     */
    public void checkAlbumChanged() {
        if (setupStarted) {
            if (secondaryPhotos != null) {
                if (secondaryPhotos.size() > 0) {
                    long albumId = getCurrentAlbumId();
                    if (albumId != -1L) {
                        boolean exists = false;
                        for (Album2 album : secondaryPhotos) {
                            if (album.id == albumId) {
                                exists = true;
                                break;
                            }
                        }
                        if (exists) {
                            ChangeResetEvent event = new ChangeResetEvent();
                            EventBus.getDefault().post(event);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels pending tasks and the loader; the next getLoader call then builds a new one.
     */
    public final void releaseLoader() {
        cancelPendingTasks();
        if (loaderManager != null) {
            loaderManager.cancel();
            loaderManager = null;
        }
    }

    /**
     * Starts a full gallery scan only when nothing is cached or running, read permission is
     * granted, and time_read_storage is above 20000 at startup or 10000 otherwise. Its listener
     * does nothing, so the scan's effect is finishRequest keeping the result as downloadTask.
     */
    public void maybeReadStorage(boolean fromStartup) {
        if (downloadTask == null && pendingLoader == null && FolderUtils.hasReadPermission(getHostActivity())
                && getPrefLong("time_read_storage") > (fromStartup ? 20000 : 10000)) {
            loadPhotoList(false, (album, value) -> ignoreRequest(album, value));
        }
    }

    /**
     * The background job loads the crop maps and any album list still unloaded, passing the
     * current album id to loadAlbums, then reloads the pending requests when needed. On the UI
     * side, home is told and may start a storage read; afterwards onStartupFinished runs and both
     * guards clear, even when home is not shown.
     */
    public void startStartupTasks() {
        try {
            if (isLoading) {
                return;
            }
            isLoading = true;

            getTaskRunner().startJob(new BackgroundTask<Void>() {
                @Override
                public Void doInBackground() {
                    try {
                        DatabaseManager.getInstance(MainActivity.this);
                        ensureDataLoaded();
                        if (getPrimaryCount() < 0 || getSecondaryCount() < 0) {
                            long exclude = getCurrentAlbumId();
                            AlbumLists data = DatabaseManager.albumDao.loadAlbums(exclude);
                            // Each list is set only while still unloaded, so a list filled during
                            // the job, for example by an add method, is kept.
                            if (getPrimaryCount() < 0) {
                                setPrimaryPhotos(data.customAlbums);
                            }
                            if (getSecondaryCount() < 0) {
                                setSecondaryPhotos(data.folderAlbums);
                            }
                        }
                        if (pendingRequests.needsReload(MainActivity.this)) {
                            pendingRequests.reload(MainActivity.this);
                        }
                    } catch (Throwable error) {
                        error.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void unused) {
                    try {
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
                        if (fragment instanceof HomeFragment) {
                            ((HomeFragment) fragment).onDataLoaded();
                            maybeReadStorage(true);
                        }
                    } catch (Throwable error) {
                        error.printStackTrace();
                    }
                    MainActivity.this.onStartupFinished();
                    isRequesting = false;
                    isLoading = false;
                }
            });
        } catch (Throwable error) {
            error.printStackTrace();
            isLoading = false;
            isRequesting = false;
        }
    }

    /**
     * showRating with home shown calls onPremiumActivated and gives the rate dialog afterDelay
     * false; with another screen shown it is true. The thanks dialog opens after 368 ms. Without
     * showRating only a thank-you message is shown.
     */
    @Override
    public void onPremiumChanged(boolean showRating) {
        boolean afterDelay = true;
        try {
            if (showRating) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
                if (fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).onPremiumActivated();
                    afterDelay = false;
                }
                delayShowRate(afterDelay);
            } else {
                showMessage(getString(R.string.msg_thank_for_donate), true);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    public void delayShowRate(boolean afterDelay) {
        // new Handler() binds to the calling thread's looper, which here is the main thread.
        Handler handler = new Handler();
        handler.postDelayed(() -> showRateDialog(afterDelay), 368L);
    }

    private void showRateDialog(boolean afterDelay) {
        try {
            new ThanksDialog(this, new ReviewDialogCallback(this, afterDelay)).show();
        } catch (Throwable error) {
            // If the dialog cannot be shown, the session is reset instead.
            error.printStackTrace();
            FolderUtils.resetSession(getHostActivity());
        }
    }

    public void openAppRating() {
        try {
            FolderUtils.openStorePage(this, getPackageName());
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    public final void setActive(boolean active) {
        try {
            // The flag and its preference change before the shown fragment is told. Only home
            // receives the new value; the other screens refresh from the stored state.
            setupStarted = active;
            putPrefBoolean("live_wp_is_active", active);
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
            if (fragment != null) {
                if (fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).onActiveChanged(active);
                } else if (fragment instanceof EditAlbumFragment) {
                    ((EditAlbumFragment) fragment).onActiveChanged();
                } else if (fragment instanceof DetailPhotoFragment) {
                    ((DetailPhotoFragment) fragment).onActiveChanged();
                } else if (fragment instanceof EditOneFolderFragment) {
                    ((EditOneFolderFragment) fragment).onActiveChanged();
                } else if (fragment instanceof DetailOneFolderFragment) {
                    ((DetailOneFolderFragment) fragment).onActiveChanged();
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    public void loadFromDialog(Album2 album, boolean silent) {
        // Loads the album's photos; when done, unless finishing, the loading indicator is hidden
        // and the live wallpaper chooser opened.
        showLoading(getString(R.string.msg_loading_photo), false);
        FileLoader loader = getLoader();
        loader.loadAlbumPhotos(this, album, silent, new ActionCallback() {
            @Override
            public void onDone() {
                try {
                    if (isFinishing()) {
                        return;
                    }
                    hideLoading();
                    openLiveWallpaperChooser();
                } catch (Throwable error) {
                    error.printStackTrace();
                }
            }
        });
    }

    public final FileLoader getLoader() {
        if (loaderManager == null) {
            loaderManager = new FileLoader();
        }
        return loaderManager;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UpdateEvent event) {
        try {
            // Ignored while no requests are pending; otherwise handleUpdate runs through
            // runWhenReady.
            if (pendingRequests.requests.isEmpty()) {
                return;
            }
            runWhenReady(() -> {
                handleUpdate(event);
            });
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Acts only on a change: an event matching setupStarted returns without calling setActive.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ActiveStateEvent event) {
        boolean active;
        if (event.isActive()) {
            if (setupStarted) {
                return;
            } else {
                active = true;
            }
        } else {
            if (!setupStarted) {
                return;
            }
            active = false;
        }
        setActive(active);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoadState state) {
        try {
            // Events already arrive on the main thread, and runOnUiThread then runs the dispatch
            // at once rather than queuing it.
            runOnUiThread(() -> dispatchToFragment(state));
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    private void onReviewFlowResult(ReviewManager manager, Task<ReviewInfo> result) {
        // When the request succeeded, the request time is recorded so isReviewDue waits again, and
        // the flow is launched with its ReviewInfo; its outcome is ignored. Anything else, or an
        // exception, opens the store page.
        try {
            if (result.isSuccessful()) {
                putPrefLong("time_rq_in_app_review", System.currentTimeMillis());
                Task<Void> output = manager.launchReviewFlow(getHostActivity(), result.getResult());
                output.addOnCompleteListener(MainActivity::ignoreReviewInfo);
                return;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        openAppRating();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AlbumChangedEvent event) {
        try {
            // Defers the album sync through runWhenReady.
            runWhenReady(() -> syncAlbumSelection());
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PremiumExpiredEvent event) {
        try {
            onPremiumExpired();
            // -1 makes the next syncAlbumSelection read the stored album id again and reselect it,
            // unless that id is also -1.
            currentAlbumId = -1L;
            runWhenReady(() -> onServerCallback());
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    @Override
    public void onPremiumExpired() {
        // Home rebinds the live album's row while it is still current; it then binds as not
        // current, so it no longer offers a change.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
        if (fragment instanceof HomeFragment) {
            ((HomeFragment) fragment).onActiveChanged(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume compares this time with the current time to decide whether the session expired.
        lastPauseTime = System.currentTimeMillis();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // Resets the session when the saved time is older than getCacheHours()
    public final boolean isSessionExpired(long savedTime, long fallback) {
        if (savedTime > 0L) {
            try {
                float hours = getCacheHours();
                if (hours > 0.0F) {
                    // Example: getCacheHours 24 gives 86,400,000 ms; a time saved 25 hours ago
                    // gives a delta of 90,000,000, so the session resets and true is returned. A
                    // fallback of 0 measures up to now, and a savedTime of 0 or below never
                    // expires.
                    long end = (fallback == 0L) ? System.currentTimeMillis() : fallback;
                    long delta = end - savedTime;
                    if (delta > (hours * 60.0F * 60.0F * 1000.0F)) {
                        FolderUtils.resetSession(getHostActivity());
                        return true;
                    }
                }
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }
        return false;
    }

    public boolean isDownloading() {
        // True only while a gallery result with photos is held.
        return ((downloadTask != null) && downloadTask.hasPhotos());
    }

    /**
     * A folder in the app's private files directory, created on first use when missing and cached
     * in the field after that.
     */
    public File getDownloadFolder() {
        if (downloadFolder == null) {
            downloadFolder = new File(getFilesDir(), "MyFolderDL");
            if (!downloadFolder.exists()) {
                downloadFolder.mkdirs();
            }
        }
        return downloadFolder;
    }

    public String getDownloadPath() {
        if (TextUtils.isEmpty(downloadPath)) {
            downloadPath = getDownloadFolder().getAbsolutePath();
        }
        return downloadPath;
    }

    /**
     * Side in px of a thumbnail in the two-column photo grids: half the screen width.
     */
    public int getThumbnailSize() {
        return getResources().getDisplayMetrics().widthPixels / 2;
    }

    /**
     * Largest bitmap width the crop screen loads: the screen's longer side, which the scrolling
     * crop (screen height by screen height) needs at full size.
     */
    public int getMaxImageSize() {
        Point size = PreferenceHelper.getInstance().getScreenSize(this);
        return Math.max(size.x, size.y);
    }

    /**
     * A file size for display, e.g. "2.4 MB".
     */
    public String formatInfo(long size) {
        return Formatter.formatFileSize(this, size);
    }

    /**
     * Runs on a worker thread. Fills sizeInfo with the file size and, when the file decodes, the
     * pixel size ("2.4 MB - 3000 x 4000"); only the bounds are decoded. sizeLoaded is set either
     * way so the load is not repeated.
     */
    public void loadPhotoSize(Photo photo) {
        try {
            File file = photo.getFile();
            String info = formatInfo(file.length());
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                info = info + " - " + options.outWidth + " x " + options.outHeight;
            }
            photo.sizeInfo = info;
        } catch (Throwable error) {
            error.printStackTrace();
        }
        photo.sizeLoaded = true;
    }

    public void setDownloadTask(Album task) {
        downloadTask = task;
    }

    public Album getDownloadTask() {
        return downloadTask;
    }

    public void openLiveWallpaperChooser() {
        try {
            // Clears the waiting flag and zeroes the next change time; a failure here does not
            // stop the chooser from opening.
            putPrefs(new BooleanPref("live_wp_need_release_waiting", false), new LongEntry("live_wp_next_time", 0L));
        } catch (Throwable error) {
            error.printStackTrace();
        }
        try {
            // First tries the platform's preview of this app's wallpaper service; if that activity
            // cannot start, falls back to the generic live wallpaper chooser, and a toast is shown
            // when neither starts.
            Intent intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER").putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", new ComponentName(this, MyWallpaperService.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception error) {
            error.printStackTrace();
            try {
                Intent intent = new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception another) {
                another.printStackTrace();
                Toast.makeText(this, R.string.error_wallpaper_chooser, Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void ignoreReviewInfo(Task<Void> task) {
    }

    @Override
    public boolean isMainScreen() {
        return true;
    }

    /**
     * Fragments report their title and mode here; the mode is what dispatchToFragment,
     * onSaveInstanceState and restoreFragment use.
     */
    public void setTitleAndMode(String title, int mode) {
        currentTitle = title;
        currentFragment = mode;
    }

    /**
     * No-op listener for maybeReadStorage's scan, whose result finishRequest has already stored.
     */
    public static void ignoreRequest(Album album, boolean value) {
    }
}
