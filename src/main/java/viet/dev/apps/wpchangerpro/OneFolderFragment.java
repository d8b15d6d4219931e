/*
 * Shows the activity's secondary album list in a vertical RecyclerView, with buttons on each row
 * to open, delete, apply or reload an album, plus an add-photos button. On view creation it fills
 * the list at once if the activity already has the set. If the count is -1, it parks the saved
 * scroll and selection and calls activity.startLoading; restoreScroll applies them later. Loads go
 * through activity.loadPhotoAt, whose callbacks move the loaded album to row 0 through insertAt.
 * The loadPending flag links addPhotos and onLoadedForEdit to handleLoadState, which hides the
 * loader and reports a notified failure. Most click paths first call tryShowFolderDialog and stop
 * when it returns true.
 */
package viet.dev.apps.wpchangerpro;

import org.greenrobot.eventbus.EventBus;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

/**
 * State is restored only when the fragment comes from newInstance, because onViewCreated reads it
 * from the arguments under EXTRA_SAVE_INSTANCE_STATE.
 */
public class OneFolderFragment extends BaseFragment implements View.OnClickListener, AlbumListener {
    public RecyclerView photoGrid;
    public PhotoAdapter adapter;
    public View progressView;
    public View emptyView;
    public View addPhotosButton;
    /**
     * These hold the adapter position and pixel offset of the first visible row, parked only when
     * the photo set was not loaded yet; restoreScroll is the only reader.
     */
    public int restorePosition;
    public int restoreOffset;
    /**
     * -1 means no selection is waiting. It is set only when loading was deferred in onViewCreated,
     * and restoreScroll uses it once.
     */
    public int restoreWaitingPosition = -1;

    /**
     * Created with the looper of the thread that constructs the fragment. onDestroyView clears
     * every pending callback, so loadErrorTask cannot run after the view is gone.
     */
    public Handler handler = new Handler();
    /**
     * A single shared instance, so handleLoadState can remove an already queued post before
     * posting again and at most one error message is pending.
     */
    public Runnable loadErrorTask = new Runnable() {
        @Override
        public void run(){
            showMessage(getString(R.string.load_photo_error), true);
        }
    };

    /**
     * True while a load started by addPhotos or onLoadedForEdit waits for a LoadState.
     * handleLoadState hides the loader only while this is set, reports a failure only while it is
     * set, and clears it on success or on a notified failure.
     */
    public boolean loadPending = false;

    /**
     * The second numbers are the codes onActionResult dispatches on (40 takes the default branch).
     * The first numbers match the codes passed to isActionBlocked.
     */
    public final ActionItem[] menuActions = new ActionItem[]{
            new ActionItem(31, 36),
            new ActionItem(32, 38),
            new ActionItem(30, 35),
            new ActionItem(33, 39),
            new ActionItem(34, 40),
    };

    @Override
    public void onAddAlbumRequested() {
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_one_folder;
    }


    @Override
    public String getSubtitle() {
        return null;
    }

