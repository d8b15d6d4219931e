/*
 * Runs the screen for editing one album's photo list: a two-column grid where photos can be
 * reordered, removed, cropped, opened or made the live wallpaper photo, plus rename and remove-all
 * actions. Launch arguments supply the album and an optional scroll position, and saveState writes
 * the same keys back. The nested adapter holds its own copy of the activity's photo list. Each
 * edit updates the database, the shared Album2 object and the activity's lists before the grid is
 * notified. A request to make a photo current goes through applyPendingSelection, which splits on
 * whether wallpaper setup has started and whether this album is the live one; the answer returns
 * through onActiveChanged or onPhotoLoadEvent.
 */
package viet.dev.apps.wpchangerpro;

import android.animation.Animator;
import android.app.Dialog;
import android.database.sqlite.SQLiteStatement;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Fragment for the album editor; it also handles clicks on the back, add-photos and more-settings
 * buttons.
 */
public class EditAlbumFragment extends BaseFragment implements View.OnClickListener {
    public RecyclerView photoGrid;
    public View emptyView;
    /**
     * The album being edited, read from the launch arguments; moves, removals and renames change
     * its fields in place.
     */
    public Album2 album;
    public PopupWindow moreSettingsPopup;
    public TextView photoCountView;
    public PhotoAdapter photoAdapter;
    /**
     * Both dialogs are built on first use and reused; onDestroyView drops a reference only when
     * that dialog was showing.
     */
    public Dialog renameDialog, positionDialog;
    /**
     * Scroll position and pixel offset that loadPhotos applies once the photo list arrives;
     * onViewCreated sets them only when it has to load.
     */
    public int currentPosition, currentOffset;
    public EditText renameInput, positionInput;
    public TextView positionTitle, positionCount, positionFrom;
    public View addPhotosButton;
    public FastScroller fastScroller;
    public CheckBox selectCheckBox, sortCheckBox;

    /**
     * These codes pair with those given to isActionBlocked (11, 10, 12, 13) and those
     * onActionResult handles (16, 17, 18, any other); change them together.
     */
    public final ActionItem[] menuItems = {
            new ActionItem(11, 16),
            new ActionItem(10, 15),
            new ActionItem(12, 17),
            new ActionItem(13, 18),
    };
    /**
     * Runs the delayed toast tasks below; onDestroyView clears all of its pending callbacks.
     */
    public Handler uiHandler = new Handler();
    /**
     * Each post of this task first removes any queued copy, so repeated failures inside the 50 ms
     * delay show a single message.
     */
    public Runnable loadErrorTask = new Runnable() {
        @Override
        public void run() {
            showMessage(getString(R.string.load_photo_error), true);
        }
    };
    /**
     * Coalesced the same way by refreshAlbumState, so one success toast appears per burst of
     * reloads.
     */
    public Runnable loadSuccessTask = new Runnable() {
        @Override
        public void run() {
            showToast(R.string.load_photo_success);
        }
    };
    /**
     * pendingScroll marks a waitingPosition that saveState must keep; pendingLoad marks a photo
     * event posted from here whose result should hide the loader and show feedback.
     */
    public boolean pendingScroll = false, pendingLoad = false;
    /**
     * pendingMovePosition is the grid position the user asked to make current, -1 when none.
     * waitingPosition holds that position while wallpaper setup has not started, until
     * applyWaitingPhoto consumes it.
     */
    public int pendingMovePosition = -1, waitingPosition = -1;

    /**
     * Matches the literal column count given to the GridLayoutManager in onViewCreated.
     */
    public int getSpanCount() {
        return 2;
    }

    /**
     * Rebuilds the editor from a Bundle such as the one saveState returns; with null there are no
     * arguments and onViewCreated closes the editor.
     */
    public static EditAlbumFragment newInstance(Bundle state) {
        EditAlbumFragment instance = new EditAlbumFragment();
        if (state != null) {
            instance.setArguments(state);
        }
        return instance;
    }

    /**
     * For a just-created album: the create flag makes onViewCreated skip loading and scroll
     * restore and only show the empty view.
     */
    public static EditAlbumFragment newInstanceForCreate(Album2 album) {
        EditAlbumFragment instance = new EditAlbumFragment();
        Bundle state = new Bundle();
        state.putSerializable("EXTRA_ALBUM_LIVE", album);
        state.putBoolean("EXTRA_IS_CREATE_NEW", true);
        instance.setArguments(state);
        return instance;
    }

    /**
     * Opens an existing album scrolled so the given grid position is in view.
     */
    public static EditAlbumFragment newInstanceAt(Album2 album, int currentPosition) {
        EditAlbumFragment instance = new EditAlbumFragment();
        Bundle state = new Bundle();
        state.putSerializable("EXTRA_ALBUM_LIVE", album);
        state.putInt("extraCurrentPosition", currentPosition);
        instance.setArguments(state);
        return instance;
    }

