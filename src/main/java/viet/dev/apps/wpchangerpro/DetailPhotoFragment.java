/*
 * Shows one album's photos in a swipeable pager, with a cover panel for the shown photo's path,
 * size and current-photo flag, and buttons to move between photos, crop, delete or apply the photo
 * as wallpaper. onViewCreated takes the album and position from the nested argument bundle that
 * newInstanceForAlbum, newInstanceFromState and buildSaveState all share. It then fills the inner
 * DetailPhotoAdapter from the activity's photo list, or has scheduleSetPage load the list first.
 * Applying a photo starts in loadCurrentPhoto. Before setup has started, it stores waitingPosition
 * and pendingLoad, and reloadCurrentPhoto later finishes the load from onActiveChanged or
 * setItems. After setup, it posts a photo event whose result reaches onPhotoLoaded, and messages
 * are posted through handler. The adapter reads and writes the fragment's fields (buttons,
 * cachedCurrentIndex, waitingPosition), so it only works as this fragment's inner class.
 */
package viet.dev.apps.wpchangerpro;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import viet.dev.apps.wpchangerpro.views.CustomViewPager;
import viet.dev.apps.wpchangerpro.views.ProgressWheel;
import viet.dev.apps.wpchangerpro.views.TouchImageView;

public class DetailPhotoFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    public DetailPhotoAdapter photoAdapter;
    public CustomViewPager viewPager;
    public View btnNext, btnPrevious, btnStartNow, btnDelete;
    public View btnCrop, iconCrop;
    public Album2 album;
    public TextView tvPhotoPath, tvPhotoSizeInfo;
    public View flagCurrent;
    /**
     * Pager transformer preset id, kept in the "pref_transform_id" preference so the choice
     * survives restarts.
     */
    public int currentTransformId;
    public SelectPopup popupMenu;
    /**
     * Cached album.currentIndex used by isPhotoCurrent; -1 means not yet read. setItems clears it
     * and updateCurrentFlag refreshes it.
     */
    public int cachedCurrentIndex = -1;

    /**
     * Tasks are posted with a 50 ms delay, each after removeCallbacks, so at most one of each kind
     * is pending.
     */
    public Handler handler = new Handler();

    // Posted after a wallpaper load result
    public Runnable loadErrorTask = new Runnable() {
        @Override
        public void run() {
            // Show load wallpaper error
            showMessage(getString(R.string.load_photo_error), true);
        }
    };
    /**
     * Posted by refreshCurrentPhoto only when a load succeeded and should be reported.
     */
    public Runnable loadSuccessTask = new Runnable() {
        @Override
        public void run() {
            // Show load wallpaper success
            showToast(R.string.load_photo_success);
        }
    };

    /**
     * pendingLoad marks a photo handed over before setup started. loadingPhoto stays true from
     * postPhotoEvent until the result, and onPhotoLoaded only hides the dialog or reports an error
     * while it is set.
     */
    public boolean pendingLoad = false, loadingPhoto = false;
    /**
     * Raw pager item to apply once setup starts, or -1 for none; buildSaveState keeps it across a
     * restore while pendingLoad is set.
     */
    public int waitingPosition = -1;

    /**
     * With a null state no arguments are set, so onViewCreated finds no album and navigates back.
     */
    public static DetailPhotoFragment newInstanceFromState(Bundle state) {
        DetailPhotoFragment fragment = new DetailPhotoFragment();

        if (state != null) {
            Bundle arguments = new Bundle();

            // This bundle exactly as we saved in buildSaveState method
            arguments.putBundle("EXTRA_SAVE_INSTANCE_STATE", state);

            // Keep the source fragment
            if (state.containsKey("EXTRA_FROM_FRAGMENT"))
                arguments.putInt("EXTRA_FROM_FRAGMENT", state.getInt("EXTRA_FROM_FRAGMENT"));

            // Set arguments for fragment
            fragment.setArguments(arguments);
        }

        return fragment;
    }

    // Opens the album at the given photo position
    public static DetailPhotoFragment newInstanceForAlbum(Album2 album, int position, int fromFragment) {
        // The album and position go into the same nested bundle shape that buildSaveState returns,
        // so onViewCreated reads both entry paths identically.
        DetailPhotoFragment fragment = new DetailPhotoFragment();

        Bundle savedState = new Bundle();
        savedState.putSerializable("EXTRA_ALBUM_LIVE", album);
        savedState.putInt("extraCurrentPosition", position);

        Bundle arguments = new Bundle();
        arguments.putBundle("EXTRA_SAVE_INSTANCE_STATE", savedState);
        arguments.putInt("EXTRA_FROM_FRAGMENT", fromFragment);

        fragment.setArguments(arguments);
        return fragment;
    }

    // Setup pager after the photo list is loaded
    private void setupPager(int position) {
        // Runs from the scheduleSetPage callback; with zero photos the pager is left with its
        // empty adapter.
        try {
            int photoCount = activity.getPhotoCount();
            if (photoCount > 0) {
                photoAdapter.setItems(activity.getPhotoList());
                viewPager.setAdapter(photoAdapter);
                viewPager.setCurrentItem(position);
                // onPageSelected binds only pages reached by a page change, so page 0 must be
                // bound here.
                if (position == 0) {
                    // Bind first photo, others are bound by the page change event
                    photoAdapter.bindPhoto(position);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // When selected animation on popup menu
    private void applyTransform(PopupItem item) {
        try {
            // Choosing the active preset again skips both the preference write and the transformer
            // reset.
            if (currentTransformId == item.id)
                return;

            // Set new id
            currentTransformId = item.id;

            // Save choice for next load with preference
            activity.putPrefInt("pref_transform_id", currentTransformId);

            // Update change for transform
            viewPager.setPresetTransformer(currentTransformId);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After the superclass call, leave this screen if isMissingPermission says so.
        if (isMissingPermission()) {
            goBack();
        }
    }

    @Override
    public int getFragmentId() {
        return 4;
    }

    /**
     * Turns the pager item into a photo index. For example, with an empty first item and the pager
     * on item 3, the result is 2; with no pager or on error, the result is 0.
     */
    public int getCurrentPosition() {
        try {
            if (viewPager != null) {
                // An empty first item is not a photo
                if (photoAdapter != null && photoAdapter.hasEmptyFirstItem()) {
                    return viewPager.getCurrentItem() - 1;
                } else {
                    return viewPager.getCurrentItem();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int position = 0;
        // Cleared before the arguments are read, so only a saved pending load restores a waiting
        // position.
        waitingPosition = -1;

        // When has state saved
        if (getArguments() != null && getArguments().containsKey("EXTRA_SAVE_INSTANCE_STATE")) {
            Bundle savedInstanceData = getArguments().getBundle("EXTRA_SAVE_INSTANCE_STATE");
            if (savedInstanceData != null) {
                album = (Album2) savedInstanceData.getSerializable("EXTRA_ALBUM_LIVE");
                position = savedInstanceData.getInt("extraCurrentPosition", 0);
                // This key is present only when buildSaveState saw a pending load.
                if (savedInstanceData.containsKey("extraPosWaiting"))
                    waitingPosition = savedInstanceData.getInt("extraPosWaiting", -1);

                // Remove state for prevent duplicate
                getArguments().remove("EXTRA_SAVE_INSTANCE_STATE");
            }
        }

        // Get album from arguments
        if (album == null) {
            // The album is missing when there were no arguments or they were already consumed, so
            // the screen cannot show anything.
            goBack();
            return;
        }

        // Setup photo pager
        viewPager = (CustomViewPager) view.findViewById(R.id.pager);
        btnNext = view.findViewById(R.id.detail_photo_btnNext);
        btnPrevious = view.findViewById(R.id.detail_photo_btnPrevious);
        photoAdapter = new DetailPhotoAdapter(activity);
        viewPager.setAdapter(photoAdapter);
        viewPager.setOnPageChangeListener(this);
        // Needs viewPager assigned above, because the preset is applied to it directly.
        setupTransformPreset();

        // Set on click choice
        view.findViewById(R.id.detail_photo_btnBack).setOnClickListener(this);
        view.findViewById(R.id.detail_photo_btnTransformer).setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnPrevious.setOnClickListener(this);

        // Setup cover page
        tvPhotoPath = (TextView) view.findViewById(R.id.tvPhotoPath);
        tvPhotoSizeInfo = (TextView) view.findViewById(R.id.tvPhotoSizeInfo);
        btnStartNow = view.findViewById(R.id.btnStartNow);
        btnStartNow.setOnClickListener(this);
        btnCrop = view.findViewById(R.id.btnCrop);
        btnCrop.setOnClickListener(this);
        iconCrop = view.findViewById(R.id.iconCrop);
        btnDelete = view.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);
        flagCurrent = view.findViewById(R.id.flagCurrent);

        // Positions are clamped. For example, a saved position of 7 with 5 photos starts at 0.
        if (position < 0)
            position = 0;

        // A count of zero sends setup through scheduleSetPage, which loads the list and then runs
        // setupPager.
        int photoCount = activity.getPhotoCountAt(album.id);
        if (photoCount > 0) {
            if (position >= photoCount)
                position = 0;
            photoAdapter.setItems(activity.getPhotoList());
            viewPager.setAdapter(photoAdapter);
            viewPager.setCurrentItem(position);

            if (position == 0) {
                // Bind first photo, others are bound by the page change event
                photoAdapter.bindPhoto(position);
            }
        } else {
            scheduleSetPage(position);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_detail_album;
    }

    @Override
    public String getScreenName() {
        return "DetailPhoto";
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public ActionItem[] getActionItems() {
        return null;
    }

    @Override
    public void onActionResult(int event, boolean sure) {
    }

    // Setup transform by preference
    public final void setupTransformPreset() {
        // Falls back to preset 6 when no preference has been stored.
        currentTransformId = activity.getPrefInt("pref_transform_id", 6);
        viewPager.setPresetTransformer(currentTransformId);
    }

    public final boolean isPhotoCurrent(int position) {
        // Reads album.currentIndex lazily. An album whose currentIndex is itself -1 is re-read on
        // every call.
        if (cachedCurrentIndex == -1)
            cachedCurrentIndex = album.currentIndex;

        return cachedCurrentIndex == position;
    }

    // Called with the result of a wallpaper load
    public void onPhotoLoaded(LoadState state) {
        // Failure is reported only for loads started here (loadingPhoto) that ask to notify.
        // Success refreshes the flag only when the activity reports this album as current.
        try {
            if (loadingPhoto)
                hideLoading();   // Remove dialog

            if (state.isSuccess() && album != null) {
                if (activity.isCurrentPhoto(album.id))
                    refreshCurrentPhoto(loadingPhoto && state.shouldNotify());
            } else if (loadingPhoto && state.shouldNotify()) {
                // Cleared before posting, so a repeated result does not report the error twice.
                loadingPhoto = false;
                handler.removeCallbacks(loadErrorTask);
                handler.postDelayed(loadErrorTask, 50);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showNextPhoto() {
        try {
            // Slow down the scroll animation
            viewPager.setScrollDurationFactor(4);

            int position = viewPager.getCurrentItem();
            if (position < photoAdapter.getCount() - 1) {
                // Buttons are updated for the target page before scrolling, so they match the
                // destination during the animation.
                updateNavButtons(position + 1);

                // Smooth scroll to position
                viewPager.setCurrentItem(position + 1, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showPreviousPhoto() {
        try {
            // Slow down the scroll animation
            viewPager.setScrollDurationFactor(4);

            int position = viewPager.getCurrentItem();
            if (position > 0) {
                updateNavButtons(position - 1);

                // Smooth scroll to position
                viewPager.setCurrentItem(position - 1, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateCurrentFlag() {
        try {
            int currentIndex = album.currentIndex;
            cachedCurrentIndex = currentIndex;
            // Compares against the raw pager item, not getCurrentPosition.
            flagCurrent.setVisibility(currentIndex == viewPager.getCurrentItem() ? View.VISIBLE : View.GONE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when a waiting position exists. The waiting state is cleared first, so a later
     * setItems or onActiveChanged does not repeat the load.
     */
    public void reloadCurrentPhoto() {
        try {
            if (waitingPosition != -1 && album != null) {
                waitingPosition = -1;
                pendingLoad = false;

                // Show loading message
                showLoading(getString(R.string.msg_loading_photo), false);

                activity.loadPhoto(album);

                // With loadingPhoto false, onPhotoLoaded leaves the dialog alone; the
                // savePhotoChoice callback hides it instead, after refreshCurrentPhoto(true) has
                // queued the success toast.
                loadingPhoto = false;
                refreshCurrentPhoto(true);

                // save new photo choice
                activity.savePhotoChoice(album, false, new ActionCallback() {
                    @Override
                    public void onDone() {
                        hideLoading();
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The wallpaper has started: a photo set from here while it was off makes this album the live
     * one.
     */
    @Override
    public void onActiveChanged() {
        // Nothing happens until the activity reports setup started; a waiting position is needed
        // for any effect.
        if (activity != null && activity.setupStarted) {
            reloadCurrentPhoto();
        }
    }

    // Applies the current photo as wallpaper
    public void loadCurrentPhoto() {
        try {
            // Before setup, the photo is handed to the activity for later and the position is
            // remembered so reloadCurrentPhoto can finish it.
            if (!activity.setupStarted) {
                try {
                    waitingPosition = viewPager.getCurrentItem();
                    Photo photo = photoAdapter.getItem(waitingPosition);
                    pendingLoad = true;

                    // Load and apply later
                    activity.loadAndSetPhoto(album.id, photo, waitingPosition, false);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();

                    // Reset so that nothing is resumed after a failed hand-off.
                    pendingLoad = false;
                    waitingPosition = -1;
                }
            } else {
                // After setup, only the live album is applied directly; its result arrives in
                // onPhotoLoaded. Other albums must first be confirmed as the live one.
                if (activity.isCurrentPhoto(album.id)) {
                    showLoading(getString(R.string.msg_loading_photo), false);
                    int position = viewPager.getCurrentItem();
                    Photo photo = photoAdapter.getItem(position);
                    loadingPhoto = true;
                    activity.postPhotoEvent(photo, position);
                } else {
                    confirmStartAlbum();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Asks to activate the album before applying the wallpaper
    public final void confirmStartAlbum() {
        // On confirm, the album is loaded, installed marks are cleared when random mode is on, and
        // loadCurrentPhoto runs again to apply the shown photo. Cancel does nothing.
        ConfirmCallback callback = new ConfirmCallback() {
            @Override
            public void onConfirm() {
                try {
                    activity.loadPhoto(album);

                    // Clear install if apply random mode
                    if (activity.getPrefBoolean("live_wp_enable_random")) {
                        // The returned instance is discarded; this call comes before any use of
                        // the static photoDao field.
                        DatabaseManager.getInstance(activity);
                        DatabaseManager.photoDao.clearInstalled(album.id);
                    }

                    loadCurrentPhoto();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
            }
        };

        showConfirmDialog(getString(R.string.msg_active_album), getString(R.string.btn_cancel), getString(R.string.btn_ok), callback);
    }

    // Handle remove current photo
    public void deleteCurrentPhoto() {
        try {
            if (photoAdapter.getCount() > 0) {
                int currentPosition = viewPager.getCurrentItem();

                // Get current photo want to delete
                Photo photo = photoAdapter.getItem(currentPosition);

                // Delete from database by id
                DatabaseManager.getInstance(activity);
                DatabaseManager.photoDao.deleteById(photo.id);

                // Get all photo selections, if has update
                HashMap<String, HashSet<String>> photoSelections = activity.photoSelections;
                if (photoSelections != null && !photoSelections.isEmpty()) {
                    // Selections are grouped by folder and keyed by file name; a folder left with
                    // no names is dropped.
                    HashSet<String> playlist = photoSelections.get(photo.folder);
                    if (playlist != null) {
                        // Remove photo key from playlist selected photos
                        playlist.remove(photo.fileName);

                        // Remove playlist selection if empty
                        if (playlist.isEmpty())
                            photoSelections.remove(photo.folder);
                    }
                }

                // Get photo list
                ArrayList<Photo> photoList = activity.getPhotoList();

                // Update photo count of the album and select new photo if needed
                album.photoCount--;
                if (album.photoCount == 0) {
                    // Reset photo selected data if all photos deleted
                    album.currentIndex = -1;
                    album.coverPath = "";
                } else {
                    // Update select photos
                    if (album.currentIndex >= currentPosition) {
                        String newKey;
                        if (album.currentIndex == currentPosition) {
                            // The selected photo is deleted, select the first remaining photo
                            album.currentIndex = 0;
                            ArrayList<Photo> photos = activity.getPhotoList();
                            // The list still holds the deleted photo here. So when position 0 is
                            // deleted, item 1 is the first remaining photo; otherwise item 0 is.
                            Photo newPhoto = photos.get(currentPosition == 0 && photos.size() > 1 ? 1 : 0);
                            newKey = activity.getPhotoPath(newPhoto);

                            // Save for will apply when done selection
                            album.coverPath = newPhoto.getPath();
                        } else {
                            album.currentIndex -= 1;
                            newKey = null;
                        }

                        // Inform the service of the new current photo
                        activity.updateLivePhotoId(album.id, newKey, album.currentIndex);
                    }
                }

                // Update counts of the album
                DatabaseManager.albumDao.updateAlbumCounts(album);

                // Remove photo from arrays
                photoList.remove(currentPosition);

                // Set new list photo to global MainActivity
                activity.setPhotoLists(photoList, photoSelections);

                // Update adapter & view pager state
                photoAdapter.setItems(photoList);
                viewPager.setAdapter(photoAdapter);
                if (photoAdapter.getCount() <= 0) {
                    goBack();
                    return;
                } else {
                    // Reset scroll to real position
                    // Note: For safe, when deleted position == 0, switch to page 0 & bind data again
                    int scrollToPosition = 0;
                    // Shows the page before the deleted one. For example, deleting position 4 of 6
                    // leaves 5 photos and scrolls to 3. Deleting position 0 or 1 targets 0, which
                    // is bound directly because no page change occurs.
                    if (currentPosition > 0 && currentPosition <= photoAdapter.getCount()) {
                        scrollToPosition = currentPosition - 1;
                    }

                    // Set scroll to position
                    if (scrollToPosition > 0) {
                        // Switch to previous item
                        viewPager.setCurrentItem(scrollToPosition, false);
                    } else {
                        // Init bind for page
                        photoAdapter.bindPhoto(0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Loads the album's photos, then sets up the pager
    public final void scheduleSetPage(final int position) {
        try {
            // The position is captured now and used by setupPager once the list load finishes.
            activity.loadPhotoListFor(album.id, () -> setupPager(position));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void updateNavButtons(int position) {
        try {
            // Passing -1 means use the pager's current item.
            if (position == -1)
                position = viewPager.getCurrentItem();

            if (position > 0) {
                // The isShown checks skip setVisibility calls that would not change anything.
                if (!btnPrevious.isShown())
                    btnPrevious.setVisibility(View.VISIBLE);
            } else {
                if (btnPrevious.isShown())
                    btnPrevious.setVisibility(View.GONE);
            }

            if (position < photoAdapter.getCount() - 1) {
                if (!btnNext.isShown())
                    btnNext.setVisibility(View.VISIBLE);
            } else {
                if (btnNext.isShown())
                    btnNext.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        try {
            // Restores normal scroll speed after a button-driven slow scroll.
            viewPager.setScrollDurationFactor(1);

            if (position == 0) {
                // INVISIBLE, unlike updateNavButtons' GONE, keeps the end button's layout space;
                // isShown then reads false, so the bind below leaves it alone.
                btnPrevious.setVisibility(View.INVISIBLE);
            }

            if (position == photoAdapter.getCount() - 1) {
                btnNext.setVisibility(View.INVISIBLE);
            }

            photoAdapter.bindPhoto(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void openCrop() {
        try {
            // Prevent NullPointerException
            if (activity == null)
                return;

            int position = viewPager.getCurrentItem();
            // Passes the raw pager item as the argument.
            activity.showFragmentWithArgs(4, position, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showTransformMenu(View btnSelected) {
        // Created once and reused, then released in onDestroyView.
        if (popupMenu == null)
            popupMenu = new SelectPopup(activity, PopupStyles.TRANSFORMERS, R.dimen.popup_menu_w);

        popupMenu.show(btnSelected, currentTransformId, this::applyTransform);
    }

    public final void refreshCurrentPhoto(boolean success) {
        // The live photo index and cover are re-read from the activity rather than trusted from
        // the album object.
        album.currentIndex = activity.getPrefInt("live_wp_current_id_photo");
        album.coverPath = activity.getCurrentPhotoPath();
        updateCurrentFlag();

        if (success) {
            if (loadingPhoto)
                loadingPhoto = false;

            handler.removeCallbacks(loadSuccessTask);
            handler.postDelayed(loadSuccessTask, 50);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.detail_photo_btnBack:
                goBack();
                break;

            case R.id.btnStartNow:
                try {
                    if (activity == null)
                        return;
                    // Albums over 20 photos first go through runAction with the limit message; a
                    // true result stops the start.
                    if (album.photoCount > 20
                            && activity.runAction(getString(R.string.msg_limit_photo_album_cannot_start, 20),
                            false, "DetailAlbumStartLimit"))
                        return;

                    loadCurrentPhoto();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                break;
            case R.id.detail_photo_btnPrevious:
                showPreviousPhoto();
                break;
            case R.id.detail_photo_btnNext:
                showNextPhoto();
                break;
            case R.id.detail_photo_btnTransformer:
                showTransformMenu(v);
                break;

            case R.id.btnCrop:
                openCrop();
                break;

            case R.id.btnDelete:
                deleteCurrentPhoto();
                break;
        }
    }

    // Run when user navigation press at top bar or action finished
    public void goBack() {
        navigateBack();
    }

    // Release the popup menu
    @Override
    public void onDestroyView() {
        // Dismissed with the view, so the popup does not outlive the screen; clearing the field
        // makes showTransformMenu build a new one.
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }

        super.onDestroyView();
    }

    // Navigate back to prev fragment
    public void navigateBack() {
        if (activity != null) {
            // When opened from fragment id 2, this returns to that screen at the shown pager item;
            // otherwise it returns home.
            if (getArguments() != null &&
                    getArguments().getInt("EXTRA_FROM_FRAGMENT", -1) == 2) {
                activity.showFragmentForPhoto(album, viewPager != null ? viewPager.getCurrentItem() : 0);
            } else {
                activity.restoreHomeFragment();
            }
        }
    }

    /**
     * Keys match those onViewCreated reads. Returns null on error. The waiting position is kept only while a
     * load is pending, so setItems can resume it after a restore.
     */
    public Bundle buildSaveState() {
        try {
            Bundle arguments = new Bundle();
            // The pager item, which onViewCreated shows again.
            arguments.putInt("extraCurrentPosition", viewPager != null ? viewPager.getCurrentItem() : 0);
            arguments.putSerializable("EXTRA_ALBUM_LIVE", album);
            // The source fragment id is carried through, so newInstanceFromState can put it back
            // at the top level; -1 when none is known.
            arguments.putInt("EXTRA_FROM_FRAGMENT",
                    getArguments() != null ? getArguments().getInt("EXTRA_FROM_FRAGMENT", -1) : -1);

            // Save waiting position for wallpaper will post later
            if (pendingLoad && waitingPosition != -1)
                arguments.putInt("extraPosWaiting", waitingPosition);

            return arguments;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // Adapter for pager
    public class DetailPhotoAdapter extends androidx.viewpager.widget.PagerAdapter {
        public LayoutInflater inflater;
        /**
         * A copy of the list passed to setItems, replaced wholesale on each call.
         */
        public ArrayList<Photo> items;

        public DetailPhotoAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            items = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own view, as returned by instantiateItem.
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        // Get photo item by position selected
        public Photo getItem(int current) {
            // Throws for an out-of-range position; callers catch it.
            return items.get(current);
        }

        // Whether the first item has no file name
        public boolean hasEmptyFirstItem() {
            // True when there is at least one item and item 0 has an empty or null file name;
            // getCurrentPosition then subtracts one.
            boolean empty = false;
            try {
                if (getCount() > 0 && TextUtils.isEmpty(items.get(0).fileName)) {
                    empty = true;
                }
                return empty;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        // Create view and bind data
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Get photo by position
            Photo photo = getItem(position);

            View view = inflater.inflate(R.layout.item_pager_detail_photo, container, false);
            TouchImageView imageView = (TouchImageView) view.findViewById(R.id.image);
            final ProgressWheel progressLoading = (ProgressWheel) view.findViewById(R.id.progress);
            // The wheel shows until the loader callback reports the image shown (true hides it);
            // the loading and not-found drawables cover the rest.
            progressLoading.setVisibility(View.VISIBLE);
            ImageLoader.load(imageView, photo.getFile(),
                    R.drawable.loading, R.drawable.not_found,
                    0, false, show -> {
                        progressLoading.setVisibility(show ? View.GONE : View.VISIBLE);
                        return null;
                    });

            // Add view to viewPager
            container.addView(view);

            // The returned view must be the one added to the container, because isViewFromObject
            // and destroyItem use it.
            return view;
        }

        public void bindPhoto(final int position) {
            try {
                // The action buttons are revealed on the first bind; before that the panel has no
                // photo.
                if (!btnStartNow.isShown()) {
                    btnStartNow.setVisibility(View.VISIBLE);
                    btnCrop.setVisibility(View.VISIBLE);
                    btnDelete.setVisibility(View.VISIBLE);
                }

                // Get photo info & show data to cover page
                final Photo photo = getItem(position);
                iconCrop.setSelected(photo.hasCropData());
                // Cover data comes from the bound position, so callers must bind each page that
                // becomes shown.
                flagCurrent.setVisibility(isPhotoCurrent(position) ? View.VISIBLE : View.GONE);
                tvPhotoPath.setText(FolderUtils.buildDisplayPath(photo.folder,
                        photo.fileName, activity.getDownloadPath()));
                tvPhotoSizeInfo.setText(photo.sizeInfo);

                // Load size info if missing
                if (TextUtils.isEmpty(photo.sizeInfo) && !photo.sizeLoaded) {
                    executeTask(new VoidTask() {
                        @Override
                        public void doInBackground() {
                            try {
                                activity.loadPhotoSize(photo);
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }

                        @Override
                        public void onPostExecute() {
                            try {
                                // Applied only if the view still exists and the pager still shows
                                // the same folder and file, so a late result cannot label a
                                // different photo.
                                if (getView() != null) {
                                    // Get current photo from ID
                                    Photo currentPhoto = getItem(viewPager.getCurrentItem());

                                    // Check real photo on album
                                    if (photo.fileName.equals(currentPhoto.fileName)
                                            && photo.folder.equals(currentPhoto.folder))
                                        tvPhotoSizeInfo.setText(photo.sizeInfo);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                updateNavButtons(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setItems(ArrayList<Photo> photos) {
            try {
                // Copy to new arrays list
                items = new ArrayList<>(photos);

                // Reset cached current photo
                cachedCurrentIndex = -1;

                notifyDataSetChanged();

                // A load waiting from before a restore or before setup resumes here once photos
                // exist and setup has started.
                if (waitingPosition != -1 && activity.setupStarted)
                    reloadCurrentPhoto();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