    public int getToolbarMenuId() {
        return -1;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        photoGrid = view.findViewById(R.id.photo_grid);
        // Must stay a LinearLayoutManager, because the scroll save and restore code casts the
        // layout manager to that type.
        photoGrid.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter constructor reads display metrics and drawables from activity, so the
        // fragment must be attached by now.
        adapter = new PhotoAdapter();
        photoGrid.setAdapter(adapter);

        addPhotosButton = view.findViewById(R.id.add_photos_button);
        addPhotosButton.setOnClickListener(this);

        emptyView = view.findViewById(android.R.id.empty);
        progressView = view.findViewById(R.id.progress);

        // These locals shadow the fields on purpose. The fields are written only in the deferred
        // branch below, so an immediate restore leaves them at their defaults.
        int restorePosition = 0;
        int restoreOffset = 0;
        int restoreWaitingPosition = -1;
        if(getArguments() != null && getArguments().containsKey("EXTRA_SAVE_INSTANCE_STATE")){
            Bundle savedState = getArguments().getBundle("EXTRA_SAVE_INSTANCE_STATE");
            if(savedState != null) {
                restorePosition = savedState.getInt("extraCurrentPosition", 0);
                restoreOffset = savedState.getInt("extraCurrentOffset", 0);
                // buildSaveState writes extraPosWaiting only when a row is selected, so a missing
                // key keeps the value at -1.
                if(savedState.containsKey("extraPosWaiting")){
                    restoreWaitingPosition =  savedState.getInt("extraPosWaiting", -1);
                }
                // Removed after reading, so a later onViewCreated on the same instance does not
                // apply the old scroll and selection again.
                getArguments().remove("EXTRA_SAVE_INSTANCE_STATE");
            }
        }

        int secondaryCount = activity.getSecondaryCount();
        // -1 means the photo set is not loaded. The restore values are parked and applied by
        // restoreScroll after startLoading.
        if(secondaryCount != -1){
            // A count of 0 means the set loaded but is empty, so only the empty view is shown.
            if (secondaryCount > 0) {
                // If setup has started and a selection was saved, setItems immediately starts
                // loadAndView for that row.
                adapter.setItems(activity.getSecondaryPhotos(), restoreWaitingPosition);
                // A saved (0, 0) is the list's natural start, so no scroll is needed. A saved
                // position of -1 from an empty list also skips this, because its offset is 0.
                if (restorePosition > 0 || restoreOffset != 0) {
                    try {
                        final LinearLayoutManager layoutManager = (LinearLayoutManager) photoGrid.getLayoutManager();
                        // Example: the first visible row was 4, with its top 25 px above the
                        // padding edge. It was saved as (4, -25), and this puts row 4 back at the
                        // same spot.
                        layoutManager.scrollToPositionWithOffset(restorePosition, restoreOffset);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                updateEmptyView();
            }
        }else {
            this.restorePosition = restorePosition;
            this.restoreOffset = restoreOffset;
            this.restoreWaitingPosition = restoreWaitingPosition;
            activity.startLoading("OneFolder");
        }
    }

    public final void startAddPhotos() {
        // In menuActions, code 30 is paired with 35, and onActionResult maps 35 back to
        // launchPhotoPicker, the same step run here when nothing blocks.
        if (isActionBlocked(0, 30)) return;
        launchPhotoPicker();
    }

    @Override
    public Bundle saveInstanceState(boolean destroy) {
        return buildSaveState(destroy);
    }

    /**
     * When destroy is true, position and offset are saved as 0 so the list reopens at the top, but
     * a pending selection is still kept. The method returns null only if building the bundle
     * throws.
     */
    public Bundle buildSaveState(boolean destroy){
        try{
            Bundle bundle = new Bundle();
            bundle.putInt("extraCurrentPosition", destroy? 0: getFirstVisiblePosition());
            bundle.putInt("extraCurrentOffset", destroy? 0: getFirstVisibleOffset());
            if(adapter != null) {
                if (adapter.getSelectedPosition() != RecyclerView.NO_POSITION) {
                    bundle.putInt("extraPosWaiting", adapter.getSelectedPosition());
                }
            }
            return bundle;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onActionResult(int action, boolean selected) {
        // Any code other than 35, 39, 38 or 36 opens the item at actionPosition.
        if (action == 35) {
            launchPhotoPicker();
        } else if (action == 39) {
            adapter.editItem(actionPosition);
        } else if (action == 38) {
            adapter.addPhotos();
        } else if (action == 36) {
            adapter.onItemClick(actionPosition);
        }else {
            adapter.openItem(actionPosition);
        }
    }

    public final void launchPhotoPicker() {
        try {
            // activity can be null when the fragment is detached, and every later step needs it.
            if(activity == null) return;
            if(tryShowFolderDialog()) return;
            activity.showFolderSelect();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public final boolean tryShowFolderDialog(){
        // Returns runWithLoader's result as is. Every caller in this file treats true as handled
        // and returns without doing its own action.
        return activity.runWithLoader(null, true, true, "OneFolder", null);
    }

    public final void openPhoto(Album2 photo) {
        // Ignored when the fragment has no activity, since the editor is opened through it.
        if (activity == null) return;

        activity.showEditOneFolder(photo);
    }

    /**
     * Synchronized on the fragment, the same monitor as refreshSelection, so the two never run
     * together on one instance.
     */
    public synchronized void handleLoadState(LoadState loadState) {
        try {
            // This fragment shows the loader on the loadPending path, so it hides it only then and
            // leaves loaders started by other paths alone.
            if(loadPending) {
                hideLoading();
            }
            if (loadState.isSuccess()) {
                if (adapter != null && adapter.getItemCount() > 0) {
                    Album2 albumAtIndex = adapter.getItem(0);
                    // Only row 0 is checked, because insertAt keeps a freshly loaded album at
                    // index 0.
                    if(albumAtIndex != null && activity.isCurrentPhoto(albumAtIndex.id)){
                        albumAtIndex.currentIndex = activity.getPrefInt("live_wp_current_id_photo");
                        albumAtIndex.coverPath = activity.getCurrentPhotoPath();
                        // Rebinds row 0 so its thumbnail uses the updated cover path.
                        adapter.notifyItemChanged(0);
                    }
                }
                if(loadPending){
                    loadPending = false;
                }
            } else if (loadPending && loadState.shouldNotify()) {
                loadPending = false;
                // The 50 ms post runs after the current call finishes; removing first means two
                // quick failures show one message.
                handler.removeCallbacks(loadErrorTask);
                handler.postDelayed(loadErrorTask, 50L);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public final void showDeleteDialog(final int position) {
        // The row is deleted only when OK is pressed; cancel leaves the list unchanged.
        showConfirmDialog(getString(R.string.msg_delete_album),
                getString(R.string.btn_cancel),
                getString(R.string.btn_ok), new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        try{
                            adapter.deleteAt(position);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * An inner class: it uses the fragment's activity, photoGrid and loadPending directly. Its
     * items list is its own copy, and deleteAt hands the changed list back through
     * setSecondaryPhotos.
     */
    public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public ArrayList<Album2> items = new ArrayList<>();
        /**
         * A row whose load is still waiting. It is set by setItems from saved state or by
         * onItemClick before setup starts, and cleared once a load completes or the user taps
         * elsewhere.
         */
        public int selectedPosition = RecyclerView.NO_POSITION;
        public final Drawable activeBackground;
        public final Drawable normalBackground;
        public final ColorDrawable placeholder;
        public final int thumbWidth;
        public final int thumbHeight;
        public final int columnWidth;
        public final int maxThumbSize;

        /**
         * Example at density 3 and 1080 px width: twentyDp is 60 and thumbWidth is 1020.
         * thumbHeight is 420, columnWidth is (1020 - 90) / 3 = 310, and maxThumbSize is min(310,
         * 120) = 120.
         */
        public PhotoAdapter() {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            int twentyDp = (int) (20.0F * metrics.density);
            this.thumbWidth = metrics.widthPixels - twentyDp;
            this.thumbHeight = (int) (140.0F * metrics.density);
            this.columnWidth = (this.thumbWidth - (int) (30.0F * metrics.density)) / 3;
            this.maxThumbSize = Math.min(this.columnWidth, (int) (40.0F * metrics.density));
            this.activeBackground = getResources().getDrawable(R.drawable.bg_album_active);
            this.normalBackground = getResources().getDrawable(R.drawable.bg_album_normal);
            this.placeholder = new ColorDrawable(ResourceUtils.getColor(activity, R.color.gallery_chosen_photo_placeholder));
        }

        public void setItems(ArrayList<Album2> items, int restorePosition) {
            try {
                // Assigned before notifying, so the rebinds and the empty-view update below see
                // the restored selection.
                selectedPosition = restorePosition;
                if (items == null || items.isEmpty()) {
                    this.items = new ArrayList<>();
                } else {
                    // The list is copied shallowly, so adding or removing rows here does not
                    // change the activity's list until deleteAt passes it back.
                    this.items = new ArrayList<>(items);
                }
                notifyDataSetChanged();
                updateEmptyView();
                // Before setup starts, the selection is only remembered; it is loaded here only
                // once setup has begun.
                if (selectedPosition != RecyclerView.NO_POSITION && activity.setupStarted) {
                    loadAndView(selectedPosition);
                }
            }catch (Throwable ignored){
                ignored.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            ItemAlbumBinding binding = ItemAlbumBinding.inflate(inflater, viewGroup, false);
            final AlbumViewHolder holder = new AlbumViewHolder(binding, columnWidth, maxThumbSize, true);
            // Listeners are attached once per holder and read the holder's position at click time,
            // so a recycled holder acts on the row it shows now.
            holder.binding.thumbnail.setOnClickListener(view -> onPhotoClick(holder, view));
            holder.binding.deleteButton.setOnClickListener(view -> onDeleteClick(holder, view));
            holder.binding.startButton.setOnClickListener(view -> onPickClick(holder, view));
            holder.binding.loadButton.setOnClickListener(view -> onActionClick(view));
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItem((AlbumViewHolder) viewHolder, position);
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        private void onPhotoClick(AlbumViewHolder viewHolder, View view) {
            try {
                if(tryShowFolderDialog()) return;
                int position = viewHolder.getPosition();
                // Cleared before the block check, so a waiting selection is dropped even when the
                // open is blocked.
                clearSelection();

                // Code 34 pairs with 40 in menuActions, and onActionResult's default branch calls
                // openItem again with the stored position.
                if (isActionBlocked(position, 34)) {
                    return;
                }

                openItem(position);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private void onDeleteClick(AlbumViewHolder viewHolder, View view) {
            try {
                int position = viewHolder.getPosition();
                showDeleteDialog(position);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private void onPickClick(AlbumViewHolder viewHolder, View view) {
            try {
                if(tryShowFolderDialog()) return;
                final int position = viewHolder.getPosition();
                // Code 31 pairs with 36, which onActionResult sends back to onItemClick.
                if (isActionBlocked(position, 31)) {
                    return;
                }
                onItemClick(position);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private void onActionClick(View view) {
            try {
                if(tryShowFolderDialog()) return;
                // Not tied to a row, so 0 is passed. Code 32 pairs with 38, which leads back to
                // addPhotos.
                if (isActionBlocked(0, 32)) {
                    return;
                }
                addPhotos();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public final void bindItem(AlbumViewHolder viewHolder, int position) {
            final Album2 item = getItem(position);
            // A row looks active only when setup has started and it holds the current photo. Such
            // a row shows the load button in place of the start button.
            if (activity.setupStarted && activity.isCurrentPhoto(item.id)) {
                viewHolder.binding.background.setImageDrawable(activeBackground);
                viewHolder.binding.loadButton.setVisibility(View.VISIBLE);
                viewHolder.binding.startButton.setVisibility(View.GONE);
            } else {
                viewHolder.binding.background.setImageDrawable(normalBackground);
                viewHolder.binding.loadButton.setVisibility(View.GONE);
                viewHolder.binding.startButton.setVisibility(View.VISIBLE);
            }
            if(!TextUtils.isEmpty(item.coverPath)) {
                ImageLoader.load(viewHolder.binding.thumbnail,
                        new File(item.coverPath),
                        this.placeholder,
                        this.thumbWidth,
                        this.thumbHeight,
                        true, null);
            }else{
                // Clearing the image stops a recycled view from keeping a previous album's
                // thumbnail.
                viewHolder.binding.thumbnail.setImageBitmap(null);
            }
            viewHolder.binding.titleText.setText(FolderUtils.formatTitle(item.title, activity.getDownloadPath()));
            // Only the final row shows the badge. This is why insertAt and deleteAt rebind rows
            // whose last-row status changes.
            viewHolder.binding.lastItemBadge.setVisibility(position != getItemCount() - 1 ? View.GONE : View.VISIBLE);
        }

        public void openItem(int position) {
            try {
                if(tryShowFolderDialog()) return;
                final Album2 item = getItem(position);
                openPhoto(item);
            }catch (Throwable e){
                e.printStackTrace();
            }
        }

        public Album2 getItem(int position) {
            // Throws for a position outside items; the click and load paths catch this themselves.
            return items.get(position);
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public void addPhotos() {
            try {
                showLoading(getString(R.string.msg_loading_photo), false);
                // Set before posting, so a LoadState delivered while post is still running already
                // finds the flag set. The catch resets the flag and the loader if anything fails.
                loadPending = true;
                EventBus.getDefault().post(new ChangeNowEvent());
            }catch (Throwable e){
                e.printStackTrace();
                loadPending = false;
                hideLoading();
            }
        }

        public void loadAndView(int position) {
            try {
                final Album2 album2 = getItem(position);
                showLoading(getString(R.string.msg_loading_photo), false);
                // loadPending is not set on this path. The loader is hidden by refreshAfterChange
                // once savePhotoChoice completes, not by handleLoadState.
                activity.loadPhotoAt(album2, position, this::onLoadedForView);
            } catch (Exception e) {
                e.printStackTrace();
                hideLoading();
            }
        }

        public void clearSelection() {
            selectedPosition = RecyclerView.NO_POSITION;
        }

        public void onItemClick(final int position) {
            try {
                // Before setup, the row is kept as selected, so setItems or refreshSelection can
                // load it later. Once setup has started, tapping the current photo's row does
                // nothing.
                if (!activity.setupStarted) {
                    selectedPosition = position;
                    activity.loadFromDialog(getItem(position), true);
                } else {
                    final boolean currentPhoto = activity.isCurrentPhoto(getItem(position).id);
                    if (!currentPhoto) {
                        loadAndEdit(position);
                    }
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }

        private void onLoadedForView(Album2 page, int position, boolean refresh){
            try {
                insertAt(page, position);
                clearSelection();
                // The loader stays up until savePhotoChoice calls back into refreshAfterChange.
                activity.savePhotoChoice(page, true, () -> refreshAfterChange());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private void refreshAfterChange() {
            try {
                hideLoading();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private void onLoadedForEdit(Album2 currentPage, int position, boolean refresh){
            try {
                insertAt(currentPage, position);
                clearSelection();
                // Set before posting the event, so the LoadState that follows hides the loader and
                // can report failure through handleLoadState.
                loadPending = true;
                EventBus.getDefault().post(new PhotoSelectedEvent(currentPage.id));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public final void loadAndEdit(int position) {
            try {
                final Album2 currentPage = getItem(position);
                showLoading(getString(R.string.msg_loading_photo), false);
                activity.loadPhotoAt(currentPage, position, this::onLoadedForEdit);
            } catch (Exception e) {
                e.printStackTrace();
                // On failure, the flag and loader are reset together, because no callback will
                // arrive to clear them.
                loadPending = false;
                hideLoading();
            }
        }

        public void insertAt(Album2 currentPage, int position){
            // Row 0 is replaced by rebinding only. Any other row is moved to the top as the loaded
            // object, not the old list entry.
            if(position != 0) {
                // Example with 5 rows and position 4: after the remove and insert there are still
                // 5 rows. Row 1 (the old top) is rebound, and since 4 == 5 - 1, row 4 is rebound
                // for the badge.
                items.remove(position);
                notifyItemRemoved(position);
                items.add(0, currentPage);
                notifyItemInserted(0);
                // Rebinds the former top row so it drops its active look and buttons.
                notifyItemChanged(1);
                // When the moved row was last, index position is now the last row, which is where
                // bindItem shows lastItemBadge.
                if (position > 1 && position == getItemCount() - 1) {
                    notifyItemChanged(position);
                }
                photoGrid.smoothScrollToPosition(0);
            }else{
                notifyItemChanged(position);
            }
        }

        public void deleteAt(int position){
            // The returned instance is ignored; the call is made before the static albumDao below
            // is used.
            DatabaseManager.getInstance(activity);
            Album2 page = getItem(position);
            // The id is read before the row is removed, since the current-photo check and
            // onPhotoSetChanged below still need it.
            final long id = page.id;
            DatabaseManager.albumDao.deleteAlbumRow(id);
            items.remove(position);
            notifyItemRemoved(position);
            // A selection waiting below the removed row moves up with it; the removed row's own is dropped.
            if (selectedPosition == position) {
                selectedPosition = RecyclerView.NO_POSITION;
            } else if (selectedPosition > position) {
                // Example: selected row 5, deleting row 2, gives selected row 4.
                selectedPosition--;
            }
            activity.removeCachedPage(page);
            // When the last row was deleted, the row at position - 1 becomes last and needs
            // lastItemBadge.
            if(position == getItemCount()){
                // Example: 4 rows, delete row 3, leaves a count of 3, which equals position, so
                // row 2 is rebound and gains the badge.
                notifyItemChanged(position - 1);
            }
            if(activity.isCurrentPhoto(id)) {
                // Deleting the album that holds the current photo also resets the next-change
                // time.
                activity.resetNextTime();
            }
            // Pushes the edited list back to the activity, which otherwise still holds the rows
            // from before the delete.
            activity.setSecondaryPhotos(items);
            updateEmptyView();
            activity.onPhotoSetChanged((int) id);
        }

        public void editItem(int position) {
            try {
                if(tryShowFolderDialog()) return;
                Album2 album2 = getItem(position);
                activity.showOneFolderDetail(album2, -1, -1);
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public ActionItem[] getActionItems() {
        return menuActions;
    }

    /**
     * Called with onVisibleChanged's active flag. When true, a waiting selection is loaded. When
     * false, row 0 is only rebound if it holds the current photo.
     */
    public synchronized void refreshSelection(boolean reloadSelected) {
        try {
            if (reloadSelected) {
                if (adapter != null && adapter.getSelectedPosition() != RecyclerView.NO_POSITION) {
                    adapter.loadAndView(adapter.getSelectedPosition());
                }
            } else {
                if (adapter != null && adapter.getItemCount() > 0) {
                    Album2 albumAtIndex = adapter.getItem(0);
                    if(albumAtIndex != null && activity.isCurrentPhoto(albumAtIndex.id)){
                        adapter.notifyItemChanged(0);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public final void updateEmptyView() {
        // Needs both adapter and emptyView, so it may only run after onViewCreated.
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onVisibleChanged(boolean active) {
        refreshSelection(active);
    }

    @Override
    public void onScheduleRemoved(int albumId) {
    }

    @Override
    public void restoreScroll() {
        try {
            // The list is filled only while it is empty, so rows already shown by onViewCreated
            // are not replaced.
            if (adapter == null || adapter.getItemCount() <= 0) {
                if(activity.getSecondaryCount() > 0) {
                    adapter.setItems(activity.getSecondaryPhotos(), restoreWaitingPosition);
                    // Reset after use, so a later call does not reselect and reload the same row.
                    restoreWaitingPosition = -1;
                    if (restorePosition > 0 || restoreOffset != 0) {
                        final LinearLayoutManager layoutManager = (LinearLayoutManager) photoGrid.getLayoutManager();
                        layoutManager.scrollToPositionWithOffset(restorePosition, restoreOffset);
                    }
                }else{
                    updateEmptyView();
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStateChanged(LoadState loadState) {
        handleLoadState(loadState);
    }

    @Override
    public void onAlbumUpdated(Album2 album, int position, boolean delete) {
        try {
            if(adapter != null && adapter.getItemCount() > 0) {
                // An untyped album only rebinds row 0. A typed album moves into row 0 through
                // insertAt, and a typed delete changes nothing here.
                if(!album.isTyped()){
                    adapter.notifyItemChanged(0);
                }else{
                    if(!delete){
                        adapter.insertAt(album, position);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.add_photos_button) {
            try {
                if(tryShowFolderDialog()) return;
                startAddPhotos();
                if (adapter != null) {
                    // Any waiting selection is dropped once the add flow has been started.
                    adapter.clearSelection();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroyView() {
        try {
            // Passing null removes every queued callback and message, including loadErrorTask.
            if(handler != null) handler.removeCallbacksAndMessages(null);
        }catch (Exception ignored){}
        super.onDestroyView();
    }

    public int getFirstVisibleOffset(){
        int firstVisibleOffset = 0;
        try{
            View view = photoGrid.getChildAt(0);
            if (view != null) {
                // Relative to the top padding, so the result is 0 or negative when the first row
                // is partly scrolled off. This matches the offset that scrollToPositionWithOffset
                // expects.
                firstVisibleOffset = view.getTop() - photoGrid.getPaddingTop();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return firstVisibleOffset;
    }

    public int getFirstVisiblePosition(){
        int firstVisiblePosition = 0;
        try{
            final LinearLayoutManager layoutManager = (LinearLayoutManager) photoGrid.getLayoutManager();
            // Returns RecyclerView.NO_POSITION (-1) for an empty list. With offset 0, the saved -1
            // makes the restore step skip scrolling.
            firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        }catch (Exception e){
            e.printStackTrace();
        }
        return firstVisiblePosition;
    }

    public static OneFolderFragment newInstance(Bundle saveInstanceState){
        OneFolderFragment mInstance = new OneFolderFragment();
        // With null state, no arguments are set, so onViewCreated's null check on getArguments is
        // what skips the restore.
        if(saveInstanceState != null){
            Bundle bundle = new Bundle();
            bundle.putBundle("EXTRA_SAVE_INSTANCE_STATE", saveInstanceState);
            mInstance.setArguments(bundle);
        }
        return mInstance;
    }
}
