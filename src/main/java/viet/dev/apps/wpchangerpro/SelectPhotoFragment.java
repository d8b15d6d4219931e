/*
 * Lets the user pick photos from device folders and adds them to the album taken from the fragment
 * arguments. The grid mixes folder rows, which are full width, with photo cells that take half the
 * width. Opening a folder pushes a ScrollState, and each folder's picks are parked in
 * selectionByFolder under the folder path while another folder is on screen. selectedCount totals
 * the picks across all folders, while the adapter's selectedSet holds positions only for the
 * folder on screen. Done writes every still-selected file as a photo row in one database
 * transaction, hands updated copies of the photo lists to the activity and opens the album.
 * Re-sorting turns the open folder path into folder ids before reloading, then walks those ids
 * again once the new listing arrives.
 */
package viet.dev.apps.wpchangerpro;

import android.database.sqlite.SQLiteStatement;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import viet.dev.apps.wpchangerpro.activities.MainActivity;
import viet.dev.apps.wpchangerpro.views.SquaredImageView;

public class SelectPhotoFragment extends BaseFragment implements FileLoadListener, View.OnClickListener {
    public View progressView;
    public View partialPermissionView;
    /**
     * Pairs of action codes handed to the base class through getActionItems; onActionResult and
     * onPermissionBannerClick use the same numbers.
     */
    public final ActionItem[] permissionCodes = {
            new ActionItem(83, 84),
            new ActionItem(85, 85)
    };
    /**
     * Set from the start of a load until onFolderLoaded runs. loadPhotos and showSortMenu do
     * nothing while it is set, and a load that fails to start resets it.
     */
    public boolean loading = false;

    public TextView photoCountView;
    public TextView folderNameView; // breadcrumb
    public TextView folderSubtitleView; // breadcrumb

    public SelectPhotoAdapter adapter;
    public RecyclerView recyclerView;
    public View selectionBar; // contains select action bar
    public View titleView; // title bar
    public View selectAllButton;
    public View refreshButton;
    public View sortButton;
    /**
     * Spans every folder, unlike the adapter's selectedSet, which covers only the folder on
     * screen. It drives the selection bar and the 20-photo limit check.
     */
    public int selectedCount = 0; // total selected number
    /**
     * Click guard for photo taps. A tap clears it, and updateSelectionUi, showFolder or any early
     * return or catch in toggleSelection sets it again, so taps that arrive in between are
     * dropped.
     */
    public boolean canClick = true;
    public Album2 album;
    public FastScroller fastScroller;
    public SortPopup sortPopup;

    /**
     * Saved picks per folder path. saveCurrentSelection writes them when the folder on screen
     * changes or the picks are committed.
     */
    public HashMap<String, SelectionState> selectionByFolder = new HashMap<>();
    /**
     * Stack of folders opened from the root listing, one entry per level. Each entry holds the
     * folder's position in its parent list plus the parent's scroll position at the moment the
     * folder was opened.
     */
    public ArrayList<ScrollState> scrollStates = new ArrayList<>();
    /**
     * The open folder path as folder ids. rebuildFolderPath builds it before a re-sort, because
     * positions change with the order while ids do not.
     */
    public ArrayList<Integer> folderIndexes = new ArrayList<>();

