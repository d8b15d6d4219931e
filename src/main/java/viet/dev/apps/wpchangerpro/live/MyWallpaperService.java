/*
 * Runs a live wallpaper whose engine draws photos through OpenGL and swaps them in response to
 * timers, taps, visibility changes, screen unlocks and EventBus events. Each engine builds a
 * ParallaxHelper as its GL renderer and a DefaultRenderer load controller. Most changes go through
 * changeWallpaperNow, changeToNext or changeToNewAlbum into PhotoChanger, whose callback ends in
 * applyPhoto; applyPhoto stores the photo in preferences, updates the album database and asks the
 * renderer to redraw. A shared changing flag, checked together with renderer.isBusy(), keeps a
 * second change from starting while one runs, so every path that stops early has to clear it. When
 * the wallpaper becomes visible the engine also checks purchases, and if none qualifies it clears
 * premium state and posts a notification.
 */
package viet.dev.apps.wpchangerpro.live;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewConfiguration;

import com.android.billingclient.api.c;
import com.android.billingclient.api.Purchase;

import java.util.List;

import viet.dev.apps.wpchangerpro.ActiveStateEvent;
import viet.dev.apps.wpchangerpro.Album2;
import viet.dev.apps.wpchangerpro.AlbumChangedEvent;
import viet.dev.apps.wpchangerpro.AlbumInfo;
import viet.dev.apps.wpchangerpro.AppInitializer;
import viet.dev.apps.wpchangerpro.BaseLoadController;
import viet.dev.apps.wpchangerpro.BaseWallpaperService;
import viet.dev.apps.wpchangerpro.j8;
import viet.dev.apps.wpchangerpro.BooleanPref;
import viet.dev.apps.wpchangerpro.ChangeCallback;
import viet.dev.apps.wpchangerpro.ChangeNowEvent;
import viet.dev.apps.wpchangerpro.ChangeResetEvent;
import viet.dev.apps.wpchangerpro.DatabaseManager;
import viet.dev.apps.wpchangerpro.DefaultRenderer;
import viet.dev.apps.wpchangerpro.FirstRenderEvent;
import viet.dev.apps.wpchangerpro.FolderData;
import viet.dev.apps.wpchangerpro.FolderUtils;
import viet.dev.apps.wpchangerpro.IntPrefEntry;
import viet.dev.apps.wpchangerpro.LongEntry;
import viet.dev.apps.wpchangerpro.NamedEntry;
import viet.dev.apps.wpchangerpro.NextPhotoEvent;
import androidx.core.app.NotificationCompat;
import viet.dev.apps.wpchangerpro.ParallaxHelper;
import viet.dev.apps.wpchangerpro.PathResult;
import viet.dev.apps.wpchangerpro.Photo;
import viet.dev.apps.wpchangerpro.PhotoChangeEvent;
import viet.dev.apps.wpchangerpro.PhotoChanger;
import viet.dev.apps.wpchangerpro.VoidTask;
import viet.dev.apps.wpchangerpro.PhotoSelectedEvent;
import viet.dev.apps.wpchangerpro.i8;
import viet.dev.apps.wpchangerpro.PrefKey;
import viet.dev.apps.wpchangerpro.PreferenceHelper;
import viet.dev.apps.wpchangerpro.PreferencesProvider;
import viet.dev.apps.wpchangerpro.PrefsStore;
import viet.dev.apps.wpchangerpro.PremiumExpiredEvent;
import viet.dev.apps.wpchangerpro.PurchaseManager;
import viet.dev.apps.wpchangerpro.ja0;
import viet.dev.apps.wpchangerpro.R;
import viet.dev.apps.wpchangerpro.RefreshEvent;
import viet.dev.apps.wpchangerpro.ScheduledTask;
import viet.dev.apps.wpchangerpro.ScreenStateEvent;
import viet.dev.apps.wpchangerpro.SettingsChangedEvent;
import viet.dev.apps.wpchangerpro.TapActionEvent;
import viet.dev.apps.wpchangerpro.TapVisibilityEvent;
import viet.dev.apps.wpchangerpro.PremiumCallback;
import viet.dev.apps.wpchangerpro.WallpaperScheduler;

/**
 * Hands out a new LiveEngine on each onCreateEngine call; its own onCreate and onDestroy only
 * defer to the base service.
 */
public class MyWallpaperService extends BaseWallpaperService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public Engine onCreateEngine() {
        return new LiveEngine();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * One engine per wallpaper instance. The renderer calls back into it through onUpdated,
     * onFirstLoaded, getSurfaceSize and post, and the engine also registers itself on the
     * EventBus, but only when it is not a preview.
     */
    public class LiveEngine extends BaseEngine implements BaseLoadController.LoadCallbacks, ParallaxHelper.RendererListener {

