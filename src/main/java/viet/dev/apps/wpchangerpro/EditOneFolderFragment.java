/*
 * Shows one album's photos in a two-column grid where the user can open a photo's detail, crop it,
 * clear its crop data, set it as the current photo, change the sort order or reload. onViewCreated
 * takes the album and scroll target from the arguments, then either shows a cached page or asks
 * the activity to load or reopen the album with this fragment as the callback, and onDone fills
 * the adapter. Choosing a photo goes through clickedPosition and PhotoAdapter.openPhoto. The photo
 * is posted at once when setup has started, or kept in waitingPosition until restoreWaitingPhoto
 * applies it. onLoadStateChanged and restoreWaitingPhoto report the outcome through delayed toasts
 * on handler. saveState writes the same bundle keys that onViewCreated reads.
 */
package viet.dev.apps.wpchangerpro;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Acts as the click listener for the header buttons and as the ActionCallback the activity calls
 * back (onDone, onActionResult, onActiveChanged) when loads and permission requests finish.
 */
public class EditOneFolderFragment extends BaseFragment implements View.OnClickListener, ActionCallback {
    public View sortButton;
    public PhotoAdapter adapter;
    public RecyclerView photoGrid;
    public View emptyView;
    public FastScroller fastScroller;
    public View partialPermissionView;
    public SortPopup sortPopup;
    /**
     * File name taken from album.coverPath by updateFolderPath. It is compared with each
     * Photo.fileName to find the photo in use, so it must be refreshed before anything that calls
     * isCurrent.
     */
    public String folderPath;
    /**
     * Read from the arguments in onViewCreated; when it is null the fragment returns home and
     * builds no grid.
     */
    public Album2 album;
    // Each item pairs a requested action type with the type handled in onActionResult once it is allowed
    public final ActionItem[] actionItems = new ActionItem[]{
            new ActionItem(50, 55),
            new ActionItem(51, 56),
            new ActionItem(52, 57),
            new ActionItem(53, 54),
            new ActionItem(58, 58)
    };
    /**
     * Message toasts are posted here with a 50 ms delay, and any pending one is removed first;
     * onDestroyView clears everything queued.
     */
    public Handler handler = new Handler();
    public Runnable errorRunnable = new Runnable() {
        @Override
        public void run() {
            showMessage(getString(R.string.load_photo_error), true);
        }
    };
    public Runnable successRunnable = new Runnable() {
        @Override
        public void run() {
            showToast(R.string.load_photo_success);
        }
    };
    /**
     * Scroll target kept across an asynchronous load and applied in onDone; a targetPosition of -1
     * means find the photo in use instead.
     */
    public int targetOffset;
    public int targetPosition;
    /**
     * True while a photo chosen before setup started is being applied; only then does saveState
     * keep waitingPosition.
     */
    public boolean photoPending = false;
    /**
     * Set when openPhoto posts a photo event, so that onLoadStateChanged hides the loading view
     * and reports success or failure for that request.
     */
    public boolean photoLoading = false;
    /**
     * Adapter position of the last start-now press, or -1; openPhoto consumes it and resets it,
     * except on the confirm-dialog path.
     */
    public int clickedPosition = -1;
    /**
     * Position of a photo waiting for setup to start, or -1; restoreWaitingPhoto applies it and
     * resets it.
     */
    public int waitingPosition = -1;

    /**
     * With null args the fragment has no arguments, so onViewCreated finds no album and goes back
     * home.
     */
    public static EditOneFolderFragment newInstance(Bundle args) {
        EditOneFolderFragment f = new EditOneFolderFragment();
        if (args != null) {
            f.setArguments(args);
        }
        return f;
    }

    /**
     * A photoPosition of -1 asks onViewCreated or onDone to scroll to the photo in use rather than
     * to a fixed index.
     */
    public static EditOneFolderFragment newInstance(Album2 album, int photoPosition) {
        EditOneFolderFragment f = new EditOneFolderFragment();
        Bundle b = new Bundle();
        b.putSerializable("EXTRA_ALBUM_LIVE", album);
        b.putInt("extraCurrentPosition", photoPosition);
        f.setArguments(b);
        return f;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_edit_one_folder;
    }