    /**
     * Reads and removes each launch key so it takes effect only once. It then builds the grid, the
     * two mode check boxes and the buttons, and fills the grid from the activity's cached list or
     * by loading it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean isCreate = false;
        int currentPosition = 0, currentOffset = 0;
        // Reset on every view creation; only an extraPosWaiting argument can bring back a pending
        // wallpaper request.
        waitingPosition = -1;

        // Without the album key, album keeps whatever the field already holds, and the null check
        // below decides whether the editor can continue.
        if (getArguments() != null && getArguments().containsKey("EXTRA_ALBUM_LIVE")) {
            album = (Album2) getArguments().getSerializable("EXTRA_ALBUM_LIVE");
            getArguments().remove("EXTRA_ALBUM_LIVE");

            if (getArguments().containsKey("EXTRA_IS_CREATE_NEW")) {
                isCreate = getArguments().getBoolean("EXTRA_IS_CREATE_NEW", false);
                getArguments().remove("EXTRA_IS_CREATE_NEW");
            }

            // A new album has no saved scroll or waiting request, so these keys are read only when
            // editing an existing one.
            if (!isCreate) {
                if (getArguments().containsKey("extraCurrentPosition")) {
                    currentPosition = getArguments().getInt("extraCurrentPosition");
                    getArguments().remove("extraCurrentPosition");
                }

                if (getArguments().containsKey("extraCurrentOffset")) {
                    currentOffset = getArguments().getInt("extraCurrentOffset");
                    getArguments().remove("extraCurrentOffset");
                }

                if (getArguments().containsKey("extraPosWaiting")) {
                    waitingPosition = getArguments().getInt("extraPosWaiting", -1);
                    // Still waiting, so a later saveState keeps it.
                    pendingScroll = waitingPosition != -1;
                    getArguments().remove("extraPosWaiting");
                }
            }
        }

        // With no album there is nothing to show, so control returns to the home screen before any
        // view is wired.
        if (album == null) {
            closeEditor();
            return;
        }

        photoGrid = view.findViewById(R.id.photo_grid);
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);
        photoGrid.setLayoutManager(layoutManager);
        photoGrid.setHasFixedSize(false);
        photoAdapter = new PhotoAdapter();
        photoGrid.setAdapter(photoAdapter);
        selectCheckBox = view.findViewById(R.id.cbSelect);
        // Select mode and sort mode exclude each other. Example: with sort on, checking select
        // unchecks sort. Sort's listener then sees select already checked and an unchecked state,
        // so it returns early. Only this listener animates, and the add button stays hidden.
        selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    // Unchecking this box while the other is checked means the other box is taking
                    // over the mode, so the add button is left as it is.
                    if (sortCheckBox != null && sortCheckBox.isChecked()) {
                        if (!isChecked) {
                            return;
                        }
                        sortCheckBox.setChecked(false);
                    }
                    animateSelectionMode(isChecked);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        sortCheckBox = view.findViewById(R.id.cbSort);
        sortCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    // Mirror of the select-box rule, with the roles swapped.
                    if (selectCheckBox != null && selectCheckBox.isChecked()) {
                        if (!isChecked) {
                            return;
                        }
                        selectCheckBox.setChecked(false);
                    }
                    animateSelectionMode(isChecked);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        emptyView = view.findViewById(R.id.empty);
        view.findViewById(R.id.btnBack).setOnClickListener(this);
        addPhotosButton = view.findViewById(R.id.add_photos_button);
        addPhotosButton.setOnClickListener(this);
        view.findViewById(R.id.btnSettingsMore).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.tvAlbumName)).setText(album.title);
        photoCountView = view.findViewById(R.id.tvNumPhoto);
        photoCountView.setText(getString(R.string.format_num_photo_album, album.photoCount));
        initFastScroller(view);

        // A new album starts empty. The activity is told this album is now the current one, and no
        // photos are loaded.
        if (isCreate) {
            updateEmptyView();
            activity.updateCurrentPhoto(album);
        } else {
            // If the activity already holds photos for this album, they are shown at once.
            // Otherwise the restore position is kept in fields, because loadPhotos' callback reads
            // it from there.
            if (activity.getPhotoCountAt(album.id) > 0) {
                photoAdapter.setPhotos(activity.getPhotoList(), currentPosition, currentOffset);
            } else {
                this.currentPosition = currentPosition;
                this.currentOffset = currentOffset;
                loadPhotos();
            }
        }
    }

    @Override
    public String getScreenName() {
        return "EditAlbum";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_edit_album;
    }

    /**
     * Handles both popup entries; the popup is dismissed after either one, and also when neither
     * id matches.
     */
    private void onMoreMenuClicked(View button) {
        switch (button.getId()) {

            case R.id.btnRenameAlbum:
                showRenameDialog();
                break;

            case R.id.btnRemoveAll:
                confirmRemoveAll();
                break;
        }
        moreSettingsPopup.dismiss();
    }

