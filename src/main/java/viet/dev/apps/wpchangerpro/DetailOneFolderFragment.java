/*
 * Shows the photos of one album in a swiping pager, with the file path, size info, a flag on the
 * album's current photo, and buttons to step through photos, change the page transition, crop and
 * set the wallpaper. onViewCreated restores the album and position from the arguments bundle. It
 * then fills the adapter from the activity's cached page or asks the activity to load or reorder
 * it, and onDone or loadPhotoList finishes the job. Each page change runs showPhoto, which updates
 * the labels and navigation buttons. Setting the wallpaper either posts the photo to the running
 * wallpaper, whose result arrives in onLoadStatus, or records a waiting position that
 * resumeWaitingLoad applies once setup has started.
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

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import viet.dev.apps.wpchangerpro.views.CustomViewPager;
import viet.dev.apps.wpchangerpro.views.ProgressWheel;
import viet.dev.apps.wpchangerpro.views.TouchImageView;

public class DetailOneFolderFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, ActionCallback {
    public PhotoPagerAdapter adapter;
    public CustomViewPager pager;
    public Album2 album;
    public TextView pathView;
    public TextView sizeInfoView;
    public String currentPhotoId;
    /**
     * Pager index of the album's current photo, or -1 until isCurrentPhoto finds it. setPhotos and
     * refreshCurrentFlag reset it.
     */
    public int currentIndex = -1;
    /**
     * Page that onDone opens after the activity finishes loading; -1 there means the current photo
     * is searched for instead.
     */
    public int pendingPosition;
    public int transformerId;
    public View nextButton;
    public View prevButton;
    public SelectPopup popupMenu;
    public Handler handler = new Handler();
    public View currentFlag;
    public View startNowButton;
    public View cropButton;
    public View cropIcon;
    /**
     * Kept as fields so refreshAlbumState and onLoadStatus can remove an earlier post before
     * posting again, which gives one message for repeated results.
     */
    public Runnable loadErrorTask = new Runnable() {
        @Override
        public void run() {
            showMessage(getString(R.string.load_photo_error), true);
        }
    };
    public Runnable loadSuccessTask = new Runnable() {
        @Override
        public void run() {
            showToast(R.string.load_photo_success);
        }
    };
    /**
     * pendingLoad and waitingPosition mark a wallpaper request made before setup started.
     * photoLoading marks a request posted while setup was running whose result onLoadStatus still
     * has to report.
     */
    public boolean pendingLoad = false;
    public boolean photoLoading = false;
    public int waitingPosition = -1;

    /**
     * Wraps the saved bundle under its own key for onViewCreated. The source fragment id is copied
     * to the top level so goBack can read it after the saved bundle has been removed.
     */
    public static DetailOneFolderFragment newInstance(Bundle savedState) {
        DetailOneFolderFragment fragment = new DetailOneFolderFragment();
        if (savedState != null) {
            Bundle args = new Bundle();
            args.putBundle("EXTRA_SAVE_INSTANCE_STATE", savedState);
            if (savedState.containsKey("EXTRA_FROM_FRAGMENT"))
                args.putInt("EXTRA_FROM_FRAGMENT", savedState.getInt("EXTRA_FROM_FRAGMENT"));
            fragment.setArguments(args);
        }
        return fragment;
    }

    public void closeDetail() {
        goBack();
    }

    public static DetailOneFolderFragment newInstanceForAlbum(Album2 album, int currentPosition, int fromFragmentId) {
        DetailOneFolderFragment fragment = new DetailOneFolderFragment();
        Bundle saveState = new Bundle();
        saveState.putSerializable("EXTRA_ALBUM_LIVE", album);
        saveState.putInt("extraCurrentPosition", currentPosition);
        Bundle args = new Bundle();
        args.putBundle("EXTRA_SAVE_INSTANCE_STATE", saveState);
        args.putInt("EXTRA_FROM_FRAGMENT", fromFragmentId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A source id of 6 returns to the edit screen at the current pager item. Any other source, or
     * none, restores the home fragment.
     */
    public void goBack() {
        if (activity != null) {
            if (getArguments() != null && getArguments().getInt("EXTRA_FROM_FRAGMENT", -1) == 6) {
                activity.showEditOneFolderAt(album, pager != null ? pager.getCurrentItem() : 0);
            } else {
                activity.restoreHomeFragment();
            }
        }
    }

    public int getCurrentPosition() {
        try {
            // a leading entry without a file name is not counted as a photo
            if (pager != null && adapter != null && adapter.hasPlaceholder())
                return pager.getCurrentItem() - 1;
            if (pager != null)
                return pager.getCurrentItem();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no pager exists or the lookup throws.
        return 0;
    }

    /**
     * Returns null if building the bundle throws. The stored position is the pager item, which
     * onViewCreated shows again.
     */
    public Bundle saveState() {
        try {
            Bundle extra = new Bundle();
            extra.putInt("extraCurrentPosition", pager != null ? pager.getCurrentItem() : 0);
            extra.putSerializable("EXTRA_ALBUM_LIVE", album);
            extra.putInt("EXTRA_FROM_FRAGMENT", getArguments() != null ? getArguments().getInt("EXTRA_FROM_FRAGMENT", -1) : -1);
            // The waiting position is stored only while a request is pending, so a restored
            // fragment can still apply it through resumeWaitingLoad.
            if (pendingLoad && waitingPosition != -1)
                extra.putInt("extraPosWaiting", waitingPosition);
            return extra;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Leaves the screen if a required permission was revoked while the fragment was paused.
        if (isMissingPermission()) closeDetail();
    }

    public final void loadTransformerPref() {
        // Falls back to transformer 6 when no preference is stored.
        transformerId = activity.getPrefInt("pref_transform_id", 6);
        pager.setPresetTransformer(transformerId);
    }

    /**
     * The first position whose file name equals currentPhotoId is cached in currentIndex, and
     * later calls compare positions only. Example: photo 3 matches, so currentIndex becomes 3;
     * position 5 then returns false without checking its name.
     */
    public final boolean isCurrentPhoto(Photo photo, int position) {
        if (currentIndex == -1 && photo.fileName.equals(currentPhotoId))
            currentIndex = position;
        return currentIndex == position;
    }

    public final void showTransformerMenu(View anchor) {
        if (popupMenu == null)
            popupMenu = new SelectPopup(activity, PopupStyles.TRANSFORMERS, R.dimen.popup_menu_w);
        popupMenu.show(anchor, transformerId, item -> applyTransformer(item));
    }

    private void applyTransformer(PopupItem item) {
        try {
            // Picking the transformer already in use skips the preference write and the pager
            // update.
            if (transformerId == item.id) return;
            transformerId = item.id;
            activity.putPrefInt("pref_transform_id", transformerId);
            pager.setPresetTransformer(transformerId);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void updateCurrentPath() {
        try {
            // currentPhotoId is the file name of the album's cover path. isCurrentPhoto and
            // loadPhotoList match photos against it.
            currentPhotoId = FolderUtils.getFileName(album.coverPath);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * With 3 pages, page 0 hides previous and shows next, page 1 shows both, and page 2 hides
     * next. The isShown checks skip setVisibility when nothing changes.
     */
    public final void updateNavButtons() {
        try {
            int currentPage = pager.getCurrentItem();
            if (currentPage > 0) {
                if (!prevButton.isShown())
                    prevButton.setVisibility(View.VISIBLE);
            } else {
                if (prevButton.isShown())
                    prevButton.setVisibility(View.GONE);
            }
            if (currentPage < adapter.getCount() - 1) {
                if (!nextButton.isShown())
                    nextButton.setVisibility(View.VISIBLE);
            } else {
                if (nextButton.isShown())
                    nextButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showNextPhoto() {
        try {
            // A factor of 4 slows the animated scroll for button steps. onPageSelected sets it
            // back to 1 so swipes keep normal speed.
            pager.setScrollDurationFactor(4.0);
            int currentPage = pager.getCurrentItem();
            if (currentPage < adapter.getCount() - 1)
                pager.setCurrentItem(currentPage + 1, true);
            updateNavButtons();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showPreviousPhoto() {
        try {
            pager.setScrollDurationFactor(4.0);
            int currentPage = pager.getCurrentItem();
            if (currentPage > 0)
                pager.setCurrentItem(currentPage - 1, true);
            updateNavButtons();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAsWallpaper() {
        try {
            // Before setup has started, the photo is handed to the activity and the pager item is
            // remembered, so the request survives saveState and is finished by resumeWaitingLoad.
            // A failure clears both markers.
            if (!activity.setupStarted) {
                try {
                    waitingPosition = pager.getCurrentItem();
                    Photo photo = adapter.getItem(waitingPosition);
                    pendingLoad = true;
                    activity.loadAndSetPhoto(album.id, photo, photo.index, true);
                } catch (Throwable e) {
                    e.printStackTrace();
                    pendingLoad = false;
                    waitingPosition = -1;
                }
            } else {
                // With setup running and this album active, the photo is posted directly and
                // onLoadStatus hides the loading view later. For any other album the user must
                // first confirm switching albums.
                if (activity.isCurrentPhoto(album.id)) {
                    showLoading(getString(R.string.msg_loading_photo), false);
                    Photo photo = adapter.getItem(pager.getCurrentItem());
                    photoLoading = true;
                    activity.postPhotoEvent(photo, photo.index);
                } else {
                    confirmSetWallpaper();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void confirmSetWallpaper() {
        showConfirmDialog(getString(R.string.msg_active_album), getString(R.string.btn_cancel),
                getString(R.string.btn_ok), new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        try {
                            // Loads the album and clears the stored installed-photo list, then
                            // runs setAsWallpaper again so its checks are repeated with the new
                            // album.
                            activity.loadPhoto(album);
                            activity.putPrefString("live_wp_list_photo_one_folder_installed", "");
                            setAsWallpaper();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    public final void openEditor() {
        try {
            if (activity == null) return;
            // Passes the pager item and the album title to the screen opened with id 7.
            activity.showFragmentWithArgs(7, pager.getCurrentItem(), album.title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showPhoto(final int position) {
        try {
            final Photo photo = adapter.getItem(position);
            // Refreshes the crop marker, current flag, path and size text for the selected page. A
            // missing size is then read in the background, at most once per photo while sizeLoaded
            // is false.
            cropIcon.setSelected(photo.hasCropData());
            currentFlag.setVisibility(isCurrentPhoto(photo, position) ? View.VISIBLE : View.GONE);
            pathView.setText(FolderUtils.buildDisplayPath(photo.folder, photo.fileName, activity.getDownloadPath()));
            sizeInfoView.setText(photo.sizeInfo);
            if (TextUtils.isEmpty(photo.sizeInfo) && !photo.sizeLoaded) {
                executeTask(new VoidTask() {
                    @Override
                    public void doInBackground() {
                        try {
                            activity.loadPhotoSize(photo);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onPostExecute() {
                        try {
                            // The view may be gone by the time the background read ends, so the
                            // labels are touched only while it exists.
                            if (getView() != null) {
                                Photo current = adapter.getItem(pager.getCurrentItem());
                                // only show the info if the user is still on the same photo
                                if (photo.fileName.equals(current.fileName) && photo.folder.equals(current.folder))
                                    sizeInfoView.setText(photo.sizeInfo);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            updateNavButtons();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the active photo index and path from the activity, then recomputes currentPhotoId
     * and the flag for the shown page. The success toast is posted 50 ms later, and any earlier
     * pending toast is removed first.
     */
    public final void refreshAlbumState(boolean showMessage) {
        album.currentIndex = activity.getPrefInt("live_wp_current_id_photo");
        album.coverPath = activity.getCurrentPhotoPath();
        updateCurrentPath();
        refreshCurrentFlag();
        if (showMessage) {
            if (photoLoading) photoLoading = false;
            handler.removeCallbacks(loadSuccessTask);
            handler.postDelayed(loadSuccessTask, 50);
        }
    }

    public void resumeWaitingLoad() {
        try {
            // Both markers are cleared before any work, so a second trigger, from setPhotos or
            // onActiveChanged, does nothing.
            if (waitingPosition != -1 && album != null) {
                waitingPosition = -1;
                pendingLoad = false;
                showLoading(getString(R.string.msg_loading_photo), false);
                activity.loadPhoto(album);
                refreshAlbumState(true);
                activity.savePhotoChoice(album, true, new ActionCallback() {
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
     * A photo set while the live wallpaper was not running is applied once it runs.
     */
    @Override
    public void onActiveChanged() {
        if (activity != null && activity.setupStarted) {
            resumeWaitingLoad();
        }
    }

    /**
     * Any status ends a loading view this fragment opened. On success the flag is refreshed only
     * for the active album. The toast appears only when this fragment posted the photo and the
     * state asks for a notice.
     */
    public void onLoadStatus(LoadState state) {
        try {
            if (photoLoading) hideLoading();
            if (state.isSuccess() && album != null) {
                if (activity.isCurrentPhoto(album.id))
                    refreshAlbumState(photoLoading && state.shouldNotify());
                return;
            }
            // A failure reports the error once and clears photoLoading, so later failures stay
            // silent.
            if (photoLoading && state.shouldNotify()) {
                photoLoading = false;
                handler.removeCallbacks(loadErrorTask);
                handler.postDelayed(loadErrorTask, 50);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ActionItem[] getActionItems() {
        return null;
    }

    public void refreshCurrentFlag() {
        try {
            // currentIndex is cleared so the lookup runs again against the updated currentPhotoId.
            currentIndex = -1;
            int currentPage = pager.getCurrentItem();
            currentFlag.setVisibility(isCurrentPhoto(adapter.getItem(currentPage), currentPage) ? View.VISIBLE : View.GONE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.detail_photo_btnBack:
                closeDetail();
                break;
            case R.id.detail_photo_btnTransformer:
                showTransformerMenu(v);
                break;
            case R.id.detail_photo_btnNext:
                showNextPhoto();
                break;
            case R.id.detail_photo_btnPrevious:
                showPreviousPhoto();
                break;
            case R.id.btnStartNow:
                try {
                    if (activity == null) return;
                    setAsWallpaper();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btnCrop:
                openEditor();
                break;
        }
    }

    @Override
    public int getFragmentId() {
        return 7;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_detail_one_folder;
    }

    @Override
    public String getScreenName() {
        return "DetailOneFolder";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int pendingLoadPosition = 0;
        waitingPosition = -1;
        Bundle args = getArguments();
        // The saved bundle is removed after it is read, so a later view creation starts at page 0
        // instead of reapplying the old position and waiting request.
        if (args != null && getArguments().containsKey("EXTRA_SAVE_INSTANCE_STATE")) {
            Bundle saveState = args.getBundle("EXTRA_SAVE_INSTANCE_STATE");
            if (saveState != null) {
                album = (Album2) saveState.getSerializable("EXTRA_ALBUM_LIVE");
                pendingLoadPosition = saveState.getInt("extraCurrentPosition", 0);
                if (saveState.containsKey("extraPosWaiting"))
                    waitingPosition = saveState.getInt("extraPosWaiting", -1);
                getArguments().remove("EXTRA_SAVE_INSTANCE_STATE");
            }
        }
        // Without an album nothing can be shown, so the screen is closed before any view is bound.
        if (album == null) {
            closeDetail();
            return;
        }
        startNowButton = view.findViewById(R.id.btnStartNow);
        cropButton = view.findViewById(R.id.btnCrop);
        cropIcon = view.findViewById(R.id.iconCrop);

        pager = (CustomViewPager) view.findViewById(R.id.pager);
        nextButton = view.findViewById(R.id.detail_photo_btnNext);
        prevButton = view.findViewById(R.id.detail_photo_btnPrevious);
        adapter = new PhotoPagerAdapter(activity);
        // The adapter must be set before loadTransformerPref, which configures this pager.
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
        loadTransformerPref();
        view.findViewById(R.id.detail_photo_btnBack).setOnClickListener(this);
        view.findViewById(R.id.detail_photo_btnTransformer).setOnClickListener(this);
        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        pathView = (TextView) view.findViewById(R.id.tvPhotoPath);
        sizeInfoView = (TextView) view.findViewById(R.id.tvPhotoSizeInfo);

        startNowButton.setOnClickListener(this);
        cropButton.setOnClickListener(this);
        currentFlag = view.findViewById(R.id.flagCurrent);
        updateCurrentPath();
        // A matching cache whose sortType is not album.sortType is applied and then completed in
        // onDone. A cache with position -1 searches for the current photo in the
        // background. Otherwise the cache is shown directly. Without a cache, or with one read
        // before the folder last changed, the page is loaded.
        AlbumPhotos item = activity.getCachedPage(album.title);
        if (item != null && item.photos != null && item.matches(album.title)) {
            if (item.sortType != album.sortType) {
                showLoading(getString(R.string.msg_loading), false);
                pendingPosition = pendingLoadPosition;
                activity.openAlbum(album, this);
            } else {
                if (pendingLoadPosition == -1) {
                    showLoading(getString(R.string.msg_loading), false);
                    loadPhotoList(item.photos);
                } else {
                    adapter.setPhotos(item.photos);
                    pager.setAdapter(adapter);
                    // A position past the list end falls back to 0. Example: position 5 with 3
                    // photos opens page 0.
                    int position = pendingLoadPosition < item.photos.size() ? pendingLoadPosition : 0;
                    pager.setCurrentItem(position);
                    // Setting page 0 on a fresh adapter may not trigger onPageSelected, so the
                    // first page's details are shown directly.
                    if (position == 0) showPhoto(position);
                }
            }
        } else {
            showLoading(getString(R.string.msg_loading), false);
            pendingPosition = pendingLoadPosition;
            activity.loadPage(album, this);
        }
    }

    /**
     * Finds, in the background, the index of the first photo whose file name is currentPhotoId, or
     * 0 if none matches. Example: names a, b, c with currentPhotoId b give page 1. A null list
     * makes onPostExecute fall back to the activity's photos for the album title.
     */
    public final void loadPhotoList(ArrayList<Photo> photos) {
        try {
            executeTask(photos, new ParamTask<ArrayList<Photo>, AlbumPhotos>() {
                @Override
                public AlbumPhotos doInBackground(ArrayList<Photo> photos) {
                    if (photos != null) {
                        try {
                            int position = 0;
                            for (Photo photo : photos) {
                                if (photo.fileName.equals(currentPhotoId))
                                    return new AlbumPhotos(photos, position, 0L);
                                ++position;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    return new AlbumPhotos(photos, 0, 0L);
                }

                @Override
                public void onPostExecute(AlbumPhotos item) {
                    try {
                        ArrayList<Photo> photos;
                        int position;
                        if (item != null && item.photos != null) {
                            photos = item.photos;
                            position = item.sortType;
                        } else {
                            photos = activity.getPhotosForKey(album.title);
                            position = 0;
                        }
                        // With no list at all, the labels are cleared. hideLoading still runs even
                        // when binding throws.
                        if (photos != null) {
                            adapter.setPhotos(photos);
                            pager.setAdapter(adapter);
                            int page = position < photos.size() ? position : 0;
                            pager.setCurrentItem(page);
                            if (page == 0) showPhoto(page);
                        } else {
                            pathView.setText(null);
                            sizeInfoView.setText(null);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    hideLoading();
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageSelected(int position) {
        pager.setScrollDurationFactor(1.0);
        // The end buttons are hidden at once. updateNavButtons, run inside showPhoto, then shows
        // any that apply.
        if (position == 0) prevButton.setVisibility(View.INVISIBLE);
        if (position == adapter.getCount() - 1) nextButton.setVisibility(View.INVISIBLE);
        showPhoto(position);
    }

    public void onPageChangedQuietly(int pgPosition, boolean isLastPage) {
    }

    @Override
    public void onDone() {
        try {
            ArrayList<Photo> newList = activity.getPhotosForKey(album.title);
            if (newList != null) {
                // -1 asks for the current photo's page to be found in the background. Any other
                // value is opened as given, with page 0 shown directly as in onViewCreated.
                if (pendingPosition == -1) {
                    loadPhotoList(newList);
                } else {
                    adapter.setPhotos(newList);
                    pager.setAdapter(adapter);
                    pager.setCurrentItem(pendingPosition);
                    if (pendingPosition == 0) showPhoto(pendingPosition);
                }
            } else {
                pathView.setText(null);
                sizeInfoView.setText(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        hideLoading();
    }

    @Override
    public void onDestroyView() {
        // Dismisses the popup so it does not outlive the view, and nulls it so showTransformerMenu
        // builds a new one.
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPageScrolled(int pgPosition, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Inner adapter whose setPhotos also resets the fragment's currentIndex and may resume a
     * waiting wallpaper request.
     */
    public class PhotoPagerAdapter extends PagerAdapter {
        public ArrayList<Photo> photos;
        public LayoutInflater inflater;

        public PhotoPagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            photos = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return photos != null ? photos.size() : 0;
        }

        /**
         * Throws for a position outside the list; the callers catch this.
         */
        public Photo getItem(int position) {
            return photos.get(position);
        }

        // true when the first entry has no file name
        public boolean hasPlaceholder() {
            try {
                return getCount() > 0 && TextUtils.isEmpty(photos.get(0).fileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page shows a spinner until the image loader's callback reports. A true value
            // hides the spinner and false shows it.
            View view = inflater.inflate(R.layout.item_pager_detail_photo, container, false);
            TouchImageView imageView = (TouchImageView) view.findViewById(R.id.image);
            ProgressWheel progressWheel = (ProgressWheel) view.findViewById(R.id.progress);
            progressWheel.setVisibility(View.VISIBLE);
            ImageLoader.load(imageView, getItem(position).getFile(), R.drawable.loading,
                    R.drawable.not_found, 0, false,
                    (loading) -> {
                        progressWheel.setVisibility(loading ? View.GONE : View.VISIBLE);
                        return null;
                    });

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The page object returned by instantiateItem is the page view itself.
            return view.equals(o);
        }

        public void setPhotos(ArrayList<Photo> newItems) {
            try {
                // Copies the list, so later changes to the caller's list do not reach the pager.
                photos = new ArrayList<>(newItems);
                currentIndex = -1;
                notifyDataSetChanged();
                // A request that was waiting for setup is applied as soon as photos arrive, if
                // setup has already started.
                if (waitingPosition != -1 && activity.setupStarted)
                    resumeWaitingLoad();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