    /**
     * The loading view is hidden only for a load this fragment started. A success for the current
     * album refreshes the grid, with a toast only when photoLoading and the state asks for notice.
     * A failure that needs notice clears photoLoading and posts the error message once.
     */
    public void onLoadStateChanged(LoadState state) {
        try {
            if (photoLoading) {
                hideLoading();
            }
            if (state.isSuccess() && album != null) {
                if (activity.isCurrentPhoto(album.id)) {
                    refreshAfterLoad(photoLoading && state.shouldNotify());
                }
            } else if (photoLoading && state.shouldNotify()) {
                photoLoading = false;
                handler.removeCallbacks(errorRunnable);
                handler.postDelayed(errorRunnable, 50);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isMissingPermission()) {
            backToHome();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissSortPopup();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int position = 0;
        int offset = 0;
        // Reset first so that only a value restored from saveState's bundle can mark a waiting
        // photo.
        waitingPosition = -1;
        Bundle args = getArguments();
        if (args != null && args.containsKey("EXTRA_ALBUM_LIVE")) {
            album = (Album2) args.getSerializable("EXTRA_ALBUM_LIVE");
            // Each key is removed once read, so a later onViewCreated on the same instance keeps
            // the album already in the field but starts at position 0 with no offset instead of
            // replaying the old target.
            args.remove("EXTRA_ALBUM_LIVE");
            if (args.containsKey("extraCurrentPosition")) {
                position = args.getInt("extraCurrentPosition");
                args.remove("extraCurrentPosition");
            }
            if (args.containsKey("extraCurrentOffset")) {
                offset = args.getInt("extraCurrentOffset");
                args.remove("extraCurrentOffset");
            }
            if (args.containsKey("extraPosWaiting")) {
                waitingPosition = args.getInt("extraPosWaiting", -1);
                args.remove("extraPosWaiting");
            }
        }
        if (album == null) {
            backToHome();
            return;
        }
        photoGrid = view.findViewById(R.id.photo_grid);
        // Two photos per row.
        photoGrid.setLayoutManager(new GridLayoutManager(activity, 2));
        photoGrid.setHasFixedSize(false);
        adapter = new PhotoAdapter();
        photoGrid.setAdapter(adapter);
        emptyView = view.findViewById(R.id.empty);
        view.findViewById(R.id.btnBack).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.tvAlbumName)).setText(FolderUtils.formatTitle(album.title, activity.getDownloadPath()));
        view.findViewById(R.id.btnRefresh).setOnClickListener(this);
        setupFastScroller(view);
        sortButton = view.findViewById(R.id.btnSort);
        sortButton.setOnClickListener(this);
        partialPermissionView = view.findViewById(R.id.vPartialReadPermission);
        // The banner shows only while read access is partial; tapping it asks for full access.
        partialPermissionView.setVisibility(FolderUtils.hasPartialReadPermission(activity) ? View.VISIBLE : View.GONE);
        setClickListener(partialPermissionView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPartialPermissionClick(view);
            }
        });
        // folderPath must be set before any load below, because loadPhotosFromList and isCurrent
        // compare against it.
        updateFolderPath();
        AlbumPhotos page = activity.getCachedPage(album.title);
        // Branches: no cached page, or a page for another key or read before the folder last
        // changed, triggers a full load. A page cached
        // under a different sort order (page.sortType) is re-applied. Position
        // -1 looks up the current photo in the background. Any other position shows the page right
        // away. The target values are stored for onDone.
        if (page == null || page.photos == null || !page.matches(album.title)) {
            showLoading(getString(R.string.msg_loading), false);
            targetPosition = position;
            targetOffset = offset;
            activity.loadPage(album, this);
        } else if (page.sortType != album.sortType) {
            showLoading(getString(R.string.msg_loading), false);
            targetPosition = position;
            targetOffset = offset;
            // openAlbum is used instead of loadPage to apply the album's new sort order; both
            // report back through onDone with the stored target.
            activity.openAlbum(album, this);
        } else if (position == -1) {
            showLoading(getString(R.string.msg_loading), false);
            targetOffset = offset;
            // targetPosition is not used on this path; loadPhotosFromList picks the position of
            // the photo in use, or 0.
            loadPhotosFromList(page.photos);
        } else {
            // No loading view and no onDone on this path; the cached list is shown directly.
            adapter.setPhotos(page.photos, position, offset);
        }
    }

    @Override
    public void onClick(View view) {
        // Any header tap closes the fast scroller first.
        hideFastScroller();
        int id = view.getId();
        if (id == R.id.btnBack) {
            backToHome();
        } else if (id == R.id.btnRefresh) {
            reloadPhotos();
        } else if (id == R.id.btnSort) {
            showSortPopup();
        }
    }

    private void onPartialPermissionClick(View view) {
        hideFastScroller();
        // Request type 53 with result type 58; onActionResult reloads for 58 only when access is
        // granted.
        requestReadPermission(53, 58);
    }

    /**
     * Returns null if anything fails, for example before photoGrid exists. The offset is the first
     * visible child's top minus the grid's top padding: a child at top -30 with padding 0 gives
     * -30, which setPhotos restores with scrollToPositionWithOffset.
     */
    public Bundle saveState() {
        try {
            Bundle b = new Bundle();
            b.putSerializable("EXTRA_ALBUM_LIVE", album);
            b.putInt("extraCurrentPosition", ((GridLayoutManager) photoGrid.getLayoutManager()).findFirstVisibleItemPosition());
            int offset = 0;
            try {
                View topView = photoGrid.getChildAt(0);
                if (topView != null) {
                    offset = topView.getTop() - photoGrid.getPaddingTop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            b.putInt("extraCurrentOffset", offset);
            // A waiting position is kept only while the photo is still pending, so a finished or
            // failed choice is not replayed.
            if (photoPending && waitingPosition != -1) {
                b.putInt("extraPosWaiting", waitingPosition);
            }
            return b;
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }
    }

    public void backToHome() {
        if (activity != null) {
            activity.restoreHomeFragment();
        }
    }

    @Override
    public int getFragmentId() {
        // The same value is passed to the activity by openCropEditor and openPhotoDetail.
        return 6;
    }

    @Override
    public String getScreenName() {
        return "EditOneFolder";
    }

    public final void openCropEditor(int position) {
        try {
            if (activity == null) {
                return;
            }
            // The album title lets the crop screen find the same photo list as this grid.
            activity.showFragmentWithArgs(6, position, album.title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void openPhotoDetail(int position) {
        try {
            if (activity == null) {
                return;
            }
            activity.showOneFolderDetail(album, position, 6);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void refreshAfterLoad(boolean shouldUpdate) {
        // Current index and cover path are read back from the activity, and folderPath is
        // recomputed before refreshCurrent, because isCurrent compares against folderPath.
        album.currentIndex = activity.getPrefInt("live_wp_current_id_photo");
        album.coverPath = activity.getCurrentPhotoPath();
        updateFolderPath();
        if (adapter != null) {
            adapter.refreshCurrent();
        }
        // The success toast only runs when the caller asks for it. The toast
        // goes through the handler with any pending one removed, so at most one is queued.
        if (shouldUpdate) {
            // Ends the request flagged in openPhoto, so a later load state does not report it
            // again.
            if (photoLoading) {
                photoLoading = false;
            }
            handler.removeCallbacks(successRunnable);
            handler.postDelayed(successRunnable, 50);
        }
    }

    public final void openCurrentPhoto() {
        try {
            if (this.adapter == null) {
                return;
            }
            // Type 50 is paired with 55; when the action is blocked, onActionResult later calls
            // openPhotoSafely to finish it.
            if (isActionBlocked(0, 50)) {
                return;
            }
            this.adapter.openPhoto();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by onActionResult after an allowed action; it relies on clickedPosition still holding
     * the pressed cell.
     */
    public final void openPhotoSafely() {
        try {
            this.adapter.openPhoto();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public final void showSortPopup() {
        try {
            // The popup is created once and reused; a selection goes to setSortType.
            if (this.sortPopup == null) {
                this.sortPopup = new SortPopup();
            }
            this.sortPopup.show(this.activity, this.sortButton, this.album.sortType, new SortPopup.SortPopupListener() {
                @Override
                public void onSortSelected(int sortType) {
                    setSortType(sortType);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void dismissSortPopup() {
        try {
            if (this.sortPopup != null) {
                this.sortPopup.dismiss();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public final void updateCount() {
        try {
            // Needs both the activity and the view; the empty view shows only when the adapter has
            // no items.
            if (this.activity != null && getView() != null) {
                if (this.emptyView != null) {
                    this.emptyView.setVisibility(this.adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                }
                ((TextView) getView().findViewById(R.id.tvNumPhoto)).setText(getString(R.string.format_num_photo_album, this.adapter.getItemCount()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void reloadPhotos() {
        try {
            if (this.activity == null || this.adapter == null) {
                return;
            }
            // Does nothing while permission is missing. Otherwise it empties the grid and resets
            // the target to the top, and onDone refills it.
            if (!isMissingPermission()) {
                showLoading(getString(R.string.msg_loading), false);
                this.adapter.clear();
                this.targetPosition = this.targetOffset = 0;
                this.activity.loadPage(this.album, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSortType(int newSortType) {
        try {
            // Choosing the sort already in use does nothing, and no reload happens.
            if (this.activity != null && this.adapter != null && this.album != null && newSortType != this.album.sortType) {
                if (!isMissingPermission()) {
                    showLoading(getString(R.string.msg_loading), false);
                    // The new sort type is set on the album and stored in the database before
                    // openAlbum, which reopens this album with it and ends in onDone.
                    this.album.sortType = newSortType;
                    DatabaseManager.getInstance(this.activity);
                    DatabaseManager.albumDao.updateSortType(this.album.id, newSortType);
                    this.adapter.clear();
                    this.targetPosition = this.targetOffset = 0;
                    this.activity.openAlbum(this.album, this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void restoreWaitingPhoto() {
        try {
            // The flags are cleared before work starts, so the calls from onActiveChanged and
            // setPhotos cannot apply the same photo twice.
            if (this.adapter != null && this.waitingPosition != -1 && this.album != null) {
                this.waitingPosition = -1;
                this.photoPending = false;
                showLoading(getString(R.string.msg_loading_photo), false);
                this.activity.loadPhoto(this.album);
                // Marks the new current photo and queues the success toast. The loading view stays
                // until savePhotoChoice calls back.
                refreshAfterLoad(true);
                this.activity.savePhotoChoice(this.album, true, new ActionCallback() {
                    @Override
                    public void onDone() {
                        hideLoading();
                    }
                });
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * A photo picked while the live wallpaper was not running is applied once it runs.
     */
    @Override
    public void onActiveChanged() {
        // Before setup has started nothing happens, and waitingPosition stays for a later call.
        if (activity != null && activity.setupStarted) {
            restoreWaitingPhoto();
        }
    }

    public final void setupFastScroller(View view) {
        // The scroll start and stop callbacks do nothing. The item count is read from the adapter
        // on each call, so it follows every setPhotos and clear.
        this.fastScroller = new FastScroller(this.activity, view, this.photoGrid, new FastScroller.FastScrollCallback() {
            @Override
            public void onScrollStarted() {
            }

            @Override
            public void onScrollStopped() {
            }

            @Override
            public int getItemCount() {
                return EditOneFolderFragment.this.adapter.getItemCount();
            }
        });
    }

    public final void hideFastScroller() {
        try {
            if (this.fastScroller != null) {
                this.fastScroller.hide();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadPhotosFromList(final ArrayList<Photo> photos) {
        try {
            // The search returns the index of the first photo whose file name equals folderPath,
            // or 0 when there is none, no list or an error. For example, with photos a, b, c and
            // folderPath equal to c's name it returns 2.
            executeTask(photos, new ParamTask<ArrayList<Photo>, AlbumPhotos>() {
                @Override
                public AlbumPhotos doInBackground(ArrayList<Photo> photos) {
                    if (photos != null) {
                        try {
                            // Position of the photo currently in use, if it is in this folder
                            Iterator it = photos.iterator();
                            int index = 0;
                            while (it.hasNext()) {
                                if (((Photo) it.next()).fileName.equals(folderPath)) {
                                    return new AlbumPhotos(photos, index, 0L);
                                }
                                index++;
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    return new AlbumPhotos(photos, 0, 0L);
                }

                @Override
                public void onPostExecute(AlbumPhotos albumPage) {
                    try {
                        ArrayList<Photo> list;
                        int pos;
                        // Without a usable result the activity's cached list for this album is
                        // shown from the top. Otherwise the position travels in the result's
                        // sortType field, and targetOffset comes from the caller.
                        if (albumPage == null || albumPage.photos == null) {
                            list = activity.getPhotosForKey(album.title);
                            pos = 0;
                        } else {
                            list = albumPage.photos;
                            pos = albumPage.sortType;
                        }
                        if (list != null) {
                            adapter.setPhotos(list, pos, targetOffset);
                        } else {
                            updateCount();
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    // The loading view is hidden here because onDone returns early on the -1 path
                    // and leaves it to this method.
                    hideLoading();
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public final void cropClear(final int position, final Photo item) {
        try {
            // Only photos that carry crop data start a task; for the others the tap does nothing.
            if (this.activity != null && item.hasCropData()) {
                showLoading(getString(R.string.msg_loading_photo), false);
                executeTask(item, new ParamTask<Photo, Boolean>() {
                    @Override
                    public Boolean doInBackground(Photo photo) {
                        try {
                            if (photo != null && photo.hasCropData()) {
                                // The result is whatever the activity's delete reports for the
                                // stored crop data; any error becomes false.
                                return EditOneFolderFragment.this.activity.deletePhoto(photo.cropData);
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        return Boolean.FALSE;
                    }

                    @Override
                    public void onPostExecute(Boolean r) {
                        try {
                            if (r == null || !r) {
                                showToast(R.string.msg_has_error);
                            } else {
                                // The stored crop data is cleared and only that cell is rebound,
                                // which hides its clear button.
                                adapter.clearCropAt(position);
                                showToast(R.string.msg_cleared_crop_data);
                            }
                            hideLoading();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The loading view is hidden here in case it was shown before the failure.
            hideLoading();
        }
    }

    public final void updateFolderPath() {
        try {
            // If this throws, for example when album is null, the previous folderPath stays.
            this.folderPath = FolderUtils.getFileName(this.album.coverPath);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public ActionItem[] getActionItems() {
        return this.actionItems;
    }

    @Override
    public void onActionResult(int type, boolean isGranted) {
        // Types match the second values in actionItems: 56 reopens the photo detail, 57 the crop
        // screen, 54 and 58 are read-permission results, and 55 opens the photo.
        if (type == 56) {
            openPhotoDetail(this.actionPosition);
        } else if (type == 57) {
            openCropEditor(this.actionPosition);
        } else if (type != 54 && type != 58) {
            openPhotoSafely();
        } else {
            // Read-permission results. Type 54 reloads whether or not access was granted, 58
            // reloads only on a grant, and the banner is hidden on any grant.
            try {
                if (isGranted) {
                    this.partialPermissionView.setVisibility(View.GONE);
                }
                if (isGranted || type != 58) {
                    // The download task is reset before the reload, and the album check runs after
                    // it.
                    this.activity.setDownloadTask(null);
                    reloadPhotos();
                    this.activity.checkAlbumChanged();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public final void showActiveAlbumDialog() {
        // Shown when setup has started but this album is not the current one. Confirming loads the
        // album, clears the stored list entry and calls openPhoto again, with clickedPosition
        // still set because that path did not reset it.
        showConfirmDialog(getString(R.string.msg_active_album), getString(R.string.btn_cancel), getString(R.string.btn_ok), new ConfirmCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                try {
                    activity.loadPhoto(album);
                    activity.putPrefString("live_wp_list_photo_one_folder_installed", "");
                    adapter.openPhoto();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        if (this.handler != null) {
            // Drops any queued toast so none runs after the view is gone.
            this.handler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    /**
     * Called after loadPage or openAlbum finishes. A null list only updates the count label, which
     * shows the empty view.
     */
    @Override
    public void onDone() {
        ArrayList<Photo> list = null;
        try {
            list = activity.getPhotosForKey(album.title);
            if (list != null) {
                if (targetPosition == -1) {
                    // Returns without hiding the loading view, because loadPhotosFromList hides it
                    // when its task ends.
                    loadPhotosFromList(list);
                    return;
                }
                adapter.setPhotos(list, targetPosition, targetOffset);
            } else {
                updateCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        hideLoading();
    }

    /**
     * Reads and writes the fragment's fields (folderPath, clickedPosition, waitingPosition)
     * directly. photos is replaced as a whole instead of being changed in place.
     */
    public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public ArrayList<Photo> photos = new ArrayList<>();
        /**
         * Read once when the adapter is created, so the activity must already be attached.
         */
        public int thumbnailSize = activity.getThumbnailSize();
        public ColorDrawable placeholder = new ColorDrawable(ResourceUtils.getColor(activity, R.color.gallery_chosen_photo_placeholder));
        /**
         * Cached position of the photo in use, or -1 when not yet found; isCurrent sets it while
         * cells bind.
         */
        public int currentIndex = -1;

        public class PhotoViewHolder extends RecyclerView.ViewHolder {
            public CropViewBinding binding;

            public PhotoViewHolder(View itemView) {
                super(itemView);
                this.binding = CropViewBinding.bind(itemView);
            }
        }

        @Override
        public int getItemCount() {
            return this.photos != null ? this.photos.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(activity).inflate(R.layout.item_edit_one_folder, parent, false);
            final PhotoViewHolder holder = new PhotoViewHolder(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The position is read on each tap, so it stays correct after items move.
                        int pos = holder.getAdapterPosition();
                        // Type 51 is paired with 56, which onActionResult routes back to
                        // openPhotoDetail.
                        if (!isActionBlocked(pos, 51)) {
                            openPhotoDetail(pos);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
            holder.binding.startNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The position is stored before openCurrentPhoto, because
                        // adapter.openPhoto reads it from the field.
                        clickedPosition = holder.getAdapterPosition();
                        openCurrentPhoto();
                        hideFastScroller();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            holder.binding.cropButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int pos = holder.getAdapterPosition();
                        // Type 52 is paired with 57, which onActionResult routes back to
                        // openCropEditor.
                        if (!isActionBlocked(pos, 52)) {
                            openCropEditor(pos);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
            holder.binding.clearCropButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int pos = holder.getAdapterPosition();
                        // getPhoto throws for a position outside the list, and the catch here
                        // absorbs it.
                        cropClear(pos, getPhoto(pos));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPhoto((PhotoViewHolder) holder, position);
        }

        public void setPhotos(ArrayList<Photo> newItems, int scrollPosition, int scrollOffset) {
            try {
                // A new copy is made, so later changes to the caller's list do not reach the grid.
                this.photos = new ArrayList<>();
                this.photos.addAll(newItems);
                // Reset so isCurrent finds the photo in use again in the new list.
                this.currentIndex = -1;
                notifyDataSetChanged();
                updateCount();
                // With 10 photos, position 12 goes to the top. Position 4 with offset -30 is
                // restored exactly. Position 4 with offset 0 scrolls after 50 ms, once the grid
                // has laid out.
                if (scrollPosition >= getItemCount()) {
                    photoGrid.scrollToPosition(0);
                } else if (scrollOffset != 0) {
                    ((GridLayoutManager) photoGrid.getLayoutManager()).scrollToPositionWithOffset(scrollPosition, scrollOffset);
                } else if (scrollPosition > 0) {
                    photoGrid.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollTo(scrollPosition);
                        }
                    }, 50);
                } else {
                    photoGrid.scrollToPosition(0);
                }
                // A photo chosen before setup is applied once setup has started and the list is
                // shown.
                if (waitingPosition != -1 && activity.setupStarted) {
                    restoreWaitingPhoto();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void clear() {
            try {
                // The count label is not updated here; the next setPhotos or updateCount sets it.
                this.photos = new ArrayList<>();
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void clearCropAt(int position) {
            try {
                getPhoto(position).cropData = null;
                notifyItemChanged(position);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        public void openPhoto() {
            // Does nothing without a pressed position. Otherwise there are three paths: post at
            // once when setup has started and this album is current, ask through the dialog when
            // it is not current, or wait for setup to start.
            if (clickedPosition != -1) {
                try {
                    if (activity.setupStarted) {
                        if (activity.isCurrentPhoto(album.id)) {
                            showLoading(getString(R.string.msg_loading_photo), false);
                            Photo photo = getPhoto(clickedPosition);
                            // Lets onLoadStateChanged report success or failure for this request.
                            photoLoading = true;
                            activity.postPhotoEvent(photo, photo.index);
                            clickedPosition = -1;
                            return;
                        }
                        showActiveAlbumDialog();
                        return;
                    }
                    try {
                        // The choice is kept as waitingPosition, and photoPending is set, until
                        // restoreWaitingPhoto applies it; on failure both are reset.
                        waitingPosition = clickedPosition;
                        clickedPosition = -1;
                        Photo p = getPhoto(waitingPosition);
                        photoPending = true;
                        activity.loadAndSetPhoto(album.id, p, p.index, true);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        photoPending = false;
                        waitingPosition = -1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void refreshCurrent() {
            try {
                // The old current cell is rebound first so its flag can clear, then currentIndex
                // is reset and found again.
                if (this.currentIndex != -1) {
                    notifyItemChanged(this.currentIndex);
                }
                this.currentIndex = -1;
                // Look for the current photo around the visible rows only
                int position = ((GridLayoutManager) photoGrid.getLayoutManager()).findFirstVisibleItemPosition();
                int count = photoGrid.getChildCount();
                // The search starts one screenful before the first visible item. For example,
                // first visible 20 with 6 child views starts at 14 and checks up to 12 positions,
                // 14 to 25, stopping at the first match.
                position = Math.max(0, position - count);
                for (int i = 0; i < Math.min(this.photos.size(), count * 2); i++) {
                    if (isCurrent(this.photos.get(position), position)) {
                        notifyItemChanged(position);
                        return;
                    }
                    position++;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        /**
         * Throws for an index outside the list; every caller catches it.
         */
        public Photo getPhoto(int index) {
            return this.photos.get(index);
        }

        public final void bindPhoto(PhotoViewHolder holder, int pos) {
            try {
                Photo data = getPhoto(pos);
                ImageLoader.load(holder.binding.cropImage, data.getFile(), this.placeholder, Integer.valueOf(R.drawable.not_found), this.thumbnailSize, this.thumbnailSize, true, null);
                // The crop button is shown selected, and the clear button shown, only when the
                // photo has crop data.
                holder.binding.cropButton.setSelected(data.hasCropData());
                holder.binding.clearCropButton.setVisibility(data.hasCropData() ? View.VISIBLE : View.GONE);
                holder.binding.flagCurrent.setVisibility(isCurrent(data, pos) ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Records the first position checked whose file name equals folderPath. After that only
         * that position counts as current, even if another photo has the same name.
         */
        public final boolean isCurrent(Photo data, int pos) {
            if (this.currentIndex == -1 && data.fileName.equals(folderPath)) {
                this.currentIndex = pos;
            }
            return this.currentIndex == pos;
        }

        private void scrollTo(final int pos) {
            try {
                // Called 50 ms after setPhotos, once the new items have been laid out.
                photoGrid.scrollToPosition(pos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