        /**
         * Held from initBilling until releaseBilling drops it; the connection callbacks read this
         * field, not a local copy.
         */
        private i8 billingClient;
        /**
         * Starts true and is overwritten by each onVisibilityChanged; onUpdated, NextPhotoEvent
         * and the unlock receiver all ignore requests while it is false.
         */
        private boolean visible = true;
        /**
         * True when PreferenceHelper reports the size is not fixed. It gates onOffsetsChanged and
         * is recomputed on each ScreenStateEvent.
         */
        private boolean offsetNotificationsEnabled;
        /**
         * Replaced by isPreview() at the start of onCreate. A preview engine never reads or writes
         * the live_wp preferences and never registers for events or touches.
         */
        private boolean preview = true;
        /**
         * Seeded from preferences in onCreate and replaced by each SettingsChangedEvent. The
         * screen-off flag is also passed to the renderer, and the unlock flag decides whether the
         * ACTION_USER_PRESENT receiver is registered.
         */
        private boolean enableChangeOnHome, enableChangeOnScreenOff, enableChangeOnUnlock;
        /**
         * Action codes read by changeWallpaperByMode. 0 disables the gesture, and when both are 0
         * onTouchEvent returns before any tap tracking.
         */
        private int doubleTapAction = 0, tripleTapAction = 0;
        private ParallaxHelper parallax;
        /**
         * Created in onCreate. Most handlers call it without a null check, so they rely on
         * onCreate having run first.
         */
        private BaseLoadController renderer;
        /**
         * isVisibleHandled routes visibility changes through the one-second debounce in
         * scheduleVisibilityChange. isLsHandled is given to the renderer at creation and later
         * copied into renderer.cacheable.
         */
        private boolean isVisibleHandled, isLsHandled;
        private BroadcastReceiver userPresentReceiver = null;
        /**
         * Pending debounce task and the visibility it recorded; both are managed only by
         * scheduleVisibilityChange and applyPendingVisibility.
         */
        private ScheduledTask pendingVisibilityTask = null;
        private boolean lastVisibleState;
        /**
         * Tap tracking state used by onTouchEvent: taps counted in the current sequence, time of
         * the last counted release, time of the last ACTION_DOWN, and the delayed action waiting
         * to run.
         */
        private int tapCount = 0;
        private long lastTapTime = 0;
        private long touchDownTime = 0;
        private ScheduledTask pendingTapTask = null;
        /**
         * One PhotoChanger per engine. It loads photos and albums and also runs the delayed tap
         * and visibility tasks; onDestroy releases it.
         */
        private final PhotoChanger photoChanger = new PhotoChanger();
        /**
         * Last FolderData reported through onDataLoaded. It is handed back to PhotoChanger on the
         * next load so the next pick is relative to it, and ChangeResetEvent clears it only while
         * no change is running.
         */
        private FolderData currentPhoto = null;
        /**
         * Set when a change starts and cleared by the change callback or by any early exit. While
         * it is true, visibility, tap, unlock and timed changes are refused.
         */
        private boolean changing = false;
        /**
         * Keeps initBilling from starting a second purchase check. It is cleared by
         * releaseBilling, handlePurchaseResult, a cache hit or a failure.
         */
        private boolean queryInProgress = false;
        /**
         * Width plus height of the last surface, for example 1080 by 2400 gives 3480; it is
         * reported to the renderer through getSurfaceSize.
         */
        private int surfaceSize;

        private void handleEmptyPurchaseResult(c result, List purchases) {
            if (result.b() == 0 && purchases != null && !purchases.isEmpty()) {
                Purchase purchase = (Purchase) purchases.get(0);
            }
        }

