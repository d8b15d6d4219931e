/*
 * Shows the user's albums in a vertical list and lets them create, delete, open, start or change
 * the wallpaper photo of an album, passing most work to the hosting activity. The inner
 * AlbumAdapter owns the album list and a selected position that marks an album still waiting to
 * load. The fragment owns the create dialog, the scroll state saved and restored through a Bundle,
 * and a waitingForPhoto flag. When the activity's album list is not loaded yet, the saved scroll
 * and selection are kept in fields until restoreScroll can apply them. Load-state and visibility
 * callbacks from the activity refresh the top row, hide the loading view or show a delayed error.
 */
package viet.dev.apps.wpchangerpro;

import org.greenrobot.eventbus.EventBus;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

public class AlbumListFragment extends BaseFragment implements View.OnClickListener, AlbumListener {

    /**
     * Key under which newInstance nests a saved state Bundle in the arguments; onViewCreated reads
     * it once and then removes it.
     */
    private static final String EXTRA_SAVE_INSTANCE_STATE = "EXTRA_SAVE_INSTANCE_STATE";

    public RecyclerView photoGrid;
    public View addPhotosButton, emptyView, progressView;
    public AlbumAdapter albumAdapter;
    public Dialog createAlbumDialog;
    public EditText albumNameField;

    /**
     * Saved scroll position and offset plus the waiting selection, held when the activity had no
     * album list yet (primary count -1); restoreScroll reads them later, and pendingPosition -1
     * means nothing is waiting.
     */
    public int restoredPosition;
    public int restoredOffset;
    public int pendingPosition = -1;
    public Handler handler = new Handler();
    /**
     * Posted 50 ms after a failed load in onSyncStateChanged, and removed by onDestroyView through
     * removeCallbacksAndMessages.
     */
    public Runnable loadErrorRunnable = new Runnable() {
        @Override
        public void run() {
            showMessage(getString(R.string.load_photo_error), true);
        }
    };
    /**
     * True between a start or change-now request and the load state that should notify; while set,
     * each state change hides the loading view and a failure triggers the error message.
     */
    public boolean waitingForPhoto = false;