    /**
     * Back closes the editor, the settings button opens the popup, and the add button runs the
     * photo-count limit check before opening the picker.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                closeEditor();
                break;
            case R.id.btnSettingsMore:
                showMoreMenu(v);
                break;
            case R.id.add_photos_button:
                try {
                    // Adding is blocked at 20 photos or more, and only when runAction
                    // returns true.
                    if (album.photoCount >= 20) {
                        if (activity.runAction(getString(R.string.msg_limit_photo_album, 20), false,
                                "EditAddPhotoLimit")) {
                            return;
                        }
                    }
                    addPhotos();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Finishes a request stored while wallpaper setup had not started. It runs only when a
     * waitingPosition exists, and it clears the marker first so a second call does nothing. The
     * loader stays up until savePhotoChoice reports back.
     */
    public void applyWaitingPhoto() {
        try {
            if (photoAdapter != null && waitingPosition != -1) {
                if (album != null) {
                    waitingPosition = -1;
                    pendingScroll = false;
                    showLoading(getString(R.string.msg_loading_photo), false);
                    activity.loadPhoto(album);
                    pendingLoad = false;
                    refreshAlbumState(true);
                    // The loader shown above is hidden in this callback, not when this method
                    // returns.
                    activity.savePhotoChoice(album, false, new ActionCallback() {
                        @Override
                        public void onDone() {
                            hideLoading();
                        }
                    });
                }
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
        if (activity != null && activity.setupStarted) {
            applyWaitingPhoto();
        }
    }

    /**
     * Receives the result of loading a photo. On success for the live album it refreshes the
     * current marker, with a full reload only when this screen asked for it and the event allows
     * notifying. On a notifying failure it shows the error once.
     */
    public void onPhotoLoadEvent(LoadState state) {
        try {
            // Hidden before anything else so the loader shown by applyPendingSelection never stays
            // up, whatever the outcome.
            if (pendingLoad) {
                hideLoading();
            }
            if (state.isSuccess() && album != null) {
                if (activity.isCurrentPhoto(album.id)) {
                    // Events for some other live album are ignored here, since this grid shows
                    // only this album.
                    refreshAlbumState(pendingLoad && state.shouldNotify());
                }
            } else if (pendingLoad && state.shouldNotify()) {
                pendingLoad = false;
                // pendingLoad is cleared before posting, so a later failure event does not show
                // the error again.
                uiHandler.removeCallbacks(loadErrorTask);
                uiHandler.postDelayed(loadErrorTask, 50);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the live photo index from preferences and the live photo path from the activity into
     * the album, then moves the grid's current marker. A full reload also ends pendingLoad, posts
     * the success toast and leaves select mode.
     */
    public final void refreshAlbumState(boolean isFullReload) {
        album.currentIndex = activity.getPrefInt("live_wp_current_id_photo");
        album.coverPath = activity.getCurrentPhotoPath();
        if (photoAdapter != null) {
            photoAdapter.refreshCurrent();
        }
        // Leaving select mode through the check box triggers its listener, which restores the add
        // button.
        if (isFullReload) {
            if (pendingLoad) {
                pendingLoad = false;
            }
            uiHandler.removeCallbacks(loadSuccessTask);
            uiHandler.postDelayed(loadSuccessTask, 50);
            if (selectCheckBox != null) {
                selectCheckBox.setChecked(false);
            }
        }
    }

    /**
     * Moves the photo at grid position start to end in a background task, renumbering the stored
     * order from end onward. The album's current index follows the move. On success the grid shows
     * the new list and scrolls to end. The loader shown here is hidden in onPostExecute, whatever
     * the result.
     */
    public final void movePhoto(int start, int end) {
        try {
            showLoading(getString(R.string.msg_loading_photo), false);
            executeTask(new VarargsTask<Integer, Integer>() {
                @Override
                public Integer doInBackground(Integer[] input) {
                    try {
                        Integer result = -1;
                        if (input != null && input.length >= 2) {
                            int start = input[0], end = input[1];
                            ArrayList<Photo> photos = activity.getPhotoList();
                            // Computed before the move, from the photo now at end. Example
                            // forward: start 2, end 5, photo at 5 has index 6, so nextPos is 7;
                            // the moved photo gets 7 and the photos between keep their indices.
                            // Backward: start 5, end 2, photo at 2 has index 3, so the moved photo
                            // gets 3 and the ones after it get 4, 5 and so on. The floor of 1
                            // keeps indices from starting below 1.
                            int nextPos = Math.max(photos.get(end).index, 1) + (end > start ? 1 : 0);
                            // Removing first and then inserting at end leaves the moved photo at
                            // exactly position end in the final list, for both directions.
                            Photo photo = photos.remove(start);
                            photos.add(end, photo);
                            DatabaseManager.getInstance(activity);
                            // The current index follows the move. Example with current 3: moving 3
                            // to 6 makes it 6; moving 5 to 1 shifts it up to 4; moving 1 to 4
                            // shifts it down to 2. Any other move leaves it as it was, with
                            // nothing written.
                            if (start == album.currentIndex) {
                                album.currentIndex = end;
                                activity.updateLivePhotoId(album.id, null, album.currentIndex);
                                DatabaseManager.albumDao.updateAlbumCounts(album);
                            } else if (start > album.currentIndex) {
                                if (end <= album.currentIndex) {
                                    album.currentIndex++;
                                    activity.updateLivePhotoId(album.id, null, album.currentIndex);
                                    DatabaseManager.albumDao.updateAlbumCounts(album);
                                }
                            } else {
                                if (end >= album.currentIndex) {
                                    album.currentIndex--;
                                    activity.updateLivePhotoId(album.id, null, album.currentIndex);
                                    DatabaseManager.albumDao.updateAlbumCounts(album);
                                }
                            }
                            // Every position update runs in one transaction, so a failure part way
                            // leaves no partial renumbering in the database.
                            DatabaseManager.getDatabase().beginTransaction();
                            SQLiteStatement updateOrder = DatabaseManager.photoDao.prepareUpdatePosition();
                            try {
                                // Only positions from end onward are renumbered, each one higher
                                // than the one before it, starting at nextPos.
                                for (int i = end; i < photos.size(); i++) {
                                    photo = photos.get(i);
                                    photo.index = nextPos;
                                    DatabaseManager.photoDao.updatePosition(photo.id, nextPos, updateOrder);
                                    nextPos++;
                                }
                                DatabaseManager.getDatabase().setTransactionSuccessful();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // The finally block still ends the transaction without marking it
                                // successful, and -1 makes onPostExecute skip the grid update.
                                return -1;
                            } finally {
                                DatabaseManager.getDatabase().endTransaction();
                            }

                            // The activity's list is updated in place and handed back, keeping the
                            // activity and later setPhotos calls in the new order.
                            activity.setPhotoLists(photos, activity.photoSelections);
                            result = end;
                        }
                        return result;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return -1;
                }

                @Override
                public void onPostExecute(Integer result) {
                    try {
                        // -1 stands for any failure, so the grid and toast change only after a
                        // successful move.
                        if (result != null && result != -1) {
                            photoAdapter.setPhotosAndScroll(activity.getPhotoList(), result);
                            showToast(R.string.load_photo_success);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    hideLoading();
                }
            }, start, end);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs what an action allowed by isActionBlocked asked for. 16 opens the picker, 17 the photo
     * detail and 18 the crop editor, each at actionPosition. Any other code, 15 included, resumes
     * the pending start request.
     */
    @Override
    public void onActionResult(int action, boolean completed) {
        if (action == 16) {
            openPhotoPicker();
        } else if (action == 17) {
            openPhotoDetail(actionPosition);
        } else if (action == 18) {
            openCropEditor(actionPosition);
        } else {
            restorePendingSelection();
        }
    }

    /**
     * Dismisses any showing dialog or popup and drops queued handler tasks, so no window or toast
     * outlives the fragment's view.
     */
    @Override
    public void onDestroyView() {
        if (renameDialog != null && renameDialog.isShowing()) {
            renameDialog.dismiss();
            renameDialog = null;
        }
        if (positionDialog != null && positionDialog.isShowing()) {
            positionDialog.dismiss();
            positionDialog = null;
        }
        if (moreSettingsPopup != null && moreSettingsPopup.isShowing()) {
            moreSettingsPopup.dismiss();
            moreSettingsPopup = null;
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    /**
     * Grid adapter over a private copy of the photo list. It owns the current-photo marker and
     * performs removals, which update the database, the album and the activity's lists together.
     */
    public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public ColorDrawable placeholder;
        public ArrayList<Photo> photos = new ArrayList<>();
        public int thumbSize;
        /**
         * Grid position that shows the current marker; -1 means not yet known, and isCurrentPhoto
         * then fills it from the album.
         */
        public int selectedIndex = -1;

        PhotoAdapter() {
            placeholder = new ColorDrawable(ResourceUtils.getColor(activity, R.color.gallery_chosen_photo_placeholder));
            thumbSize = activity.getThumbnailSize();
        }

        /**
         * Lazily copies album.currentIndex the first time it is needed after a list swap, then
         * compares it with the position being bound.
         */
        public final boolean isCurrentPhoto(int index) {
            if (selectedIndex == -1) {
                selectedIndex = album.currentIndex;
            }
            return selectedIndex == index;
        }

        public final boolean isSortMode() {
            return sortCheckBox != null ? sortCheckBox.isChecked() : false;
        }

        public final boolean isSelectMode() {
            return selectCheckBox != null ? selectCheckBox.isChecked()
                    : false;
        }

        /**
         * Replaces the list with a copy, so later removals here do not change the caller's list
         * object, and resets the current marker. It then restores scroll and applies any waiting
         * wallpaper request once setup has started.
         */
        public void setPhotos(ArrayList<Photo> photos, int position, int offset) {
            try {
                this.photos = new ArrayList<>();
                this.photos.addAll(photos);
                selectedIndex = -1;
                notifyDataSetChanged();
                updateEmptyView();
                // Scroll rules: a non-zero offset restores the exact pixel position at once; a
                // plain position above 0 is scrolled to 50 ms later; position 0 or a position past
                // the end goes to the top.
                if (position < getItemCount()) {
                    if (offset != 0) {
                        ((GridLayoutManager) photoGrid.getLayoutManager()).scrollToPositionWithOffset(position, offset);
                    } else if (position > 0) {
                        photoGrid.postDelayed(() -> scrollGrid(position), 50);
                    } else {
                        photoGrid.scrollToPosition(0);
                    }
                } else {
                    photoGrid.scrollToPosition(0);
                }
                // A request stored before setup started can finish once photos are in place,
                // provided setup has started in the meantime.
                if (waitingPosition != -1 && activity.setupStarted) {
                    applyWaitingPhoto();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Used after a move: swaps in the reordered list and brings the moved photo into view.
         */
        public void setPhotosAndScroll(ArrayList<Photo> photos, int position) {
            try {
                this.photos = new ArrayList<>();
                this.photos.addAll(photos);
                selectedIndex = -1;
                notifyDataSetChanged();
                // The scroll is posted 50 ms later instead of running right after
                // notifyDataSetChanged.
                photoGrid.postDelayed(() -> scrollGridLater(position), 50);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void scrollGrid(int position) {
            try {
                photoGrid.scrollToPosition(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void scrollGridLater(int position) {
            try {
                photoGrid.scrollToPosition(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Deletes every photo of the album in the database and resets the album to having no
         * current photo, no cover and a count of 0. It clears the grid and the activity's lists,
         * and leaves select mode once the grid is empty.
         */
        public void removeAllPhotos() {
            try {
                DatabaseManager.getInstance(activity);
                DatabaseManager.photoDao.deleteByAlbum(album.id);
                album.currentIndex = -1;
                album.coverPath = "";
                album.photoCount = 0;
                photos.clear();
                notifyDataSetChanged();
                activity.setPhotoLists(null, null);
                DatabaseManager.albumDao.updateAlbumCounts(album);
                if (photoCountView != null) {
                    photoCountView.setText(getString(R.string.format_num_photo_album, album.photoCount));
                }
                // Only the live album's timing is reset, since its photo set has just gone away.
                if (activity.isCurrentPhoto(album.id)) {
                    activity.resetNextTime();
                }
                if (getItemCount() == 0 && isSelectMode()) {
                    selectCheckBox.setChecked(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateEmptyView();
        }

        /**
         * Deletes one photo from the database, from the activity's selection map and from the
         * grid, and keeps the album's count, current index and cover in step.
         */
        public final void removePhoto(int position) {
            try {
                Photo photo = getPhoto(position);
                DatabaseManager.getInstance(activity);
                DatabaseManager.photoDao.deleteById(photo.id);
                // The selection map is keyed by folder and holds file names; a folder whose set
                // becomes empty is removed entirely.
                HashMap<String, HashSet<String>> photoSelections = activity.photoSelections;
                if (photoSelections != null && !photoSelections.isEmpty()) {
                    HashSet<String> selections = photoSelections.get(photo.folder);
                    if (selections != null) {
                        selections.remove(photo.fileName);
                        if (selections.isEmpty()) {
                            photoSelections.remove(photo.folder);
                        }
                    }
                }
                album.photoCount--;
                boolean needRefreshCurrent = false;
                String photoPath = null;
                // The last photo has gone, so the album has no current photo and no cover.
                if (album.photoCount == 0) {
                    album.currentIndex = -1;
                    album.coverPath = "";
                } else if (album.currentIndex >= position) {
                    if (album.currentIndex == position) {
                        album.currentIndex = 0;
                        // The list still holds the removed photo here. Example: removing position
                        // 0 from [A, B, C] picks B, which becomes position 0 once A is removed.
                        photo = photos.get(position == 0 ? 1 : 0);
                        photoPath = activity.getPhotoPath(photo);
                        album.coverPath = photo.getPath();
                        selectedIndex = 0;
                        needRefreshCurrent = true;
                    } else {
                        album.currentIndex--;
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        }
                    }
                    // Runs only when the current index changed; a removal after the current photo
                    // leaves it and the live photo untouched.
                    activity.updateLivePhotoId(album.id, photoPath, album.currentIndex);
                }
                DatabaseManager.albumDao.updateAlbumCounts(album);
                if (photoCountView != null) {
                    photoCountView.setText(getString(R.string.format_num_photo_album, album.photoCount));
                }
                // Removed only after the lookups above, which rely on positions from before the
                // removal.
                photos.remove(position);
                notifyItemRemoved(position);
                // Position 0 now holds the new current photo, so it is rebound to show the marker.
                if (needRefreshCurrent) {
                    notifyItemChanged(0);
                }
                activity.setPhotoLists(photos, photoSelections);
                if (getItemCount() == 0 && isSelectMode()) {
                    selectCheckBox.setChecked(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateEmptyView();
        }

        @Override
        public int getItemCount() {
            return photos != null ? photos.size() : 0;
        }

        /**
         * Throws for a position outside the list; each caller catches it.
         */
        public Photo getPhoto(int position) {
            return photos.get(position);
        }

        /**
         * Clears only the in-memory crop reference and rebinds the cell; deleting the crop file is
         * done by the fragment's clearCropData.
         */
        public void clearCropData(int position) {
            try {
                Photo photo = getPhoto(position);
                photo.cropData = null;
                notifyItemChanged(position);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Rebinds the cell that had the marker and the one at album.currentIndex, so the marker
         * moves in one step.
         */
        public void refreshCurrent() {
            try {
                int oldIndex = selectedIndex;
                if (oldIndex != -1) {
                    notifyItemChanged(oldIndex);
                }
                selectedIndex = album.currentIndex;
                notifyItemChanged(selectedIndex);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Acts on pendingMovePosition, doing nothing when it is -1. Before setup starts, the
         * request is stored as waitingPosition and the photo is loaded and set. For the live
         * album, a photo event is posted and onPhotoLoadEvent finishes it. For any other album,
         * the user must first confirm making this album live.
         */
        public void applyPendingSelection() {
            if (pendingMovePosition != -1) {
                try {
                    // The request is stored rather than finished here; onActiveChanged or
                    // setPhotos calls applyWaitingPhoto later.
                    if (!activity.setupStarted) {
                        try {
                            waitingPosition = pendingMovePosition;
                            pendingMovePosition = -1;
                            Photo photo = getPhoto(waitingPosition);
                            pendingScroll = true;
                            activity.loadAndSetPhoto(album.id, photo, waitingPosition, false);
                        } catch (Throwable e) {
                            // On failure both markers are cleared, so saveState and
                            // applyWaitingPhoto do not act on a half-started request.
                            e.printStackTrace();
                            pendingScroll = false;
                            waitingPosition = -1;
                        }
                    } else if (activity.isCurrentPhoto(album.id)) {
                        showLoading(getString(R.string.msg_loading_photo), false);
                        Photo photo = getPhoto(pendingMovePosition);
                        pendingLoad = true;
                        activity.postPhotoEvent(photo, pendingMovePosition);
                        pendingMovePosition = -1;
                    } else {
                        // pendingMovePosition is left set here, so confirmDeactivate's OK can call
                        // this method again with the same request.
                        confirmDeactivate();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Opens the photo detail unless action 12 is blocked; a blocked action comes back through
         * onActionResult with 17.
         */
        private void onItemClicked(PhotoViewHolder vh, View v) {
            try {
                int position = vh.getAdapterPosition();
                // Action 12 pairs with result 17, which opens the detail through onActionResult
                // once the block clears.
                if (isActionBlocked(position, 12)) {
                    return;
                }
                openPhotoDetail(position);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Removes at once with no confirmation, then hides the fast scroller.
         */
        private void onDeleteClicked(PhotoViewHolder vh, View v) {
            try {
                final int position = vh.getAdapterPosition();
                removePhoto(position);
                hideFastScroller();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Records the tapped position as the pending start request and runs it through
         * refreshPendingSelection, after the photo-count check.
         */
        private void onStartClicked(PhotoViewHolder vh, View v) {
            try {
                // Starting is blocked only above 20 photos, and only when runAction returns
                // true.
                if (album.photoCount > 20) {
                    if (activity.runAction(getString(R.string.msg_limit_photo_album_cannot_start, 20),
                            false, "EditAlbumStartLimit")) {
                        return;
                    }
                }
                // Stored in the fragment field because confirmDeactivate and onActionResult may
                // resume the request later.
                pendingMovePosition = vh.getAdapterPosition();
                refreshPendingSelection();
                hideFastScroller();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Opens the move dialog for this cell's position; the tap target is the position label
         * shown in sort mode.
         */
        private void onPositionClicked(PhotoViewHolder vh, View v) {
            try {
                final int position = vh.getAdapterPosition();
                showPositionDialog(position);
                hideFastScroller();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Opens the crop editor unless action 13 is blocked; that block resolves through result
         * 18.
         */
        private void onCropClicked(PhotoViewHolder vh, View v) {
            try {
                int position = vh.getAdapterPosition();
                if (isActionBlocked(position, 13)) {
                    return;
                }
                openCropEditor(position);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Hands the photo to the fragment, which deletes the crop file in the background before
         * clearing it here.
         */
        private void onClearCropClicked(PhotoViewHolder vh, View v) {
            try {
                int position = vh.getAdapterPosition();
                EditAlbumFragment.this.clearCropData(position, getPhoto(position));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Each listener reads the holder's adapter position at tap time, so the taps still act on
         * the right photo after removals and moves.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View root = inflater.inflate(R.layout.item_select_image, parent, false);
            PhotoViewHolder vh = new PhotoViewHolder(root);
            root.setOnClickListener(v -> onItemClicked(vh, v));
            vh.binding.btnDelete.setOnClickListener(v -> onDeleteClicked(vh, v));
            vh.binding.btnStart.setOnClickListener(v -> onStartClicked(vh, v));
            vh.binding.positionContainer.setOnClickListener(v -> onPositionClicked(vh, v));
            vh.binding.btnCrop.setOnClickListener(v -> onCropClicked(vh, v));
            vh.binding.btnClearCrop.setOnClickListener(v -> onClearCropClicked(vh, v));
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder vh = (PhotoViewHolder) holder;
            bindPhoto(vh, position);
        }

        /**
         * Binds one cell. Sort mode shows a one-based position label; select mode shows the
         * overlay and, when the photo has crop data, the clear-crop button and crop indicator.
         * Crop and start buttons appear only when neither mode is on.
         */
        public final void bindPhoto(PhotoViewHolder vh, int index) {
            try {
                Photo photo = getPhoto(index);

                ImageLoader.load(vh.binding.imageView, photo.getFile(),
                        placeholder, R.drawable.not_found, thumbSize, thumbSize, true, null);

                if (isSortMode()) {
                    vh.binding.tvPosition.setText(index + 1 + "");
                    vh.binding.positionContainer.setVisibility(View.VISIBLE);
                } else {
                    vh.binding.positionContainer.setVisibility(View.GONE);
                }
                if (isSelectMode()) {
                    vh.binding.selectOverlay.setVisibility(View.VISIBLE);
                    if (photo.hasCropData()) {
                        vh.binding.btnClearCrop.setVisibility(View.VISIBLE);
                        vh.binding.cropIndicator.setVisibility(View.VISIBLE);
                    } else {
                        vh.binding.btnClearCrop.setVisibility(View.GONE);
                        vh.binding.cropIndicator.setVisibility(View.GONE);
                    }
                } else {
                    vh.binding.selectOverlay.setVisibility(View.GONE);
                }

                vh.binding.btnCrop.setSelected(photo.hasCropData());
                vh.binding.btnCrop.setVisibility(!isSortMode() && !isSelectMode() ? View.VISIBLE : View.GONE);
                vh.binding.btnStart.setVisibility(!isSortMode() && !isSelectMode() ? View.VISIBLE : View.GONE);
                // Also fixes selectedIndex on first use after a list swap, through isCurrentPhoto.
                vh.binding.currentIndicator.setVisibility(isCurrentPhoto(index) ?
                        View.VISIBLE : View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Holds the cell's view binding and sizes its small corner buttons relative to the
         * thumbnail.
         */
        public class PhotoViewHolder extends RecyclerView.ViewHolder {

            public ItemPhotoBinding binding;

            public PhotoViewHolder(View view) {
                super(view);
                binding = ItemPhotoBinding.bind(view);
                // Example: a 220-pixel thumbnail gives 40-pixel delete and clear-crop buttons.
                int smallIconSize = (int) (thumbSize / 5.5f);
                binding.btnDelete.getLayoutParams().width = smallIconSize;
                binding.btnDelete.getLayoutParams().height = smallIconSize;
                binding.btnClearCrop.getLayoutParams().width = smallIconSize;
                binding.btnClearCrop.getLayoutParams().height = smallIconSize;
            }

        }

    }

    /**
     * Opens the picker unless action 11 is blocked, in which case result 16 opens it later.
     */
    public final void addPhotos() {
        if (isActionBlocked(0, 11)) {
            return;
        }
        openPhotoPicker();
    }

    /**
     * Returns to the home screen; without an activity it does nothing.
     */
    public void closeEditor() {
        if (activity != null) {
            activity.restoreHomeFragment();
        }
    }

    /**
     * Captures the album, the first visible grid position and its pixel offset, plus any
     * still-waiting request, under the keys onViewCreated reads. It returns null if capturing
     * throws.
     */
    public Bundle saveState() {
        try {
            Bundle state = new Bundle();
            state.putSerializable("EXTRA_ALBUM_LIVE", album);
            state.putInt("extraCurrentPosition", ((GridLayoutManager) photoGrid.getLayoutManager())
                    .findFirstVisibleItemPosition());
            // Check for currentOffset.
            int currentOffset = 0;
            try {
                // The offset is the first child's top minus the grid's top padding, so it is 0 or
                // negative when the row is partly scrolled off; onViewCreated passes it to
                // setPhotos, where a non-zero value restores the exact spot.
                View view = photoGrid.getChildAt(0);
                if (view != null) {
                    currentOffset = view.getTop() - photoGrid.getPaddingTop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            state.putInt("extraCurrentOffset", currentOffset);

            // The waiting position is saved only while still pending, so a finished or failed
            // request is not replayed.
            if (pendingScroll && waitingPosition != -1) {
                state.putInt("extraPosWaiting", waitingPosition);
            }
            return state;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final void openPhotoPicker() {
        try {
            if (activity == null) {
                return;
            }
            activity.showSelectPhoto(album);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs a new start request, unless the photo adapter does not exist yet or action 10 is
     * blocked; the block resolves through result 15, which reaches restorePendingSelection.
     */
    public final void refreshPendingSelection() {
        try {
            if (photoAdapter == null) {
                return;
            }

            if (isActionBlocked(0, 10)) {
                return;
            }
            photoAdapter.applyPendingSelection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes the start request after an action result, with no block check, since the block has
     * already been dealt with.
     */
    public final void restorePendingSelection() {
        try {
            photoAdapter.applyPendingSelection();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks before removing all photos; cancel leaves everything as it was.
     */
    public final void confirmRemoveAll() {
        if (album == null) {
            return;
        }
        showConfirmDialog(getString(R.string.msg_remove_all), getString(R.string.btn_cancel), getString(R.string.btn_ok), new ConfirmCallback() {
            @Override
            public void onConfirm() {
                try {
                    photoAdapter.removeAllPhotos();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Asks to make this album the live one. On OK it loads the album into the activity, clears the
     * installed marks when random mode is on, and retries the pending start request.
     */
    public final void confirmDeactivate() {
        showConfirmDialog(getString(R.string.msg_active_album), getString(R.string.btn_cancel), getString(R.string.btn_ok), new ConfirmCallback
                () {
            @Override
            public void onConfirm() {
                try {
                    activity.loadPhoto(album);
                    if (activity.getPrefBoolean("live_wp_enable_random")) {
                        DatabaseManager.getInstance(activity);
                        DatabaseManager.photoDao.clearInstalled(album.id);
                    }
                    photoAdapter.applyPendingSelection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Deletes the photo's crop file in a background task and, if that succeeds, clears the crop
     * data in the grid. It does nothing without an activity or crop data, and the loader is hidden
     * in onPostExecute.
     */
    public final void clearCropData(final int position, Photo photo) {
        try {
            if (activity == null || !photo.hasCropData()) {
                return;
            }
            showLoading(getString(R.string.msg_loading_photo), false);
            executeTask(photo, new ParamTask<Photo, Boolean>() {
                @Override
                public Boolean doInBackground(Photo input) {
                    try {
                        if (input != null && input.hasCropData()) {
                            // A thrown error or missing crop data counts as false, so the error
                            // toast is shown.
                            return activity.deletePhoto(input.cropData);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return false;
                }

                @Override
                public void onPostExecute(Boolean result) {
                    try {
                        if (result != null && result) {
                            photoAdapter.clearCropData(position);
                            showToast(R.string.msg_cleared_crop_data);
                        } else {
                            showToast(R.string.msg_has_error);
                        }
                        hideLoading();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            hideLoading();
        }
    }

    /**
     * Opens the detail screen for the photo at this position in this album.
     */
    public final void openPhotoDetail(int position) {
        try {
            if (activity == null) {
                return;
            }
            activity.showPhotoDetail(album, position, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the crop editor for the photo at this grid position.
     */
    public final void openCropEditor(int position) {
        try {
            if (activity == null) {
                return;
            }
            activity.showFragmentWithArgs(2, position, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback reads the item count from photoAdapter, which onViewCreated creates before
     * calling this method.
     */
    public final void initFastScroller(View contentView) {
        fastScroller = new FastScroller(activity, contentView, photoGrid, new FastScroller.FastScrollCallback() {
            @Override
            public void onScrollStarted() {

            }

            @Override
            public int getItemCount() {
                return photoAdapter.getItemCount();
            }

            @Override
            public void onScrollStopped() {

            }
        });
    }

    /**
     * Hides the fast scroller after grid taps, the settings popup and mode switches.
     */
    public final void hideFastScroller() {
        try {
            if (fastScroller != null) {
                fastScroller.hide();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the activity to load this album's photos. When they arrive, the grid is filled and
     * scrolled to the saved position, or the empty view is shown, and the count label is refreshed
     * either way.
     */
    public final void loadPhotos() {
        try {
            activity.loadPhotoListFor(album.id, new ActionCallback() {
                @Override
                public void onDone() {
                    try {
                        if (activity.getPhotoCount() > 0) {
                            photoAdapter.setPhotos(activity.getPhotoList(), currentPosition, currentOffset);
                        } else {
                            updateEmptyView();
                        }
                        photoCountView.setText(getString(R.string.format_num_photo_album, album.photoCount));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the empty view only when the grid has no photos; it relies on photoAdapter existing
     * whenever emptyView does.
     */
    public final void updateEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(photoAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public ActionItem[] getActionItems() {
        return menuItems;
    }

    /**
     * Builds the rename dialog once. Each time it opens, the field shows the current title with
     * all text selected. OK saves the trimmed name to the database and the header, and rejects a
     * name that is blank after trimming.
     */
    public final void showRenameDialog() {
        if (activity == null || album == null) {
            return;
        }
        if (renameDialog == null) {
            renameDialog = new NoticeDialog(activity, R.layout.dialog_create_album, true);
            TextView text = (TextView) renameDialog.findViewById(R.id.tvTitle);
            text.setText(getString(R.string.title_rename_album));
            renameInput = (EditText) renameDialog.findViewById(R.id.edAlbumName);
            renameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // On the keyboard's done key an empty field shows a toast and consumes the
                    // event; a non-empty one selects all text and returns false, so normal
                    // handling goes on.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (renameInput == null || renameInput.length() <= 0) {
                            showToast(R.string.empty_album_name);
                            return true;
                        } else {
                            renameInput.selectAll();
                        }
                    }
                    return false;
                }
            });

            renameDialog.findViewById(R.id.btnCancel).setOnClickListener(new View
                    .OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        renameDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            renameDialog.findViewById(R.id.btnOk).setOnClickListener(new View
                    .OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Trimmed before checking, so a name of only spaces counts as empty.
                        if (renameInput.getText().toString().trim().isEmpty()) {
                            showToast(R.string.empty_album_name);
                            return;
                        }

                        album.title = renameInput.getText().toString().trim();
                        DatabaseManager.getInstance(activity);
                        DatabaseManager.albumDao.updateTitle(album.id, album.title);
                        if (getView() != null) {
                            TextView tvAlbumName = getView().findViewById(R.id.tvAlbumName);
                            tvAlbumName.setText(album.title);
                        }
                        renameDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        renameInput.setText(album.title);
        renameInput.selectAll();
        renameDialog.show();
    }

    /**
     * Shows the move dialog for one photo. The user types a one-based target position, which is
     * clamped into range and turned into a grid position before movePhoto runs.
     */
    public final void showPositionDialog(final int position) {
        try {
            if (positionDialog == null) {
                positionDialog = new NoticeDialog(activity, R.layout.dialog_ed_pos_photo, true);
                positionTitle = (TextView) positionDialog.findViewById(R.id.tvEdPosTitle);
                positionCount = (TextView) positionDialog.findViewById(R.id.tvEdPosNumPhoto);
                positionFrom = (TextView) positionDialog.findViewById(R.id.tvEdPosFrom);
                positionInput = (EditText) positionDialog.findViewById(R.id.edValue);
                // Cancel is wired once, but OK is wired again on every call because its listener
                // must capture this call's position.
                positionDialog.findViewById(R.id.btnCancel).setOnClickListener(new View
                        .OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            positionDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            positionDialog.findViewById(R.id.btnOk).setOnClickListener(new View
                    .OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (positionInput.length() > 0) {
                            String value = positionInput.getText().toString();
                            int pos = Integer.parseInt(value);
                            // Turns the one-based input into a grid position with clamping.
                            // Example with 10 photos: 5 becomes 4; 0 or a negative becomes 0; 10
                            // or 15 becomes 9. Input that is not a number throws and is caught,
                            // leaving the dialog open.
                            if (pos < 1) {
                                pos = 0;
                            } else if (pos > album.photoCount - 1) {
                                pos = album.photoCount - 1;
                            } else {
                                pos--;
                            }
                            positionDialog.dismiss();
                            // A move to the same position is skipped, so no loader or database
                            // write happens.
                            if (pos != position) {
                                movePhoto(position, pos);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            positionTitle.setText(album.title);
            positionCount.setText(" : " + getString(R.string.format_num_photo_album, album.photoCount));
            positionFrom.setText(getString(R.string.format_ed_pos_photo, position + 1));
            // The field is cleared each time so an earlier entry is not applied to another photo.
            positionInput.setText(null);
            positionDialog.show();
            positionInput.requestFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the settings popup once, with rename and remove-all entries, and drops it down under
     * the tapped button.
     */
    public final void showMoreMenu(View button) {
        try {
            if (moreSettingsPopup == null) {
                moreSettingsPopup = new PopupWindow(activity);
                LayoutInflater inflater = LayoutInflater.from(activity);
                final View contentView = inflater.inflate(R.layout.popup_more_settings, null);
                moreSettingsPopup.setContentView(contentView);
                moreSettingsPopup.setWidth(getResources().getDimensionPixelSize(R.dimen.popup_more_setting_w));
                moreSettingsPopup.setHeight(getResources().getDimensionPixelSize(R.dimen.popup_more_setting_h));

                View.OnClickListener onClickListener = v -> {
                    onMoreMenuClicked(v);
                };
                contentView.findViewById(R.id.btnRenameAlbum).setOnClickListener(onClickListener);
                contentView.findViewById(R.id.btnRemoveAll).setOnClickListener(onClickListener);

                moreSettingsPopup.setOutsideTouchable(true);
            }
            moreSettingsPopup.showAsDropDown(button);
            hideFastScroller();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the add button by shrinking it to zero over 150 ms and then making it invisible, or
     * shows it and grows it back. Both check boxes are disabled while the animation runs. The grid
     * is rebound so each cell shows the controls of the new mode.
     */
    public final void animateSelectionMode(boolean isSelectMode) {
        ViewPropertyAnimator animator;
        Animator.AnimatorListener listener;
        if (isSelectMode) {
            animator = addPhotosButton.animate().scaleX(0.0f).scaleY(0.0f).setDuration(150);
            listener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    if (addPhotosButton != null) {
                        addPhotosButton.setVisibility(View.INVISIBLE);
                    }
                    if (selectCheckBox != null) {
                        selectCheckBox.setEnabled(true);
                    }
                    if (sortCheckBox != null) {
                        sortCheckBox.setEnabled(true);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (addPhotosButton != null) {
                        addPhotosButton.setVisibility(View.INVISIBLE);
                    }
                    if (selectCheckBox != null) {
                        selectCheckBox.setEnabled(true);
                    }
                    if (sortCheckBox != null) {
                        sortCheckBox.setEnabled(true);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                // Disabling both boxes for the 150 ms stops a second toggle from starting an
                // opposite animation part way.
                @Override
                public void onAnimationStart(Animator animation) {
                    if (selectCheckBox != null) {
                        selectCheckBox.setEnabled(false);
                    }
                    if (sortCheckBox != null) {
                        sortCheckBox.setEnabled(false);
                    }
                }
            };
        } else {
            // Made visible before scaling up, since the hide path leaves it invisible at zero
            // scale.
            addPhotosButton.setVisibility(View.VISIBLE);
            animator = addPhotosButton.animate().scaleY(1.0f).scaleX(1.0f).setDuration(150);
            listener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    if (selectCheckBox != null) {
                        selectCheckBox.setEnabled(true);
                    }
                    if (sortCheckBox != null) {
                        sortCheckBox.setEnabled(true);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (selectCheckBox != null) {
                        selectCheckBox.setEnabled(true);
                    }
                    if (sortCheckBox != null) {
                        sortCheckBox.setEnabled(true);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationStart(Animator animation) {
                    if (selectCheckBox != null) {
                        selectCheckBox.setEnabled(false);
                    }
                    if (sortCheckBox != null) {
                        sortCheckBox.setEnabled(false);
                    }
                }
            };
        }
        // ViewPropertyAnimator starts on the next frame, so a listener set here still gets the
        // start, end and cancel calls.
        animator.setListener(listener);
        // Rebinding runs only when there are photos; bindPhoto reads the check boxes to decide
        // which controls each cell shows.
        if (photoAdapter != null && photoAdapter.getItemCount() > 0) {
            photoAdapter.notifyDataSetChanged();
        }
        hideFastScroller();
    }

}