        /**
         * onDestroy runs this through queueEvent rather than calling it directly. The local copy
         * keeps a later change to the field from affecting the call between the null check and
         * release().
         */
        private void releaseParallax() {
            try {
                ParallaxHelper p = parallax;
                if (p != null) {
                    p.release();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Picks one purchase from the query result, skipping items whose g() is false. The first
         * lifetime product ends the search. Otherwise a subscription replaces the current pick
         * when isBetterPurchase allows it. An empty list leaves the pick null, which is handled as an
         * expired subscription.
         */
        private void handlePurchaseResult(c result, List purchases) {
            // Worked case: given a subscription that passes g() and then a lifetime purchase, the
            // subscription may be picked first, but the lifetime purchase replaces it and the loop
            // stops.
            try {
                Purchase qualifyingPurchase = null;
                if (!purchases.isEmpty()) {
                    for (Object item : purchases) {
                        Purchase purchase = (Purchase) item;
                        if (!purchase.g()) continue;
                        String productType = PurchaseManager.getInstance().getProductId(purchase.c());
                        // A lifetime purchase wins over any subscription
                        if (PurchaseManager.getInstance().isLifetimeProduct(productType)) {
                            qualifyingPurchase = purchase;
                            break;
                        }
                        if (PurchaseManager.getInstance().isSubscription(productType) && PurchaseManager.getInstance().isBetterPurchase(productType, qualifyingPurchase)) {
                            qualifyingPurchase = purchase;
                        }
                    }
                }
                Context appContext = getApplicationContext();
                // The null check short-circuits, so a null pick is passed through without
                // resolving its product type. A pick that fails verifyPurchase is treated like
                // no purchase.
                onPurchaseChecked(appContext, qualifyingPurchase == null || PurchaseManager.getInstance().verifyPurchase(appContext, PurchaseManager.getInstance().getProductId(qualifyingPurchase.c()), qualifyingPurchase.a(), false) ? qualifyingPurchase : null);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Placed after the catch so the flag clears whether or not the check throws, which
            // lets the next visible state start a fresh query.
            queryInProgress = false;
        }

        @Override
        public void onUpdated() {
            // Also reached from RefreshEvent. A hidden engine skips the reload, and the next
            // trigger while visible performs it.
            if (visible) super.onLoadStart();
        }

        @Override
        public void onFirstLoaded() {
            // Unlike onUpdated, the first load starts whether or not the wallpaper is visible.
            super.onLoadStart();
        }

        @Override
        public int getSurfaceSize() {
            return surfaceSize;
        }

        @Override
        public void post(Runnable task) {
            // Lets the renderer run work through queueEvent; anything thrown while queueing is
            // logged and dropped.
            try {
                queueEvent(task);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Debounces visibility handling. With no task pending, it records the current visibility
         * and schedules applyPendingVisibility for one second later. With a task pending, it
         * cancels that task and applies it at once. If visibility went false and then back to true
         * inside the second, the recorded false no longer matches, nothing runs, and a new task is
         * queued that finds the same mismatch, so the round trip causes no change. A repeated
         * identical state applies immediately and queues nothing.
         */
        private void scheduleVisibilityChange() {
            try {
                if (pendingVisibilityTask == null) {
                    lastVisibleState = visible;
                } else {
                    try {
                        pendingVisibilityTask.cancel();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (applyPendingVisibility()) return;
                }
                pendingVisibilityTask = photoChanger.schedule(1000, () -> applyPendingVisibility());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * The pending reference is cleared first, so the next scheduleVisibilityChange records a
         * fresh state. The method returns true only when the update actually ran, which tells the
         * caller not to reschedule.
         */
        private boolean applyPendingVisibility() {
            pendingVisibilityTask = null;
            if (visible != lastVisibleState) return false;
            try {
                Context ctx = getApplicationContext();
                onVisibilityUpdated(ctx, PreferencesProvider.getInstance(ctx));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Reached from NextPhotoEvent while visible. The stored next-change time is passed on
         * through changeToNext to tryLoadAlbumFromCache, which gives it to
         * WallpaperScheduler.selectWallpaper.
         */
        private void scheduleNext() {
            try {
                Context ctx = getApplicationContext();
                PreferencesProvider prefs = PreferencesProvider.getInstance(ctx);
                long nextTime = prefs.getLong("live_wp_next_time");
                changeToNext(ctx, nextTime);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Catches up on a change that did not happen on time. A set need_release_waiting flag
         * means an earlier catch-up never reached applyPhoto, which clears it, so the change is
         * retried at once. Otherwise, when idle and an album is selected (-1 means none), the
         * change runs only if it is more than 5 seconds late: with next at 100000, a current time
         * of 106000 is overdue because 105000 is less than it, while 104000 is not. A next time of
         * 0 or less never counts as overdue.
         */
        private void resumeScheduledChange(Context ctx, PreferencesProvider prefs, String reason) {
            if (prefs.getBoolean("live_wp_need_release_waiting")) {
                changeToNext(ctx, prefs.getLong("live_wp_next_time"));
            } else if (!changing && prefs.getLong("live_wp_current_id_album") != -1) {
                long next = prefs.getLong("live_wp_next_time");
                long overdueMs = 5000L;
                boolean isOverdue = next > 0 && next + overdueMs < System.currentTimeMillis();
                if (isOverdue) {
                    AppInitializer.init(ctx);
                    // Set before the attempt, so if this change is refused or never finishes, the
                    // next resume retries it without rechecking the timer.
                    prefs.putBoolean("live_wp_need_release_waiting", true);
                    changeToNext(ctx, next);
                }
            }
        }

        /**
         * Order matters: the scheduler may first redirect to a whole album, then shouldSkip may
         * cancel, and only then is the next photo requested. An album redirect returns with
         * changing still true, because the album load's callback clears it.
         */
        private void changeToNext(Context ctx, long nextTime) {
            try {
                if (changing) return;
                // This check comes before changing is set, so a busy return leaves the flag as it
                // was.
                if (renderer != null && renderer.isBusy()) return;
                changing = true;
                if (tryLoadAlbumFromCache(ctx, nextTime)) return;
                if (FolderUtils.shouldSkip(ctx, false)) {
                    changing = false;
                    return;
                }
                // Timed changes pass false as requestRender to applyPhoto, unlike the forced and
                // album paths.
                requestPhoto(true, createChangeCallback(false, "requestNext"));
            } catch (Throwable e) {
                e.printStackTrace();
                changing = false;
            }
        }

        /**
         * Does not test changing on entry, because its callers either have already checked it or
         * the user picked the album. userInitiated is true only for PhotoSelectedEvent; it is
         * forwarded to shouldSkip and, on failure, to setChangeState. The callback asks for a
         * render once the album photo is applied.
         */
        private void changeToNewAlbum(Context ctx, long nextAlbum, boolean userInitiated) {
            try {
                changing = true;
                AppInitializer.init(ctx);
                if (FolderUtils.shouldSkip(ctx, userInitiated)) {
                    changing = false;
                    return;
                }
                photoChanger.loadAlbumPhoto(ctx, nextAlbum, currentPhoto, "live_wp_enable_random", createChangeCallback(true, "NewAlbum"));
            } catch (Throwable e) {
                e.printStackTrace();
                changing = false;
                PreferenceHelper.setChangeState(false, userInitiated);
            }
        }

        /**
         * Returns true once the scheduler has chosen an album, even if changeToNewAlbum then stops
         * at shouldSkip. A null choice or an exception returns false, so callers fall through to
         * an ordinary photo change.
         */
        private boolean tryLoadAlbumFromCache(Context ctx, long albumId) {
            try {
                AlbumInfo info = WallpaperScheduler.getInstance().selectWallpaper(ctx, albumId);
                if (info != null) {
                    changeToNewAlbum(ctx, info.albumId, false);
                    EventBus.getDefault().post(new AlbumChangedEvent());
                    return true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Target of the delayed tap task scheduled by scheduleTapAction.
         */
        private void changeWallpaperDelayed(boolean doubleTap) {
            changeWallpaperByMode(doubleTap);
        }

        /**
         * Action codes: 0 does nothing, 1 and 2 change the photo now (1 forward, 2 back), 3 and 4
         * move to an adjacent album. Code 3 passes true to findAdjacentId. Every action requires
         * premium.
         */
        private void changeWallpaperByMode(boolean doubleTap) {
            try {
                if (changing || renderer.isBusy()) return;
                int actionType = doubleTap ? doubleTapAction : tripleTapAction;
                if (actionType == 0) return;

                Context ctx = getApplicationContext();
                // Premium is checked only after a nonzero action code is found, so an unassigned
                // gesture never touches PurchaseManager.
                if (!PurchaseManager.getInstance().isPremium(ctx)) return;

                if (actionType == 1 || actionType == 2) {
                    // Passes checkTimer true, so a due scheduled album can still take over a
                    // tap-triggered photo change.
                    changeWallpaperNow(ctx, null, true, actionType == 1);
                } else if (actionType == 3 || actionType == 4) {
                    changing = true;
                    PrefsStore prefs = PreferencesProvider.getInstance(ctx);
                    long currentAlbum = prefs.getLong("live_wp_current_id_album");
                    DatabaseManager.getInstance(ctx);
                    long nextAlbum = DatabaseManager.albumDao.findAdjacentId(currentAlbum, actionType == 3);
                    // -1 means no neighbour was found and an equal id means there is only one
                    // album; in both cases changing is released and nothing changes.
                    if (nextAlbum == -1 || nextAlbum == currentAlbum) {
                        changing = false;
                        return;
                    }
                    // The new album id is stored before loading, because requestPhoto, applyPhoto
                    // and recordPhotoPath read the album from this preference.
                    prefs.putLong("live_wp_current_id_album", nextAlbum);
                    changeToNewAlbum(ctx, nextAlbum, false);
                    EventBus.getDefault().post(new AlbumChangedEvent());
                }
            } catch (Throwable e) {
                e.printStackTrace();
                changing = false;
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(final PhotoChangeEvent event) {
            try {
                changing = true;
                photoChanger.prepare(new VoidTask() {
                    @Override
                    public void doInBackground() {}
                    @Override
                    public void onPostExecute() {
                        try {
                            applyPhoto(event.photoId, event.photoPath, true);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        changing = false;
                    }
                });
            } catch (Throwable ex) {
                ex.printStackTrace();
                changing = false;
                PreferenceHelper.setChangeState(false, true);
            }
        }

        /**
         * onDataLoaded keeps the loaded FolderData for the next pick. onFinished always clears
         * changing, even if applyPhoto throws. A null result applies id 0 with an empty path.
         */
        private ChangeCallback createChangeCallback(boolean requestRender, final String fromWhereContent) {
            return new ChangeCallback() {
                @Override
                public void onDataLoaded(FolderData data) {
                    currentPhoto = data;
                }

                @Override
                public void onFinished(PathResult result) {
                    try {
                        String path = "";
                        int id = 0;
                        if (result != null) {
                            path = result.path;
                            id = result.index;
                        }
                        applyPhoto(id, path, requestRender);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    changing = false;
                }
            };
        }

        /**
         * Loads the next or previous photo of the current album. PhotoChanger receives the
         * live-wallpaper preference keys so it reads and writes those slots. With no album (-1) it
         * clears changing without calling cb. If an exception occurs, cb.onFinished(null) is
         * called so changing is still released through the callback.
         */
        private void requestPhoto(boolean forward, ChangeCallback cb) {
            try {
                Context ctx = getApplicationContext();
                PreferencesProvider prefs = PreferencesProvider.getInstance(ctx);
                long albumId = prefs.getLong("live_wp_current_id_album");
                if (albumId == -1) {
                    changing = false;
                    return;
                }
                photoChanger.loadNextPhoto(ctx, albumId, currentPhoto, prefs, "live_wp_current_id_photo", "live_wp_current_photo", "live_wp_enable_random", forward, cb);
            } catch (Throwable e) {
                e.printStackTrace();
                cb.onFinished(null);
            }
        }

        /**
         * Sets changing without testing it first; the unlock receiver, the tap path and visibility
         * handling test it before calling, but ChangeNowEvent does not. checkTimer is true for
         * visibility, unlock and tap changes, which may defer to a due album, and false for
         * ChangeNowEvent, which alone is passed to shouldSkip as user-initiated. A failure during
         * setup is logged, and the photo request still goes ahead.
         */
        private void changeWallpaperNow(Context ctx, PreferencesProvider prefs, boolean checkTimer, boolean forward) {
            changing = true;
            try {
                if (ctx == null) ctx = getApplicationContext();
                AppInitializer.init(ctx);
                if (checkTimer) {
                    if (prefs == null) prefs = PreferencesProvider.getInstance(ctx);
                    if (tryLoadAlbumFromCache(ctx, prefs.getLong("live_wp_next_time"))) return;
                }
                if (FolderUtils.shouldSkip(ctx, !checkTimer)) {
                    changing = false;
                    return;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            requestPhoto(forward, createChangeCallback(true, "actionForceNow"));
        }

        /**
         * The order is: store the photo and clear need_release_waiting in one write, record it in
         * the database, ask the renderer to update, then let the scheduler compute the next change
         * time. Because the flag clears here, a catch-up counts as complete only once a photo is
         * applied.
         */
        private void applyPhoto(int photoId, String imagePath, boolean requestRender) {
            try {
                Context ctx = getApplicationContext();
                AppInitializer.init(ctx);
                PreferencesProvider prefs = PreferencesProvider.getInstance(ctx);
                prefs.putValues(new NamedEntry("live_wp_current_photo", imagePath), new IntPrefEntry("live_wp_current_id_photo", photoId), new BooleanPref("live_wp_need_release_waiting", false));
                recordPhotoPath(ctx, prefs, photoId, imagePath);
                renderer.dispatchUpdate(false, requestRender, true);
                WallpaperScheduler.getInstance().updateNextTime(ctx);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Records the applied photo as the album cover and, in random mode, marks it as installed.
         * A path without a slash records nothing, not even the cover. For example,
         * /sdcard/Pictures/a.jpg splits into the folder /sdcard/Pictures and the file a.jpg.
         */
        private void recordPhotoPath(Context ctx, PreferencesProvider prefs, int photoId, String imagePath) {
            try {
                long albumId = prefs.getLong("live_wp_current_id_album");
                String cleanPath = Photo.extractPath(imagePath);
                int lastSlash = cleanPath.lastIndexOf("/");
                if (lastSlash == -1) return;
                DatabaseManager.getInstance(ctx);
                DatabaseManager.albumDao.updateCover(albumId, photoId, cleanPath);
                if (prefs.getBoolean("live_wp_enable_random")) {
                    Album2 metaData = DatabaseManager.albumDao.loadAlbum(albumId);
                    if (metaData != null) {
                        String folder = cleanPath.substring(0, lastSlash);
                        String file = cleanPath.substring(lastSlash + 1);
                        // Albums without a single source folder track installed photos in the database
                        if (!metaData.isTyped()) {
                            DatabaseManager.photoDao.markInstalledByFile(albumId, folder, file);
                        } else {
                            // Each call appends the file name and a comma, so after a.jpg and then
                            // b.jpg the value is "a.jpg,b.jpg,".
                            String updated = prefs.getStringOrDefault("live_wp_list_photo_one_folder_installed", "") + file + ",";
                            prefs.putString("live_wp_list_photo_one_folder_installed", updated);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A second call does nothing while a receiver is registered. On each ACTION_USER_PRESENT
         * broadcast the receiver starts a change only when the wallpaper is visible, no change is
         * running, the renderer is idle and premium is active. It passes checkTimer true, so a due
         * album may take precedence.
         */
        private void registerUnlockReceiver() {
            try {
                if (userPresentReceiver != null) return;
                userPresentReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            if (visible && !changing && !renderer.isBusy() && PurchaseManager.getInstance().isPremium(context)) {
                                requestChange(null, null, true);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                };
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_USER_PRESENT);
                registerReceiver(userPresentReceiver, filter);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Setting the field to null lets registerUnlockReceiver add a new receiver if the setting
         * is turned back on.
         */
        private void unregisterUnlockReceiver() {
            try {
                if (userPresentReceiver != null) {
                    unregisterReceiver(userPresentReceiver);
                    userPresentReceiver = null;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(SettingsChangedEvent event) {
            try {
                enableChangeOnHome = event.changeWhenBackHome;
                enableChangeOnScreenOff = event.changeWhenScreenOff;
                renderer.retainable = enableChangeOnScreenOff;
                enableChangeOnUnlock = event.changeWhenUnlock;
                if (enableChangeOnUnlock) {
                    registerUnlockReceiver();
                } else {
                    unregisterUnlockReceiver();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(NextPhotoEvent event) {
            if (visible) scheduleNext();
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(RefreshEvent event) {
            onUpdated();
        }

        @Override
        public void onCreate(SurfaceHolder sh) {
            super.onCreate(sh);
            preview = isPreview();
            if (!preview) {
                try {
                    Context ctx = getApplicationContext();
                    PrefsStore prefs = PreferencesProvider.getInstance(ctx);
                    prefs.putBoolean("live_wp_is_active", true);
                    EventBus.getDefault().postSticky(new ActiveStateEvent(true));
                    offsetNotificationsEnabled = !PreferenceHelper.getInstance().isSizeFixed();
                    doubleTapAction = prefs.getIntOrDefault("live_wp_act_double_tap", 0);
                    tripleTapAction = prefs.getIntOrDefault("live_wp_act_triple_tap", 0);
                    enableChangeOnHome = prefs.getBoolean("live_wp_enable_change_when_back_home");
                    enableChangeOnScreenOff = prefs.getBoolean("live_wp_enable_change_when_screen_off");
                    enableChangeOnUnlock = prefs.getBoolean("live_wp_enable_change_when_unlock");
                    TapVisibilityEvent tv = new TapVisibilityEvent(prefs.getStringByKey(PrefKey.ERC_HANDLE_VISIBLE_AND_LS_JS_ARR));
                    isVisibleHandled = tv.handleVisible;
                    isLsHandled = tv.handleLockScreen;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // The parallax helper is built first because DefaultRenderer takes it, and it is then
            // installed as the GL renderer.
            parallax = new ParallaxHelper(MyWallpaperService.this, this);
            parallax.setPreview(preview);
            renderer = new DefaultRenderer(MyWallpaperService.this, photoChanger, parallax, this, preview, isLsHandled, enableChangeOnScreenOff);
            // Requests an OpenGL ES 2 context with 8-bit red, green and blue and no alpha, depth
            // or stencil. In when-dirty mode a frame is drawn only when one is requested.
            setEGLContextClientVersion(2);
            setEGLConfigChooser(8, 8, 8, 0, 0, 0);
            setRenderer(parallax);
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            if (!preview) {
                setTouchEventsEnabled(true);
                EventBus.getDefault().register(this);
                if (enableChangeOnUnlock) registerUnlockReceiver();
            }
            // Applied in both modes, so a preview engine turns offset notifications off.
            setOffsetNotificationsEnabled(offsetNotificationsEnabled);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            // Only the horizontal offset drives the parallax; the vertical values and pixel
            // offsets are ignored.
            if (!offsetNotificationsEnabled) return;
            parallax.setOffset(xOffset);
        }

        @Override
        public void onTouchEvent(MotionEvent me) {
            super.onTouchEvent(me);
            if (hasNoTapActions()) return;
            switch (me.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownTime = System.currentTimeMillis();
                    return;
                case MotionEvent.ACTION_UP:
                    break;
                default:
                    return;
            }
            cancelPendingTap();
            long now = System.currentTimeMillis();
            // A long press breaks the tap sequence
            if (now - touchDownTime > 200) {
                tapCount = 0;
                lastTapTime = 0;
                return;
            }
            // A gap at or beyond the timeout starts a new sequence at 1 instead of extending the
            // old one.
            if (tapCount > 0 && now - lastTapTime < ViewConfiguration.getDoubleTapTimeout()) {
                tapCount++;
            } else {
                tapCount = 1;
            }
            lastTapTime = now;
            if (tapCount == 2) {
                if (doubleTapAction != 0) scheduleTapAction(true);
            } else if (tapCount == 3 && tripleTapAction != 0) {
                scheduleTapAction(false);
            }
        }

        private boolean hasNoTapActions() {
            return doubleTapAction == 0 && tripleTapAction == 0;
        }

        /**
         * The action waits one double-tap timeout so that a further tap can still cancel it and
         * move to the next count.
         */
        private void scheduleTapAction(boolean isDoubleTap) {
            try {
                pendingTapTask = photoChanger.schedule(ViewConfiguration.getDoubleTapTimeout(), () -> changeWallpaperDelayed(isDoubleTap));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private void cancelPendingTap() {
            try {
                if (pendingTapTask != null) {
                    pendingTapTask.cancel();
                    pendingTapTask = null;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            renderer.updateVisibility(visible, preview);
            if (preview) return;
            try {
                if (changing || renderer.isBusy()) return;
                if (isVisibleHandled) {
                    scheduleVisibilityChange();
                } else {
                    Context ctx = getApplicationContext();
                    onVisibilityUpdated(ctx, PreferencesProvider.getInstance(ctx));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * When visible: if change-on-home is on and premium is active, the photo changes;
         * otherwise any overdue scheduled change is caught up. Either way a purchase check starts.
         * When hidden, only the screen-off setting with premium causes a change, and no purchase
         * check is made.
         */
        private void onVisibilityUpdated(Context ctx, PreferencesProvider prefs) {
            if (visible) {
                if (enableChangeOnHome && PurchaseManager.getInstance().isPremium(ctx)) {
                    requestChange(ctx, prefs, true);
                } else {
                    resumeScheduledChange(ctx, prefs, "doUpdateStateVisibility");
                }
                initBilling(ctx);
            } else if (enableChangeOnScreenOff && PurchaseManager.getInstance().isPremium(ctx)) {
                requestChange(ctx, prefs, true);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            surfaceSize = width + height;
            renderer.initialize();
        }

        @Override
        public void onDestroy() {
            try {
                if (!preview) {
                    EventBus.getDefault().postSticky(new ActiveStateEvent(false));
                    PreferencesProvider.getInstance(getApplicationContext()).putBoolean("live_wp_is_active", false);
                    EventBus.getDefault().unregister(this);
                    unregisterUnlockReceiver();
                }
                queueEvent(() -> releaseParallax());
                renderer.release();
                photoChanger.release();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            super.onDestroy();
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(PhotoSelectedEvent event) {
            try {
                changeToNewAlbum(getApplicationContext(), event.getAlbumId(), true);
            } catch (Throwable e) {
                e.printStackTrace();
                PreferenceHelper.setChangeState(false, true);
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(ChangeNowEvent event) {
            requestChange(null, null, false);
        }

        /**
         * Every caller moves forward; only the tap action code 2 reaches changeWallpaperNow going
         * backward.
         */
        private void requestChange(Context ctx, PreferencesProvider prefs, boolean checkTimer) {
            changeWallpaperNow(ctx, prefs, checkTimer, true);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(TapVisibilityEvent event) {
            try {
                isVisibleHandled = event.handleVisible;
                isLsHandled = event.handleLockScreen;
                renderer.cacheable = isLsHandled;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(ChangeResetEvent event) {
            try {
                if (!changing) currentPhoto = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(ScreenStateEvent event) {
            try {
                offsetNotificationsEnabled = !PreferenceHelper.getInstance().isSizeFixed();
                setOffsetNotificationsEnabled(offsetNotificationsEnabled);
                renderer.refresh();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(FirstRenderEvent firstRenderEvent) {
            try {
                Context ctx = getApplicationContext();
                resumeScheduledChange(ctx, PreferencesProvider.getInstance(ctx), "ActionFirstTimeRender");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(TapActionEvent event) {
            if (event == null) return;
            try {
                doubleTapAction = event.doubleTapAction;
                tripleTapAction = event.tripleTapAction;
                if (!hasNoTapActions()) {
                    tapCount = 0;
                    lastTapTime = 0;
                    touchDownTime = 0;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Allows one purchase check at a time. If PurchaseManager can restore the state from its
         * cache, the check ends there. Otherwise a client is built and connected: a result code of
         * 0 with d() true goes on to queryPurchases, and any other result or a disconnect calls
         * releaseBilling. Both paths end up clearing queryInProgress.
         */
        private void initBilling(Context ctx) {
            try {
                if (queryInProgress) return;
                queryInProgress = true;
                if (PurchaseManager.getInstance().restoreFromCache(ctx, true, new PremiumCallback(this))) {
                    queryInProgress = false;
                } else {
                    billingClient = i8.f(ctx).b().c((billingResult, purchases) -> {
                        handleEmptyPurchaseResult(billingResult, purchases);
                    }).a();
                    billingClient.i(new j8() {
                        @Override
                        public void a(c result) {
                            try {
                                // The client is read again here because releaseBilling may already
                                // have set the field to null.
                                if (result.b() == 0 && billingClient != null && billingClient.d()) {
                                    queryPurchases();
                                    return;
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                            releaseBilling();
                        }

                        @Override
                        public void b() {
                            releaseBilling();
                        }
                    });
                }
            } catch (Throwable e) {
                e.printStackTrace();
                queryInProgress = false;
            }
        }

        /**
         * shouldQueryInapp chooses between the "inapp" and "subs" product types for this query.
         * The result goes to handlePurchaseResult, which clears queryInProgress; only a failure to
         * start the query clears it here.
         */
        private void queryPurchases() {
            try {
                boolean isLifetime = PurchaseManager.getInstance().shouldQueryInapp(getApplicationContext());
                billingClient.h(ja0.a().b(isLifetime ? "inapp" : "subs").a(), (billingResult, purchases) -> {
                    handlePurchaseResult(billingResult, purchases);
                });
            } catch (Throwable e) {
                e.printStackTrace();
                queryInProgress = false;
            }
        }

        /**
         * A null purchase, meaning none qualified or verification failed, counts as expired; any
         * other purchase refreshes the premium state.
         */
        private void onPurchaseChecked(Context ctx, Purchase purchase) {
            try {
                if (purchase == null) {
                    handleSubscriptionExpired(ctx);
                } else {
                    PurchaseManager.getInstance().refreshPremium(ctx);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Removes premium in PurchaseManager and in preferences. It also resets the current album
         * to -1, which makes requestPhoto and resumeScheduledChange stop until an album is chosen
         * again. Then it shows a high-importance notification that opens the main screen and
         * announces the expiry with PremiumExpiredEvent.
         */
        private void handleSubscriptionExpired(Context ctx) {
            PurchaseManager.getInstance().setPremiumPurchase(null, false);
            PreferencesProvider.getInstance(ctx).putValues(new BooleanPref("is_premium_version", false), new NamedEntry("info_purchase_premium", ""), new LongEntry("expiry_time_premium", 0), new LongEntry("live_wp_current_id_album", -1));
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent openApp = PendingIntent.getActivity(ctx, 0, FolderUtils.getMainIntent(ctx), PendingIntent.FLAG_IMMUTABLE);
            // Notification channels exist only from Android 8.0 on; on older versions the
            // builder's channel id is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("wpchangerpro_channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "wpchangerpro_channel")
                    .setSmallIcon(R.drawable.icon_lockscreen)
                    .setContentIntent(openApp)
                    .setPriority(1)
                    .setContentTitle(getString(R.string.msg_summary_subs_expired))
                    .setContentText(getString(R.string.msg_subs_expired))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.msg_subs_expired)))
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .setOngoing(false);
            // A fixed id means a later expiry notice replaces this one instead of adding another,
            // and setOnlyAlertOnce keeps the update from alerting again.
            notificationManager.notify(128, builder.build());
            EventBus.getDefault().post(new PremiumExpiredEvent());
        }

        /**
         * Ends the connection only when d() reports it active, and always drops the reference and
         * clears queryInProgress, even after an exception, so initBilling can run again.
         */
        private void releaseBilling() {
            try {
                if (billingClient != null) {
                    if (billingClient.d()) {
                        billingClient.c();
                    }
                    billingClient = null;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            queryInProgress = false;
        }

    }
}