    // Each slot pairs the id checked before an action with the id passed to onActionResult.
    public final ActionItem[] actionSlots = new ActionItem[]{
            new ActionItem(20, 25),
            new ActionItem(21, 26),
            new ActionItem(22, 27)
    };

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_list_album;
    }

    public int getTitleResId() {
        return -1;
    }

    /**
     * With a null saveState no arguments are set, so the new view opens at the top with no album
     * waiting to load.
     */
    public static AlbumListFragment newInstance(Bundle saveState) {
        AlbumListFragment fragment = new AlbumListFragment();
        if (saveState != null) {
            Bundle args = new Bundle();
            args.putBundle(EXTRA_SAVE_INSTANCE_STATE, saveState);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * With refresh true the scroll is saved as position 0, offset 0. The selection is stored only
     * when it is not -1, and any exception returns null instead of a partly filled Bundle.
     */
    public Bundle saveState(boolean refresh) {
        Bundle outState = new Bundle();
        try {
            outState.putInt("extraCurrentPosition", refresh ? 0 : getFirstVisiblePosition());
            outState.putInt("extraCurrentOffset", refresh ? 0 : getScrollOffset());
            if (albumAdapter != null && albumAdapter.getSelectedPosition() != -1) {
                outState.putInt("extraPosWaiting", albumAdapter.getSelectedPosition());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            outState = null;
        }
        return outState;
    }

    @Override
    public void restoreScroll() {
        // Acts only while the adapter is empty. It fills the list with pendingPosition and then
        // resets that to -1 so the waiting selection loads at most once. It scrolls only when the
        // saved position or offset differs from the top.
        try {
            if (albumAdapter == null || albumAdapter.getItemCount() <= 0) {
                if (activity.getPrimaryCount() > 0) {
                    albumAdapter.setAlbums(activity.getPhotos(), pendingPosition);
                    this.pendingPosition = -1;
                    if (restoredPosition > 0 || restoredOffset != 0) {
                        ((LinearLayoutManager) photoGrid.getLayoutManager()).scrollToPositionWithOffset(restoredPosition, restoredOffset);
                    }
                } else {
                    updateEmptyView();
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Stays -1 unless the saved state holds a waiting selection.
        int waitingPosition = -1;
        super.onViewCreated(view, savedInstanceState);

        photoGrid = view.findViewById(R.id.photo_grid);
        photoGrid.setLayoutManager(new LinearLayoutManager(activity));
        albumAdapter = new AlbumAdapter();
        photoGrid.setAdapter(albumAdapter);

        addPhotosButton = view.findViewById(R.id.add_photos_button);
        addPhotosButton.setOnClickListener(this);

        emptyView = view.findViewById(android.R.id.empty);
        progressView = view.findViewById(R.id.progress);

        int currentPosition = 0;
        int currentOffset = 0;
        if (getArguments() != null && getArguments().containsKey(EXTRA_SAVE_INSTANCE_STATE)) {
            Bundle oldSaveState = getArguments().getBundle(EXTRA_SAVE_INSTANCE_STATE);
            if (oldSaveState != null) {
                currentPosition = oldSaveState.getInt("extraCurrentPosition", 0);
                currentOffset = oldSaveState.getInt("extraCurrentOffset", 0);
                if (oldSaveState.containsKey("extraPosWaiting")) {
                    waitingPosition = oldSaveState.getInt("extraPosWaiting", -1);
                }
                // Removing the nested state keeps a later recreation of this view from applying
                // the same scroll and selection again.
                getArguments().remove(EXTRA_SAVE_INSTANCE_STATE);
            }
        }

        // A count of -1 means the activity has not loaded albums, so the saved values go into the
        // fields restoreScroll reads and loading is started. A count of 0 shows the empty view,
        // and a larger count fills the list right away.
        int primaryCount = activity.getPrimaryCount();
        if (primaryCount != -1) {
            if (primaryCount > 0) {
                albumAdapter.setAlbums(activity.getPhotos(), waitingPosition);
                // Position 0 with offset 0 is already the top, so no scroll is needed.
                if (currentPosition > 0 || currentOffset != 0) {
                    try {
                        ((LinearLayoutManager) photoGrid.getLayoutManager()).scrollToPositionWithOffset(currentPosition, currentOffset);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            } else {
                updateEmptyView();
            }
        } else {
            this.restoredPosition = currentPosition;
            this.restoredOffset = currentOffset;
            this.pendingPosition = waitingPosition;
            activity.startLoading("Album");
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.add_photos_button) {
            onAddAlbumClicked();
        }
    }

    public final void onAddAlbumClicked() {
        try {
            // With no albums the dialog opens without asking the activity; otherwise it opens only
            // when runAction, given the premium-limit message, returns false.
            if (albumAdapter.getItemCount() <= 0 || !activity.runAction(getString(R.string.msg_limit_album_only_premium), true, "AddAlbum")) {
                startAddAlbum();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public final void startAddAlbum() {
        showCreateAlbumDialog();
        if (albumAdapter != null) {
            // Clearing the selection keeps a waiting album from loading later while a new one is
            // being created.
            albumAdapter.resetSelectedPosition();
        }
    }

    /**
     * Falls back to 0 if the layout manager is missing or not a LinearLayoutManager.
     */
    public int getFirstVisiblePosition() {
        try {
            return ((LinearLayoutManager) photoGrid.getLayoutManager()).findFirstVisibleItemPosition();
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Measures how far the first visible child sits from the top padding; e.g. a child top of 10
     * px with 16 px padding gives -6, which scrollToPositionWithOffset later uses to restore the
     * same pixel position.
     */
    public int getScrollOffset() {
        int top = 0;
        try {
            View firstChild = photoGrid.getChildAt(0);
            if (firstChild != null) {
                top = firstChild.getTop() - photoGrid.getPaddingTop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return top;
    }

    /**
     * The dialog and its listeners are built only on the first call and then reused. Every show
     * resets the field to the default name formatted with the stored album counter.
     */
    public final void showCreateAlbumDialog() {
        try {
            if (createAlbumDialog == null) {
                createAlbumDialog = new NoticeDialog(activity, R.layout.dialog_create_album, true);
                albumNameField = createAlbumDialog.findViewById(R.id.edAlbumName);
                albumNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // On Done with an empty field a toast is shown and true is returned to
                        // consume the action. Otherwise the text is selected and false lets the
                        // default handling continue.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (albumNameField == null || albumNameField.length() <= 0) {
                                showToast(R.string.empty_album_name);
                                return true;
                            }
                            albumNameField.selectAll();
                            return false;
                        }
                        return false;
                    }
                });
                createAlbumDialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            createAlbumDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                createAlbumDialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The trimmed text is checked, so a name of only spaces is rejected,
                            // while createAlbum stores the untrimmed text.
                            if (!albumNameField.getText().toString().trim().isEmpty()) {
                                createAlbum();
                                createAlbumDialog.dismiss();
                                return;
                            }
                            showToast(R.string.empty_album_name);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            // The counter preference defaults to 1, so the first suggested name is formatted with
            // 1.
            albumNameField.setText(getString(R.string.default_album_name, activity.getPrefInt("live_wp_count_album", 1)));
            albumNameField.selectAll();
            createAlbumDialog.show();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Inserts the album with the typed title and adds it to the activity's list. An id of -1 from
     * insertAlbum means the insert failed: a toast is shown and the name counter is not advanced.
     * On success the counter goes up by one, e.g. from 3 to 4, so the next suggested name differs.
     */
    public final void createAlbum() {
        if (activity == null) {
            return;
        }
        Album2 album = new Album2(0);
        album.title = albumNameField.getText().toString();
        // getInstance is called before the static albumDao is used; its result is not kept.
        DatabaseManager.getInstance(activity);
        album.id = DatabaseManager.albumDao.insertAlbum(album);
        if (album.id == -1) {
            showToast(R.string.msg_has_error);
            return;
        }
        activity.putPrefInt("live_wp_count_album", activity.getPrefInt("live_wp_count_album", 1) + 1);
        activity.addPrimaryPhoto(album);
    }

    /**
     * Needs albumAdapter to be set, so it must not run before onViewCreated.
     */
    public final void updateEmptyView() {
        emptyView.setVisibility(albumAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * On becoming visible, a waiting selection is loaded. On being hidden, row 0 is redrawn if it
     * is the activity's current album.
     */
    public synchronized void onVisibilityChanged(boolean visible) {
        try {
            if (visible) {
                if (albumAdapter != null && albumAdapter.getSelectedPosition() != -1) {
                    albumAdapter.loadAlbumAt(albumAdapter.getSelectedPosition());
                }
            } else if (albumAdapter != null && albumAdapter.getItemCount() > 0) {
                Album2 album = albumAdapter.getAlbum(0);
                if (album != null && activity.isCurrentPhoto(album.id)) {
                    albumAdapter.notifyItemChanged(0);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every change hides the loading view while a request is waiting. On success the top row, if
     * it is the current album, takes its photo index and cover path from the activity and is
     * redrawn. The flag clears only when the state says it should notify.
     */
    public synchronized void onSyncStateChanged(final LoadState state) {
        try {
            if (waitingForPhoto) {
                hideLoading();
            }
            if (state.isSuccess()) {
                if (albumAdapter != null && albumAdapter.getItemCount() > 0) {
                    Album2 album = albumAdapter.getAlbum(0);
                    if (album != null && activity.isCurrentPhoto(album.id)) {
                        album.currentIndex = activity.getPrefInt("live_wp_current_id_photo");
                        album.coverPath = activity.getCurrentPhotoPath();
                        albumAdapter.notifyItemChanged(0);
                    }
                }
                if (waitingForPhoto && state.shouldNotify()) {
                    waitingForPhoto = false;
                }
            } else if (waitingForPhoto && state.shouldNotify()) {
                waitingForPhoto = false;
                handler.removeCallbacks(loadErrorRunnable);
                handler.postDelayed(loadErrorRunnable, 50);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        try {
            // The showing dialog is dismissed and dropped, and the handler's pending callbacks are
            // cleared so the error message cannot run after the view is gone.
            if (createAlbumDialog != null && createAlbumDialog.isShowing()) {
                createAlbumDialog.dismiss();
                createAlbumDialog = null;
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception ex) {
            // Ignore teardown errors.
        }
        super.onDestroyView();
    }

    /**
     * Binds Album2 rows and runs the per-row actions, often through the activity's load and save
     * calls with callbacks back into this adapter.
     */
    public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * setAlbums replaces this with a copy of the list it is given, so removals and moves here
         * change only the copy.
         */
        public ArrayList<Album2> albums = new ArrayList();

        public final Drawable activeBackground;
        public final Drawable normalBackground;
        public final ColorDrawable placeholder;
        /**
         * Sizes come from screen width and density; e.g. 1080 px wide at density 2 gives
         * contentWidth 1040, thumbHeight 280, columnWidth (1040 - 60) / 3 = 326 and maxThumbSize
         * min(326, 80) = 80.
         */
        public final int contentWidth;
        public final int thumbHeight;
        public final int columnWidth;
        public final int maxThumbSize;

        /**
         * Adapter index of an album waiting to be loaded, or -1 for none; deleteAt shifts it and
         * the load callbacks clear it.
         */
        public int selectedPosition = -1;

        public AlbumAdapter() {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            contentWidth = metrics.widthPixels - ((int) (metrics.density * 20.0f));
            thumbHeight = (int) (140.0f * metrics.density);
            columnWidth = (contentWidth - ((int) (metrics.density * 30.0f))) / 3;
            maxThumbSize = Math.min(columnWidth, (int) (metrics.density * 40.0f));

            activeBackground = getResources().getDrawable(R.drawable.bg_album_active);
            normalBackground = getResources().getDrawable(R.drawable.bg_album_normal);
            placeholder = new ColorDrawable(ResourceUtils.getColor(activity, R.color.gallery_chosen_photo_placeholder));

        }

        @Override
        public int getItemCount() {
            return albums != null ? albums.size() : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                     int position) {
            bindAlbumView((AlbumViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            ItemAlbumBinding binding = ItemAlbumBinding.inflate(inflater, parent, false);
            AlbumViewHolder vh = new AlbumViewHolder(binding, columnWidth, maxThumbSize, false);
            // Click listeners are set once per holder and read getAdapterPosition at click time,
            // so rows moved by moveAlbumToTop or deleteAt report their current index.
            binding.thumbnail.setOnClickListener(v -> onThumbClick(vh, v));
            binding.deleteButton.setOnClickListener(v -> onDeleteClick(vh, v));
            binding.startButton.setOnClickListener(v -> onStartClick(vh, v));
            binding.loadButton.setOnClickListener(v -> onLoadClick(vh, v));
            return vh;
        }

        private void onThumbClick(AlbumViewHolder vh, View view) {
            try {
                resetSelectedPosition();
                openAlbum(getAlbum(vh.getAdapterPosition()));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private void onDeleteClick(AlbumViewHolder vh, View view) {
            try {
                confirmDeleteAlbum(vh.getAdapterPosition());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private void onStartClick(AlbumViewHolder vh, View view) {
            try {
                int position = vh.getAdapterPosition();
                // 20 is the check id of the first slot in actionSlots; a blocked action stops here
                // without starting the album.
                if (isActionBlocked(position, 20)) {
                    return;
                }
                startAlbum(position);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private void onLoadClick(AlbumViewHolder vh, View view) {
            try {
                int position = vh.getAdapterPosition();
                // 21 is the check id of the second slot in actionSlots.
                if (isActionBlocked(position, 21)) {
                    return;
                }
                changePhotoNow(position);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public void resetSelectedPosition() {
            selectedPosition = -1;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        /**
         * The selection is kept even when the activity's setup has not started; in that case the
         * album is not loaded here but later, for example when the fragment becomes visible.
         */
        public void setAlbums(ArrayList<Album2> allPhoto, int position) {
            try {
                this.selectedPosition = position;
                this.albums = allPhoto != null && !allPhoto.isEmpty() ? new ArrayList<>(allPhoto) : new ArrayList<>();
                notifyDataSetChanged();
                AlbumListFragment.this.updateEmptyView();
                if (position != -1) {
                    if (AlbumListFragment.this.activity.setupStarted) {
                        loadAlbumAt(position);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public Album2 getAlbum(int position) {
            return albums.get(position);
        }

        /**
         * The activity's current album gets the active background and the load button, every other
         * row the start button. Only the last row shows the badge, which is why moves and deletes
         * also redraw the old and new last rows.
         */
        public final void bindAlbumView(AlbumViewHolder vh, int position) {
            Album2 album = getAlbum(position);
            if (activity.setupStarted && activity.isCurrentPhoto(album.id)) {
                vh.binding.background.setImageDrawable(activeBackground);
                vh.binding.loadButton.setVisibility(View.VISIBLE);
                vh.binding.startButton.setVisibility(View.GONE);
            } else {
                vh.binding.background.setImageDrawable(normalBackground);
                vh.binding.loadButton.setVisibility(View.GONE);
                vh.binding.startButton.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(album.coverPath)) {
                ImageLoader.load(vh.binding.thumbnail, new File(album.coverPath), placeholder, contentWidth, thumbHeight, true, null);
            } else {
                vh.binding.thumbnail.setImageBitmap(null);
            }

            vh.binding.titleText.setText(album.title);
            vh.binding.countText.setText(getString(R.string.format_num_photo_album, album.photoCount));
            vh.binding.lastItemBadge.setVisibility(position == getItemCount() - 1 ? View.VISIBLE : View.GONE);
        }

        /**
         * Deletes from the database, then from the list, then updates the activity's current
         * photo, its album list, the empty view and the photo-set listener, in that order.
         */
        public void deleteAt(int position) {
            DatabaseManager.getInstance(activity);
            Album2 deletedAlbum = getAlbum(position);
            long id = deletedAlbum.id;
            DatabaseManager.albumDao.deleteAlbum(id);
            this.albums.remove(position);
            this.notifyItemRemoved(position);
            // A selection waiting below the removed row moves up with it; the removed row's own is dropped.
            if (this.selectedPosition == position) {
                this.selectedPosition = -1;
            } else if (this.selectedPosition > position) {
                this.selectedPosition--;
            }
            activity.updateCurrentPhoto(deletedAlbum);
            // When the removed row was last, the new last row is redrawn to get the badge; e.g.
            // deleting index 4 of 5 leaves 4 rows and redraws index 3.
            if (position == getItemCount()) {
                this.notifyItemChanged(position - 1);
            }
            // Only when the deleted id is the activity's current album is its next-change time
            // reset.
            if (activity.isCurrentPhoto(id)) {
                activity.resetNextTime();
            }
            activity.setPrimaryPhotos(this.albums);
            updateEmptyView();
            activity.onPhotoSetChanged((int) id);
        }

        public void showCurrentPhoto(int position) {
            try {
                Album2 album = getAlbum(position);
                activity.showPhotoDetail(album, album.currentIndex, -1);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        /**
         * An album with no photos opens the empty-album dialog. Above 20 photos runAction is asked
         * first, and a true result ends here. After setup has started, the current album is left
         * alone and any other is loaded. Before setup, the position is stored and the album goes
         * to loadFromDialog.
         */
        public void startAlbum(int position) {
            try {
                Album2 album = getAlbum(position);
                if (album.photoCount <= 0) {
                    openEmptyAlbum(album);
                } else if (album.photoCount > 20 && activity.runAction(getString(R.string.msg_limit_photo_album_cannot_start, 20), false, "ListAlbumStartLimit")) {
                    // Over the album photo limit; the activity has handled it.
                } else {
                    if (activity.setupStarted) {
                        if (!activity.isCurrentPhoto(album.id)) {
                            loadAlbumForStart(position);
                        }
                        return;
                    }

                    selectedPosition = position;
                    AlbumListFragment.this.waitingForPhoto = false;
                    activity.loadFromDialog(album, false);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        /**
         * Shows loading and asks the activity to load the album's photo; onAlbumLoaded continues
         * the flow and hides the loading view only after the choice is saved.
         */
        public void loadAlbumAt(int position) {
            try {
                Album2 album = getAlbum(position);
                showLoading(getString(R.string.msg_loading_photo), false);
                activity.loadPhotoAt(album, position, this::onAlbumLoaded);
            } catch (Exception ex) {
                ex.printStackTrace();
                hideLoading();
            }
        }

        /**
         * The loaded album moves to the top, the selection clears so it is not loaded again, and
         * refreshAfterReturn runs once the choice is saved.
         */
        private void onAlbumLoaded(Album2 album, int position, boolean isSameAlbum) {
            try {
                moveAlbumToTop(album, position);
                resetSelectedPosition();
                activity.savePhotoChoice(album, false, this::refreshAfterReturn);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        /**
         * Same load as loadAlbumForStart's sibling, but the callback posts a selection event
         * instead of saving, and a failure here also clears waitingForPhoto.
         */
        public final void loadAlbumForStart(int position) {
            try {
                Album2 album = getAlbum(position);
                showLoading(getString(R.string.msg_loading_photo), false);
                activity.loadPhotoAt(album, position, this::onStartLoaded);
            } catch (Exception ex) {
                ex.printStackTrace();
                AlbumListFragment.this.waitingForPhoto = false;
                hideLoading();
            }
        }

        private void onStartLoaded(Album2 album, int position, boolean isSameAlbum) {
            try {
                moveAlbumToTop(album, position);
                resetSelectedPosition();
                // Set before the event is posted so the load state that follows hides the loading
                // view and can report an error.
                waitingForPhoto = true;
                EventBus.getDefault().post(new PhotoSelectedEvent(album.id));
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        /**
         * Moves a row to index 0 and redraws the rows whose look depends on position; e.g. moving
         * index 3 of 4 redraws index 1 (the former top row, now second) and index 3 (the new last
         * row, for its badge). At index 0 the row is only redrawn.
         */
        public void moveAlbumToTop(Album2 album, int position) {
            if (position != 0) {
                albums.remove(position);
                notifyItemRemoved(position);
                albums.add(0, album);
                notifyItemInserted(0);
                notifyItemChanged(1);
                if (position > 1 && position == getItemCount() - 1) {
                    notifyItemChanged(position);
                }
                photoGrid.scrollToPosition(0);
            } else {
                notifyItemChanged(position);
            }
        }

        public void changePhotoNow(int position) {
            try {
                Album2 album = getAlbum(position);
                // An album with no photos opens the empty-album dialog instead of asking for a new
                // photo.
                if (album.photoCount <= 0) {
                    openEmptyAlbum(album);
                    return;
                }
                try {
                    showLoading(getString(R.string.msg_loading_photo), false);
                    // Set before ChangeNowEvent is posted so the resulting load state hides the
                    // loading view; if posting throws, both are undone.
                    waitingForPhoto = true;
                    EventBus.getDefault().post(new ChangeNowEvent());
                } catch (Throwable th) {
                    th.printStackTrace();
                    waitingForPhoto = false;
                    hideLoading();
                }
            } catch (Throwable th2) {
                th2.printStackTrace();
            }
        }

        private void refreshAfterReturn() {
            try {
                hideLoading();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

    }

    /**
     * Does nothing once the fragment has no activity.
     */
    public final void openAlbum(Album2 album) {
        if (activity == null) {
            return;
        }
        activity.showEditAlbum(album);
    }

    /**
     * The position is taken when the dialog opens, not when it is confirmed.
     */
    public final void confirmDeleteAlbum(final int position) {
        showConfirmDialog(getString(R.string.msg_delete_album), getString(R.string.btn_cancel), getString(R.string.btn_ok), new ConfirmCallback() {
            @Override
            public void onConfirm() {
                try {
                    albumAdapter.deleteAt(position);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    public final void openEmptyAlbum(final Album2 album) {
        showActionDialog(getString(R.string.empty_photo_album), new ActionCallback() {
            @Override
            public void onDone() {
                openAlbum(album);
            }
        });
    }

    @Override
    public void onAlbumUpdated(Album2 album, int selectedPosition, boolean isSameAlbum) {
        try {
            AlbumAdapter adapter = albumAdapter;
            if (adapter != null && adapter.getItemCount() > 0) {
                if (album.isTyped()) {
                    albumAdapter.notifyItemChanged(0);
                } else if (!isSameAlbum) {
                    albumAdapter.moveAlbumToTop(album, selectedPosition);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public ActionItem[] getActionItems() {
        return actionSlots;
    }

    @Override
    public void onAddAlbumRequested() {
        onAddAlbumClicked();
    }

    /**
     * 25 starts the album and 27 opens its current photo in the detail pager. Any other id, such
     * as 26, changes the wallpaper's photo now.
     */
    @Override
    public void onActionResult(int actionType, boolean waitToComplete) {
        if (actionType == 25) {
            albumAdapter.startAlbum(actionPosition);
        } else if (actionType == 27) {
            albumAdapter.showCurrentPhoto(actionPosition);
        } else {
            albumAdapter.changePhotoNow(actionPosition);
        }
    }

    @Override
    public void onScheduleRemoved(int albumId) {
    }

    @Override
    public void onStateChanged(LoadState state) {
        onSyncStateChanged(state);
    }

    @Override
    public void onVisibleChanged(boolean visible) {
        onVisibilityChanged(visible);
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public Bundle saveInstanceState(boolean cleanState) {
        return saveState(cleanState);
    }
}