    public static SelectPhotoFragment newInstance(Bundle data) {
        SelectPhotoFragment fragment = new SelectPhotoFragment();
        fragment.setArguments(data);
        return fragment;
    }
    /**
     * The album goes into the arguments under the key that onViewCreated reads and then removes.
     */
    public static SelectPhotoFragment newInstanceWithAlbum(Album2 album) {
        SelectPhotoFragment fragment = new SelectPhotoFragment();
        Bundle args = new Bundle();
        args.putSerializable("EXTRA_ALBUM_LIVE", album);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is checked on every resume, not only at creation, and the screen closes through
        // cancelAndReturn when permission is missing.
        if (isMissingPermission()) {
            // du dk thi tra ve
            cancelAndReturn();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissSortPopup(); // hide popup sort
    }

    @Override
    public void onDestroyView() {
        // The selected flags live on the activity's stored listing, which the next picker reuses:
        // picks left here when another screen replaces this one are cleared with it.
        if (adapter != null) {
            // Saving first folds the folder on screen into selectionByFolder, so its files are
            // deselected along with the others.
            adapter.saveCurrentSelection();
            for (SelectionState state : selectionByFolder.values()) {
                for (FileEntity file : state.selectedPhotos) {
                    file.deselect();
                }
            }
        }
        super.onDestroyView();
    }

    @Override
    public int getFragmentId() {
        return 3;
    }

    @Override
    public String getScreenName() {
        return "SelectPhoto";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_select_photo;
    }

    @Override
    public void onClick(View v) {
        // Every button press first hides the fast scroller overlay.
        hideFastScroller();
        switch (v.getId()) {
            case R.id.btnCancel:
                adapter.deselectSelected();
                break;
            case R.id.btnDone:
                commitSelectedPhotos();
                break;
            case R.id.btnBack:
                navigateBack();
                break;
            case R.id.btnRefresh:
                loadPhotos();
                break;
            case R.id.btnSort:
                showSortMenu();
                break;
            case R.id.btnSelectAll:
                toggleSelectAll();
                break;
        }
    }

    /**
     * Shows a loading message, then does all database and list work in a background task.
     * onPostExecute hides the message and opens the album, and a failure to start the task returns
     * with sequence 0.
     */
    public final void commitSelectedPhotos() {
        try {
            showLoading(getString(R.string.msg_loading), false);
            executeTask(new BackgroundTask<Void>() {

                @Override
                public Void doInBackground() {
                    try {
                        // luu lai cac anh vua chon
                        adapter.saveCurrentSelection();
                        // The folder on screen is saved first so its picks join the other
                        // folders'. When no folder holds any pick the task ends here, yet
                        // onPostExecute still runs and opens the album.
                        if (selectionByFolder.isEmpty()) {
                            return null; // no selection
                        }
                        // Limits the cover check to the first selected file, whether or not that
                        // file's insert succeeds.
                        boolean first = true;
                        // Restored when the batch rolls back, so the album keeps its stored state.
                        int countBefore = album.photoCount, indexBefore = album.currentIndex;
                        String coverBefore = album.coverPath;
                        try {
                            // luu vao list anh cua activity
                            DatabaseManager.getInstance(activity);
                            // The returned instance is not kept; the static getters on the
                            // following lines are used instead.
                            DatabaseManager.getDatabaseInstance().beginTransaction(); // start
                            // One compiled insert statement is reused for every row of the batch.
                            SQLiteStatement statement = DatabaseManager.photoDao.prepareInsert();

                            // Copies, handed to the activity only once every insert has run.
                            ArrayList<Photo> photos = activity.getPhotoList();
                            // The list and each per-folder name set are copied, so a failure
                            // partway through leaves the activity's own lists as they were.
                            photos = photos == null ? new ArrayList<>() : new ArrayList<>(photos);
                            HashMap<String, HashSet<String>> photoSelections = new HashMap<>();
                            if (activity.photoSelections != null) {
                                for (String key : activity.photoSelections.keySet()) {
                                    photoSelections.put(key, new HashSet<>(activity.photoSelections.get(key)));
                                }
                            }
                            // New rows continue numbering from the last photo's index in the
                            // activity list, or from album.photoCount when the list is empty or
                            // ends with -1. For example, a list ending at index 4 gives the next
                            // two picks 5 and 6, and an empty list with a 3-photo album gives 4
                            // and 5.
                            int maxSequence;
                            if (!photos.isEmpty()) {
                                maxSequence = photos.get(photos.size() - 1).index;
                            } else {
                                maxSequence = -1;
                            }
                            if (maxSequence == -1)
                                maxSequence = album.photoCount;

                            // Folder keys come from the saved selections. Each folder's crop map
                            // is looked up by file name, and a missing entry stores crop id 0.
                            for (String albumKey : selectionByFolder.keySet()) {
                                HashMap<String, CropData> cropMap = activity.getAlbumPhotos(albumKey);
                                for (FileEntity file : selectionByFolder.get(albumKey).selectedPhotos) {
                                    // Saved entries can still list files that deselectSelected
                                    // later cleared, so the flag is checked again here.
                                    if (file.isSelected()) {
                                        maxSequence++;
                                        CropData cropData = null;
                                        if (cropMap != null) {
                                            cropData = cropMap.get(file.getName());
                                        }
                                        long index = DatabaseManager.photoDao.insertRow(album.id, file.getName(), albumKey, maxSequence,
                                                cropData != null ? cropData.id : 0, statement);
                                        // A result of -1 creates no in-memory photo and does not
                                        // raise album.photoCount. The sequence number already
                                        // taken by maxSequence is not reused.
                                        if (index != -1) {
                                            // insert database
                                            // create photo to activity
                                            Photo photo = new Photo();
                                            photo.id = (int) index; //id
                                            photo.albumId = (int) album.id;
                                            photo.fileName = file.getName();
                                            photo.folder = albumKey;
                                            photo.index = maxSequence;
                                            photo.cropData = cropData;
                                            // Adding the name to this folder's set makes
                                            // isAlreadyAdded treat the file as added the next time
                                            // the folder is shown.
                                            HashSet<String> set = photoSelections.get(photo.folder);
                                            if (set == null) {
                                                set = new HashSet<>();
                                            }
                                            set.add(photo.fileName);
                                            photoSelections.put(photo.folder, set);
                                            photos.add(photo);
                                            // insert successful
                                            album.photoCount++;
                                        }
                                        // The cover is set only when the album had none. It then
                                        // points at folder/name of the first selected file, with
                                        // currentIndex 0.
                                        if (first) {
                                            // Album moi, can update cover
                                            if (TextUtils.isEmpty(album.coverPath)) {
                                                album.currentIndex = 0;
                                                album.coverPath = albumKey + '/' + file.getName();
                                            }
                                            first = false;
                                        }
                                    }
                                    // Every saved file is deselected whether or not its insert
                                    // succeeded, so the stored listing keeps no selected flags.
                                    file.deselect();
                                }
                            }
                            // The activity receives the copies only after the loop has finished,
                            // just before the transaction is marked successful. An exception
                            // before this line leaves the activity's lists untouched.
                            activity.setPhotoLists(photos, photoSelections);
                            DatabaseManager.getDatabaseInstance().setTransactionSuccessful();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            album.photoCount = countBefore;
                            album.currentIndex = indexBefore;
                            album.coverPath = coverBefore;
                        } finally {
                            // endTransaction commits only when setTransactionSuccessful was
                            // reached; otherwise it rolls back every row of the batch.
                            DatabaseManager.getDatabaseInstance().endTransaction();
                        }
                        // Runs after the transaction is closed, whether it committed or not, and
                        // uses the in-memory album.photoCount, which a rollback has restored.
                        DatabaseManager.albumDao.updateAlbumCounts(album);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void result) {
                    try {
                        hideLoading(); // hide progress
                        // Passes the new photo count minus one; for example, a 3-photo album that
                        // gained 2 photos opens with 4. An exception here falls back to
                        // cancelAndReturn, which passes 0.
                        returnResult(album.photoCount - 1);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        cancelAndReturn();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            cancelAndReturn();
        }
    }

    @Override
    public ActionItem[] getActionItems() {
        return permissionCodes;
    }

    @Override
    public void onActionResult(int code, boolean granted) {
        try {
            // A grant hides the partial-access banner, whichever code it answers.
            if (granted) {
                partialPermissionView.setVisibility(View.GONE);
            }
            // Only a denial of code 85 stops here. A denial of any other code still reloads the
            // listing and checks the album.
            if (!granted && code == 85) {
                // Bo qua neu read media image
                return;
            }
            loadPhotos();

            activity.checkAlbumChanged();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private void onPermissionBannerClick(View v) {
        hideFastScroller();
        // As with every button press, the fast scroller is hidden before the request.
        requestReadPermission(83, 85);
    }

    /**
     * Listener callback for the listing that loadPhotos or changeSortOrder starts. A null root, or
     * one without photos, leaves the grid as clearAll left it. In every case the progress view is
     * hidden and loading is cleared, even after an exception.
     */
    @Override
    public void onFolderLoaded(Album parent, boolean changed) {
        try {
            if (parent != null) {
                if (parent.hasPhotos()) {
                    if (adapter != null) {
                        boolean folderRestored = false;
                        // When changed is set and rebuildFolderPath saved a folder path, that same
                        // folder is reopened in the new listing instead of the root.
                        if (changed) {
                            // Da co thu muc
                            folderRestored = restoreFolderSelection();
                            if (folderRestored) {
                                folderIndexes.clear(); // tai su dung
                            }
                        }
                        // Otherwise the root listing is shown, which also drops every parked pick.
                        if (!folderRestored) {
                            // man hinh chon anh chua hien album nen cho phep hien
                            adapter.showFolder(parent.getItems(), parent.getPath(), parent.getPhotoCount());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        hideProgress();
        loading = false;
    }

    public final void hideProgress() {
        if (progressView != null)
            progressView.setVisibility(View.GONE);
    }

    public final void showProgress() {
        if (progressView != null)
            progressView.setVisibility(View.VISIBLE);
    }

    /**
     * Grid adapter over the entries of the folder on screen. photos is the displayed list,
     * folderPhotos is the root listing used to walk back up, and selectedSet holds the picked
     * positions in photos. Selection is also mirrored in each FileEntity's own flag, which is what
     * binding reads.
     */
    public class SelectPhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public HashSet<Integer> selectedSet = new HashSet<>();
        public ArrayList<FileEntity> photos;
        public ArrayList<FileEntity> folderPhotos;
        /**
         * Names of files already stored for the album in the current folder, taken from
         * activity.photoSelections. These files show the disabled overlay and cannot be toggled.
         */
        public HashSet<String> chosenNames = null; // da chon tu truoc
        public ColorDrawable placeholderDrawable;
        public ColorDrawable selectedDrawable;
        public ColorDrawable disabledDrawable;
        /**
         * Read once from the activity and passed to ImageLoader for every photo cell.
         */
        public int thumbSize;
        /**
         * Path of the folder on screen. It is null after clearAll, and saveCurrentSelection then
         * does nothing.
         */
        public String folderKey = null;
        /**
         * Photo count reported for the folder on screen; within this adapter only
         * refreshSelectAllButton reads it.
         */
        public int photoCount = 0;
        /**
         * Appended to each folder's total in bindFolderViewHolder.
         */
        public String countTitleSuffix = "";

        public SelectPhotoAdapter() {
            thumbSize = activity.getThumbnailSize();
            placeholderDrawable = new ColorDrawable(ResourceUtils.getColor(activity, R.color.gallery_chosen_photo_placeholder));
            selectedDrawable = new ColorDrawable(ResourceUtils.getColor(activity, R.color.item_image_selected));
            disabledDrawable = new ColorDrawable(ResourceUtils.getColor(activity, R.color.item_image_selected_disable));
            photos = new ArrayList<>();
            countTitleSuffix = SelectPhotoFragment.this.getString(R.string.title_num_image);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Type 1 is a photo cell and anything else a folder cell, matching getItemViewType.
            if (holder.getItemViewType() == 1) {
                bindPhotoViewHolder((PhotoViewHolder) holder, position);
            } else {
                bindFolderViewHolder((FolderViewHolder) holder, position);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            final RecyclerView.ViewHolder holder;
            if (viewType == 1) {
                v = LayoutInflater.from(activity).inflate(
                        R.layout.item_select_photo_2, parent, false);
                final PhotoViewHolder photoHolder = new PhotoViewHolder(v);
                holder = photoHolder;
                v = photoHolder.imageView;
                // The tap listener is set on the image view rather than on the whole cell.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (!canClick) return;
                            // Cleared before toggling. updateSelectionUi, an early return in
                            // toggleSelection or its catch block sets it back.
                            canClick = false;
                            toggleSelection(photoHolder.getAdapterPosition());
                            // hide fast scroller if available
                            hideFastScroller();
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                return holder;
            } else {
                v = LayoutInflater.from(activity).inflate(
                        R.layout.item_folder_photo, parent, false);
                holder = new FolderViewHolder(v);
                v = holder.itemView;
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The position is read at tap time, so the folder opened matches the
                            // list as it currently stands.
                            openFolder(holder.getAdapterPosition());
                            // hide fast scroller if available
                            hideFastScroller();
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            return holder;
        }

        @Override
        public int getItemCount() {
            return photos != null ? photos.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            try {
                // Folder entries are Album instances. A lookup failure is logged and the entry is
                // treated as a photo.
                if (getItem(position) instanceof Album) {
                    return 0;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return 1;
        }

        public final void openFolder(int position) {
            try {
                // Backup state
                scrollStates.add(new ScrollState(position));
                // The ScrollState is pushed before showPhotosAt so it records the parent's scroll
                // position. The new folder opens at the top, since 0, 0 is passed.
                Album folder = (Album) getItem(position);
                showPhotosAt(folder.getItems(),
                        folder.getPath(), folder.getPhotoCount(), 0, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Empties the grid and every selection record before a reload. File objects are not
         * deselected here, chosenNames and folderPhotos are kept, and the select-all button is
         * hidden.
         */
        public void clearAll() {
            try {
                folderKey = null;
                selectedSet = new HashSet<>();
                // This resets the fragment-wide total, not only this folder's count.
                selectedCount = 0;
                selectionByFolder = new HashMap<>();
                scrollStates = new ArrayList<>();
                photos = new ArrayList<>();
                notifyDataSetChanged();
                updateSelectionUi();
                setSelectAllVisibility(false, false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public FileEntity getItem(int position) {
            return photos.get(position);
        }

        public final void bindFolderViewHolder(FolderViewHolder holder, int position) {
            // name
            Album album = (Album) getItem(position);
            holder.folderNameView.setText(album.getName());
            // total photo
            holder.totalPhotoView.setText(album.getTotalCount() + countTitleSuffix);
        }

        public final void bindPhotoViewHolder(PhotoViewHolder holder, int position) {
            // The overlay follows the file's own selected flag, not selectedSet.
            FileEntity photo = getItem(position);
            ImageLoader.load(holder.imageView, photo.getPath(),
                    placeholderDrawable, thumbSize);
            holder.titleView.setText(photo.getName());
            holder.infoView.setText(activity.formatInfo(photo.getInfo()));
            // selection checked
            if (isAlreadyAdded(photo.getName())) { // selected last time
                // Files already in the album show the disabled overlay whatever their selected
                // flag is.
                holder.checkedOverlay.setBackground(disabledDrawable);
                holder.checkedOverlay.setVisibility(View.VISIBLE);
            } else {
                holder.checkedOverlay.setBackground(selectedDrawable);
                holder.checkedOverlay.setVisibility(photo.isSelected() ? View.VISIBLE : View.GONE);
            }
        }

        // Shows a top-level folder list and drops every earlier selection
        public void showFolder(ArrayList<FileEntity> rootItems, String key, int photoCount) {
            try {
                // Kept as the root listing that restoreParentFolder walks down from.
                this.folderPhotos = rootItems;
                this.folderKey = key;
                this.selectedSet = new HashSet<>();
                this.photoCount = photoCount;
                selectedCount = 0;
                canClick = true;

                HashMap<String, HashSet<String>> photoSelections = activity.photoSelections;
                // chosenNames is replaced only when the activity holds some selections; otherwise
                // the previous value stays.
                if (photoSelections != null && !photoSelections.isEmpty()) {
                    chosenNames = activity.photoSelections.get(folderKey);
                }

                // The parked picks of every folder are deselected on their file objects before the
                // map is cleared, so no file keeps a selected flag without a saved entry.
                if (!selectionByFolder.isEmpty()) {
                    for (String slotKey : selectionByFolder.keySet()) {
                        for (FileEntity file : selectionByFolder.get(slotKey).selectedPhotos) {
                            file.deselect();
                        }
                    }
                    selectionByFolder.clear();
                }
                // The folder stack starts empty, as it should for a root view.
                scrollStates = new ArrayList<>();

                this.photos = new ArrayList<>();
                this.photos.addAll(rootItems);
                notifyDataSetChanged();
                updateSelectionUi();
                refreshSelectAllButton();
                recyclerView.scrollToPosition(0);

                String title = FolderUtils.getFileName(key);
                folderNameView.setText(title);
                folderSubtitleView.setText(title);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public class FolderViewHolder extends RecyclerView.ViewHolder {
            public TextView folderNameView;
            public TextView totalPhotoView;

            public FolderViewHolder(View v) {
                super(v);
                folderNameView = v.findViewById(R.id.folderName);
                totalPhotoView = v.findViewById(R.id.totalPhoto);
            }
        }

        // selectedSet-based selection
        // folderKey = album key
        // selectedSet = indexes of selected photo
        // photoCount = total photo in album
        public class PhotoViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageView;
            public View checkedOverlay;
            public TextView titleView;
            public TextView infoView;

            public PhotoViewHolder(View view) {
                super(view);
                imageView = (SquaredImageView) view.findViewById(R.id.image);
                checkedOverlay = view.findViewById(R.id.checked_overlay);
                titleView = view.findViewById(R.id.titlePhoto);
                infoView = view.findViewById(R.id.tvInfoPhoto);
            }
        }

        /**
         * Matches by bare file name within the current folder's set. With no set, or an empty one,
         * nothing counts as added.
         */
        public final boolean isAlreadyAdded(String name) {
            try {
                if (chosenNames != null && !chosenNames.isEmpty()) {
                    return chosenNames.contains(name);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        /**
         * A new pick is checked against the album limit. With album.photoCount at 18 and 2 picks
         * already made, 2 + 18 = 20 reaches the limit, and the pick is refused only when
         * activity.runAction returns true. Removing a pick is never checked.
         */
        public final synchronized void toggleSelection(int position) {
            try {
                // An already-added file shows a message and keeps its state.
                if (isAlreadyAdded(getItem(position).getName())) {
                    canClick = true;
                    showToast(R.string.msg_already_selected);
                    return;
                }
                if (selectedSet.contains(position)) {
                    selectedSet.remove(position);
                    selectedCount--;
                    if (selectedCount < 0) {
                        selectedCount = 0;
                    }
                } else {
                    if (selectedCount + album.photoCount >= 20) {
                        if (activity.runAction(SelectPhotoFragment.this.getString(R.string.msg_limit_photo_album, 20), false, "SelectPhotoLimit")) {
                            canClick = true;
                            return;
                        }
                    }
                    selectedSet.add(position);
                    selectedCount++;
                }
                // The file's flag flips in both branches, which keeps it in step with selectedSet.
                photos.get(position).toggleSelected();
                notifyItemChanged(position);
                updateSelectionUi();
                refreshSelectAllButton();
            } catch (Exception ex) {
                ex.printStackTrace();
                canClick = true;
            }
        }

        /**
         * Stores the current folder's picks under folderKey, or removes its entry when nothing is
         * picked. With no folderKey nothing happens.
         */
        public void saveCurrentSelection() {
            try {
                if (!TextUtils.isEmpty(folderKey)) {
                    SelectionState state = buildSelectionState();
                    if (state != null) {
                        selectionByFolder.put(folderKey, state);
                    } else {
                        if (selectionByFolder.containsKey(folderKey)) {
                            selectionByFolder.remove(folderKey);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Switches the grid to another folder. The folder being left is saved first. Then the new
         * folder's saved position set, if there is one, becomes the live selectedSet, so later
         * toggles change the stored set directly until the next save.
         */
        public void showPhotosAt(ArrayList<FileEntity> photos, String key, int photoCount,
                             int cursorPos, int offset) {
            try {
                // new folder => new array
                saveCurrentSelection();

                folderKey = key;
                // A fresh set unless a saved state is found below, so positions from the previous
                // folder never carry over.
                this.selectedSet = new HashSet<>();
                this.photoCount = photoCount;

                // Khoi phuc lai lua chon neu co
                SelectionState state = selectionByFolder.get(key);
                if (state != null) {
                    // The saved set object itself is reused, not copied.
                    this.selectedSet = state.selectedPositions;
                }

                // As in showFolder, chosenNames is replaced only when the activity holds some
                // selections.
                HashMap<String, HashSet<String>> photoSelections = activity.photoSelections;
                if (photoSelections != null && !photoSelections.isEmpty()) {
                    chosenNames = photoSelections.get(folderKey);
                }

                this.photos = new ArrayList<>();
                this.photos.addAll(photos);
                notifyDataSetChanged();

                refreshSelectAllButton();

                // A saved position from navigateBack is applied through a post delayed by 50 ms.
                // When both values are zero the grid jumps to the top at once.
                if (cursorPos > 0 || offset != 0) {
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ((GridLayoutManager) recyclerView.getLayoutManager())
                                        .scrollToPositionWithOffset(cursorPos, offset);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, 50);
                } else {
                    recyclerView.scrollToPosition(0);
                }
                // update title
                String title = FolderUtils.getFileName(key);
                folderNameView.setText(title);
                // update subtext
                folderSubtitleView.setText(title);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Rebuilds the parent folder by walking the remaining stack down from the root listing.
         * For example, with scrollStates holding [3] after navigateBack removed the top entry,
         * root entry 3 is reopened. With an empty stack, the root listing from the activity's
         * download task is shown. position and offset restore the scroll saved when the child was
         * opened.
         */
        public void restoreParentFolder(int position, int offset) {
            // Khoi phuc lai nhanh nhat voi backup
            ArrayList<FileEntity> photos = this.folderPhotos;
            String key = activity.getDownloadTask().getPath();
            int photoCount = activity.getDownloadTask().getPhotoCount();

            for (ScrollState state : scrollStates) {
                Album folder = (Album) photos.get(state.position);
                photos = folder.getItems();
                key = folder.getPath();
                photoCount = folder.getPhotoCount();
            }
            // showPhotosAt saves the child folder's picks before it switches.
            showPhotosAt(photos, key, photoCount, position, offset);
        }

        /**
         * The button shows while some photos of this folder are not yet in the album, and looks
         * active when everything left is picked. For example, with photoCount 10, 3 already added
         * and 7 picked, 10 − 7 − 3 = 0 makes it active.
         */
        public final void refreshSelectAllButton() {
            int selectedSize = chosenNames != null ? chosenNames.size() : 0;
            boolean canSelectAll = photoCount - selectedSize > 0;
            setSelectAllVisibility(canSelectAll, photoCount - getSelectionSize() - selectedSize == 0);
        }

        /**
         * Returns null for an empty selection, so the caller drops the folder's entry. The live
         * selectedSet is stored as is, and the files are read by position from the displayed list;
         * an out-of-range position is logged and the files gathered so far are kept.
         */
        public SelectionState buildSelectionState() {
            if (selectedSet.isEmpty()) {
                return null;
            }
            ArrayList<FileEntity> photos = new ArrayList<>();
            try {
                for (int position : selectedSet) {
                    photos.add(this.photos.get(position));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return new SelectionState(selectedSet, photos);
        }

        public int getSelectionSize() {
            return selectedSet != null ? selectedSet.size() : 0;
        }

        // select all but not save to selectionByFolder
        public void selectAll() {
            // Picks every photo entry that is not yet picked or added and skips folders.
            // Positions, flags and the total are updated together, and afterwards the button is
            // set active.
            try {
                int pos = 0;
                for (FileEntity file : photos) {
                    if (file.isPhoto() && !file.isSelected() && !isAlreadyAdded(file.getName())) {
                        file.toggleSelected();
                        selectedSet.add(pos);
                        selectedCount++;
                        notifyItemChanged(pos);
                    }
                    pos++;
                }

                updateSelectionUi();
                setSelectAllVisibility(true, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Clears this folder's picks and its saved entry. Returns false when something was cleared
         * and true when the folder had no picks; navigateBack goes on to its next step only on
         * true.
         */
        public boolean clearFolderSelection() {
            try {
                int size = getSelectionSize();
                if (size > 0) {
                    for (int position : selectedSet) {
                        photos.get(position).deselect();
                        notifyItemChanged(position); // refresh selected state
                    }
                    selectedSet.clear();
                    // deselect all for this folder => remove select photos from this folder
                    if (selectionByFolder.containsKey(folderKey)) {
                        selectionByFolder.remove(folderKey);
                    }
                    selectedCount -= size; // chac luon dung selectedSet.size()
                    if (selectedCount < 0) {
                        selectedCount = 0;
                    }
                    if (selectedCount == 0) {
                        updateSelectionUi();
                    }
                    refreshSelectAllButton();
                    return false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }

        // Clears the selection of this folder, or of all folders when this one has none
        public void deselectSelected() {
            try {
                // When this folder has picks, only they are cleared, and picks parked for other
                // folders remain.
                int size = getSelectionSize();
                if (size > 0) {
                    for (int position : selectedSet) {
                        photos.get(position).deselect();
                        notifyItemChanged(position); // refresh selected state
                    }
                    selectedCount -= size; // chac luon dung selectedSet.size()
                    if (selectedCount < 0) {
                        selectedCount = 0;
                    }
                } else if (selectedCount > 0) {
                    selectedCount = 0; // reset
                    if (!selectionByFolder.isEmpty()) {
                        for (String slotKey : selectionByFolder.keySet()) {
                            for (FileEntity file : selectionByFolder.get(slotKey).selectedPhotos) {
                                file.deselect();
                            }
                        }
                        selectionByFolder.clear();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // This runs in every case, including after an exception.
            selectedSet.clear();
            updateSelectionUi();
            refreshSelectAllButton();
        }
    }

    /**
     * Reopens the folder path saved in folderIndexes against the new listing. For each id, the
     * matching Album is searched at the current level, its position is pushed as a ScrollState and
     * its items become the next level. Returns true only when a folder was shown.
     */
    public final boolean restoreFolderSelection() {
        try {
            if (!folderIndexes.isEmpty()) {
                // The stack is rebuilt from scratch because positions in the new listing may
                // differ from the old ones.
                scrollStates.clear();
                ArrayList<FileEntity> files = activity.getDownloadTask().getItems();
                Album folder = null;
                for (int folderId : folderIndexes) {
                    int i = 0;
                    for (FileEntity f : files) {
                        if (f instanceof Album && f.getId() == folderId) {
                            folder = (Album) f;
                            scrollStates.add(new ScrollState(i));
                            break;
                        }
                        i++;
                    }
                    if (folder == null) {
                        return false;
                    }
                    files = folder.getItems();
                }
                if (folder == null) return false;
                adapter.showPhotosAt(files, folder.getPath(), folder.getPhotoCount(),
                        0, 0);
                return true;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Records the open path as folder ids by walking scrollStates down from the activity's root
     * listing. It must run before clearAll, which empties scrollStates.
     */
    public final void rebuildFolderPath() {
        try {
            folderIndexes.clear();
            if (scrollStates.isEmpty()) {
                return;
            }
            ArrayList<FileEntity> files = activity.getDownloadTask().getItems();
            for (ScrollState state : scrollStates) {
                Album folder = (Album) files.get(state.position);
                files = folder.getItems();
                // save
                folderIndexes.add(folder.getId());
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reloads the listing from scratch, passing this fragment as the listener; onFolderLoaded
     * later clears loading. Nothing starts while a load is running or permission is missing.
     */
    public void loadPhotos() {
        try {
            if (activity == null || adapter == null || loading) return;
            if (isMissingPermission()) return;
            // check permission confirmed
            loading = true;
            showProgress();

            // Selections, the folder stack and the grid are emptied before the request.
            adapter.clearAll(); // cleanup all
            activity.loadPhotoList(false, this);
        } catch (Exception ex) {
            ex.printStackTrace();
            loading = false;
        }
    }

    /**
     * A back press tries each step in turn: go up one folder if one is open; else clear this
     * folder's picks; else clear the picks parked in other folders. Only when none of these
     * applies does the screen close.
     */
    public void navigateBack() {
        try {
            boolean mode = true; // khong phai chon thu muc con
            if (!scrollStates.isEmpty() && adapter != null) {
                // The top entry holds its parent's scroll position, saved when the child was
                // opened. It is popped before the parent is rebuilt from the remaining stack.
                ScrollState state = scrollStates.get(scrollStates.size() - 1);
                int firstPos = state.firstVisible;
                int offset = state.offset;
                // remove last
                scrollStates.remove(scrollStates.size() - 1);

                adapter.restoreParentFolder(firstPos, offset);
                return;
            }
            if (adapter != null) {
                mode = adapter.clearFolderSelection();
                // This folder's picks are gone; the other folders' wait for the next press.
                if (!mode) return;
            }

            if (!selectionByFolder.isEmpty()) {
                for (String slotKey : selectionByFolder.keySet()) {
                    for (FileEntity file : selectionByFolder.get(slotKey).selectedPhotos) {
                        file.deselect();
                    }
                }
                selectionByFolder.clear();
                // A non-zero total means picks existed elsewhere, so this press only clears them
                // and the screen stays.
                if (selectedCount > 0) {
                    selectedCount = 0;

                    updateSelectionUi();
                    mode = false;
                }
            }
            if (mode) {
                cancelAndReturn();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            cancelAndReturn();
        }
    }

    /**
     * active sets the button's selected look, which toggleSelectAll reads to choose between
     * selecting and clearing.
     */
    public final void setSelectAllVisibility(boolean show, boolean active) {
        try {
            if (show) {
                selectAllButton.setVisibility(View.VISIBLE);
                selectAllButton.setSelected(active);
            } else {
                selectAllButton.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the album screen through the activity at the given sequence. With no activity attached
     * nothing happens.
     */
    public void returnResult(int sequence) {
        try {
            MainActivity activity = this.activity;
            if (activity != null) {
                activity.showFragmentForPhoto(album, sequence);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void updateSelectionUi() {
        // The mode last shown is kept as a view tag on the bar, so visibility changes only when
        // the mode flips. An unset tag counts as hidden.
        boolean mode = selectedCount > 0;
        boolean invisible = selectionBar.getTag(-559038737) != null ?
                (boolean) selectionBar.getTag(-559038737) : false;
        if (invisible != mode) {
            selectionBar.setTag(-559038737, mode);
            if (mode) {
                selectionBar.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                sortButton.setVisibility(View.GONE);
            } else {
                selectionBar.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.VISIBLE);
                sortButton.setVisibility(View.VISIBLE);
            }
        }
        // The count text is refreshed on every call while picks exist.
        if (mode) {
            photoCountView.setText(getString(R.string.format_selected_photo, selectedCount));
        }
        // Re-enables photo taps after the guard set in the photo click listener.
        canClick = true;
    }

    /**
     * Packs the album under the same key that newInstanceWithAlbum uses, and returns null if that
     * fails.
     */
    public Bundle buildAlbumBundle() {
        try {
            Bundle data = new Bundle();
            data.putSerializable("EXTRA_ALBUM_LIVE", album);
            return data;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Parked picks for one folder: positions in that folder's list and the FileEntity objects at
     * those positions. commitSelectedPhotos and the clearing paths work from the objects alone.
     */
    public class SelectionState {
        public HashSet<Integer> selectedPositions;
        public ArrayList<FileEntity> selectedPhotos;

        public SelectionState(HashSet<Integer> selectedPositions,
                       ArrayList<FileEntity> selectedPhotos) {
            this.selectedPositions = selectedPositions;
            this.selectedPhotos = selectedPhotos;
        }
    }

    public class ScrollState {
        /**
         * Index of the opened folder within its parent's list; restoreParentFolder and
         * rebuildFolderPath use it to walk down.
         */
        public int position;
        /**
         * The parent's first visible position and pixel offset when the child was opened;
         * navigateBack restores them.
         */
        public int firstVisible;
        public int offset;

        public ScrollState(int position) {
            try {
                this.position = position;
                // This must be built while the parent is still on screen, before showPhotosAt
                // swaps the list, as openFolder does.
                this.firstVisible = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                View v = recyclerView.getChildAt(0);
                // The offset is the first child's top minus the top padding, or 0 when there is no
                // child. Fields not yet assigned when an exception occurs stay 0.
                this.offset = v != null ? (v.getTop() - recyclerView.getPaddingTop()) : 0;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    // fast scrolling
    public final void initFastScroller(View view) {
        // The callback supplies the adapter's item count; start and stop events need no action.
        fastScroller = new FastScroller(activity, view, recyclerView, new FastScroller.FastScrollCallback() {
            @Override
            public int getItemCount() {
                return adapter.getItemCount();
            }

            @Override
            public void onScrollStarted() {

            }

            @Override
            public void onScrollStopped() {

            }
        });
    }

    public final void hideFastScroller() {
        try {
            if (fastScroller != null) {
                fastScroller.hide();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void toggleSelectAll() {
        try {
            // When runWithoutKey returns true, the selection and the button are left unchanged.
            if (activity.runWithoutKey(false, "SelectAll")) return;
            // The button's selected state decides the direction, and the button is then set to the
            // new state.
            if (selectAllButton.isSelected()) {
                adapter.deselectSelected();
                selectAllButton.setSelected(false);
            } else {
                adapter.selectAll();
                selectAllButton.setSelected(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.progress);
        recyclerView = view.findViewById(R.id.recycler);
        // Two columns: a photo takes one span and a folder row takes both.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                try {
                    // Positions outside the adapter, and any lookup failure, fall back to full
                    // width.
                    if (adapter != null && position < adapter.getItemCount() && adapter.getItem(position).isPhoto()) {
                        return 1; // a image each span
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                return 2;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        // Until this point, loadPhotos, onFolderLoaded and onDestroyView see a null adapter and
        // skip their work.
        adapter = new SelectPhotoAdapter();
        recyclerView.setAdapter(adapter);

        // Action bar
        // select bar if available
        selectionBar = view.findViewById(R.id.llSelection);
        // title bar if available
        titleView = view.findViewById(R.id.vTitle);

        view.findViewById(R.id.btnBack).setOnClickListener(this);
        view.findViewById(R.id.btnCancel).setOnClickListener(this);
        view.findViewById(R.id.btnDone).setOnClickListener(this);
        selectAllButton = view.findViewById(R.id.btnSelectAll);
        selectAllButton.setOnClickListener(this);
        refreshButton = view.findViewById(R.id.btnRefresh);
        refreshButton.setOnClickListener(this);
        sortButton = view.findViewById(R.id.btnSort);
        sortButton.setOnClickListener(this);
        folderNameView = view.findViewById(R.id.tvCurrentFolder);
        folderSubtitleView = view.findViewById(R.id.tvCurrentFolder2);

        // The album is read from the arguments and then removed from them. Without an album the
        // screen closes before the remaining views are wired.
        if (getArguments() != null && getArguments().containsKey("EXTRA_ALBUM_LIVE")) {
            album = (Album2) getArguments().getSerializable("EXTRA_ALBUM_LIVE");
            getArguments().remove("EXTRA_ALBUM_LIVE");
        }
        if (album == null) {
            cancelAndReturn();
            return;
        }

        partialPermissionView = view.findViewById(R.id.vPartialReadPermission);
        // The banner shows only while read access is partial, and tapping it asks for access
        // again.
        partialPermissionView.setVisibility(
                FolderUtils.hasPartialReadPermission(activity) ? View.VISIBLE : View.GONE);
        setClickListener(partialPermissionView, this::onPermissionBannerClick);
        photoCountView = view.findViewById(R.id.tvNumPhoto);
        photoCountView.setText(getString(R.string.format_num_photo_album, album.photoCount));

        initFastScroller(view);
        // Check downloading
        if (activity.isDownloading()) {
            // While the activity is still downloading, its task's current listing is shown at once
            // and no new load starts.
            adapter.showFolder(activity.getDownloadTask().getItems(),
                    activity.getDownloadTask().getPath(),
                    activity.getDownloadTask().getPhotoCount());
        } else {
            // activity.photoSelections feeds chosenNames. When it is null and the album already
            // has photos, the album's photo list is loaded first, and the folder listing starts
            // only in onDone.
            if (activity.photoSelections != null || album.photoCount <= 0) {
                loadPhotos();
            } else {
                activity.loadPhotoListFor(album.id,
                        new ActionCallback() {
                            @Override
                            public void onDone() {
                                loadPhotos();
                            }
                        });
            }
        }
    }

    /**
     * Leaves with sequence 0; every cancel and error path comes through here.
     */
    public void cancelAndReturn() {
        returnResult(0);
    }
    /**
     * Applies a new sort and reloads while keeping the open folder. The path is saved as ids
     * before clearAll empties the stack, and onFolderLoaded reopens it. Choosing the current sort
     * does nothing.
     */
    public void changeSortOrder(int which) {
        try {
            if (activity == null || adapter == null) return;
            if (which == activity.getSortType()) {
                return;
            }
            if (isMissingPermission()) return;
            // check permission confirmed
            loading = true;
            showProgress();
            activity.setSortType(which);
            rebuildFolderPath();
            adapter.clearAll();
            activity.loadPhotoList(true, this);
        } catch (Exception ex) {
            ex.printStackTrace();
            loading = false;
        }
    }

    public final void showSortMenu() {
        try {
            // No menu opens while a load is running. changeSortOrder has no such check of its own,
            // so this guard keeps a second load from starting.
            if (loading) return;
            // One popup is created and then reused, and onPause dismisses it.
            if (sortPopup == null) {
                sortPopup = new SortPopup();
            }
            sortPopup.show(activity, sortButton, activity.getSortType(),
                    new SortPopup.SortPopupListener() {
                        @Override
                        public void onSortSelected(int index) {
                            changeSortOrder(index);
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public final void dismissSortPopup() {
        // hide popup sort
        try {
            if (sortPopup != null) {
                sortPopup.dismiss();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

}
