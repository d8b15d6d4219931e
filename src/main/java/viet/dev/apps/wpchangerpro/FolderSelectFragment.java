/*
 * Shows a two-column grid for browsing a tree of Album folders loaded by the activity, lets the
 * user open subfolders and go back, and saves the shown folder as a new Album2 record. Navigation
 * lives in scrollStack: each entry holds the opened folder's index in its parent list plus the
 * parent's scroll, and the shown folder is found again by walking that stack from the download
 * task's root items. Loads go through activity.loadPhotoList with this fragment as listener, and
 * the loading flag blocks reloadRoot and the sort popup until onFolderLoaded clears it. Before a
 * re-sort, saveNavigationPath turns the stack into folder ids so restoreNavigationPath can reopen
 * the same folder by id in the reloaded tree. Permission results arrive in onActionResult and
 * start a reload.
 */
package viet.dev.apps.wpchangerpro;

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

import viet.dev.apps.wpchangerpro.views.SquaredImageView;

public class FolderSelectFragment extends BaseFragment implements FileLoadListener, View.OnClickListener {

    /**
     * Result codes from these requests arrive in onActionResult, where 82 is handled
     * separately.
     */
    public final ActionItem[] permissionRequests = new ActionItem[]{
            new ActionItem(80, 81),
            new ActionItem(82, 82)
    };
    public PhotoAdapter adapter;
    public RecyclerView recyclerView;
    public View progressView;
    public TextView currentFolderText;
    public View sortButton;
    public View partialPermissionView;
    public SortPopup sortPopup;
    public FastScroller fastScroller;
    /**
     * True while a loadPhotoList call is pending; reloadRoot and showSortPopup do nothing while it
     * is set, and onFolderLoaded resets it.
     */
    public boolean loading = false;
    /**
     * Opened folders from the root down, one entry per level; an empty stack means the root list
     * is shown. The adapter's setFolder and clearFolder replace this list rather than clear it.
     */
    public ArrayList<ScrollPosition> scrollStack = new ArrayList<ScrollPosition>();
    /**
     * Album ids of the opened folders from the root down, filled by saveNavigationPath and cleared
     * after restoreNavigationPath succeeds.
     */
    public ArrayList<Integer> folderIdPath = new ArrayList<Integer>();

    public static FolderSelectFragment newInstance() {
        FolderSelectFragment fragment = new FolderSelectFragment();

        return fragment;
    }

    /**
     * Runs when the partial-permission banner is tapped, as wired in onViewCreated.
     */
    private void onPermissionButtonClick(View button) {
        hideFastScroller();
        requestReadPermission(80, 82);
    }

    // Lưu đường dẫn id của các thư mục đang mở để khôi phục sau khi tải lại
    public final void saveNavigationPath() {
        try {
            // Cleared first so that an empty stack leaves no stale path behind.
            folderIdPath.clear();
            if (scrollStack.isEmpty()) return;
            ArrayList<FileEntity> list = activity.getDownloadTask().getItems();
            Album folder = null;
            // Each entry's index picks a subfolder in the current list, whose items become the
            // list for the next level. E.g. stack indices [2, 0] record the id of root item 2,
            // then the id of item 0 inside it. If an index is out of range or names a non-Album,
            // the catch keeps the ids gathered so far.
            for (ScrollPosition pos : scrollStack) {
                folder = (Album) list.get(pos.index);
                list = folder.getItems();
                folderIdPath.add(folder.getId());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Khôi phục thư mục đang mở theo đường dẫn id đã lưu
     */
    public final boolean restoreNavigationPath() {
        try {
            if (folderIdPath.isEmpty()) {
                return false;
            }
            // The stack is rebuilt from scratch, and each pushed ScrollPosition records the grid's
            // scroll at this moment, not the scroll from before the reload.
            scrollStack.clear();
            ArrayList<FileEntity> list = activity.getDownloadTask().getItems();
            Album folder = null;
            int i = 0;
            // E.g. path [7, 12]: album 7 found at root index 3 pushes 3, then album 12 found at
            // index 1 of its items pushes 1, and album 12's items are shown.
            for (int id : folderIdPath) {
                // Reset per level so the pushed index is the position within the current list, and
                // a level that is gone is seen as missing.
                i = 0;
                folder = null;
                for (FileEntity item : list) {
                    if (item instanceof Album && item.getId() == id) {
                        folder = (Album) item;
                        scrollStack.add(new ScrollPosition(i));
                        break;
                    }
                    i++;
                }
                // A missing id returns false with only the matched levels on the stack;
                // onFolderLoaded then calls setFolder, which replaces the stack.
                if (folder == null) {
                    return false;
                }
                list = folder.getItems();
            }

            if (folder == null) {
                return false;
            }
            // Offsets 0,0 make showFolder jump to the top of the restored folder.
            this.adapter.showFolder(list, folder, 0, 0);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public final void showProgress() {
        if (this.progressView != null) {
            this.progressView.setVisibility(View.VISIBLE);
        }
    }

    public final void hideProgress() {
        if (this.progressView != null) {
            this.progressView.setVisibility(View.GONE);
        }
    }

    public final void confirmSelection() {
        try {
            // getCurrentFolder rebuilds the folder from scrollStack when the adapter has none
            // cached.
            Album album = adapter.getCurrentFolder();
            if (album == null || !album.hasPhotos()) {
                showToast(R.string.msg_not_found_photo_in_folder);
                return;
            }

            Album2 album2 = new Album2(1);
            album2.title = album.getPath();
            album2.sortType = activity.getSortType();
            // The first photo in item order sets the cover and currentIndex. E.g. items [folder,
            // folder, photo a, photo b] give currentIndex 2 and cover a.
            int i = 0;
            for (FileEntity e : album.getItems()) {
                if (e.isPhoto()) {
                    album2.currentIndex = i;
                    album2.coverPath = e.getPath();
                    break;
                }
                i++;
            }
            // Also covers getPath returning an empty path.
            if (TextUtils.isEmpty(album2.coverPath)) {
                showToast(R.string.msg_not_found_photo_in_folder);
                return;
            }
            DatabaseManager.getInstance(activity);
            album2.id = DatabaseManager.albumDao.insertTypedAlbum(album2);
            // An id of -1 counts as a failed insert; any other value stays on album2 before it is
            // handed to the activity.
            if (album2.id == -1) {
                showToast(R.string.msg_has_error);
            } else {
                activity.addSecondaryPhoto(album2, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void showSortPopup() {
        try {
            // No popup while a load is pending, so the sort cannot change mid-load.
            if (loading) return;
            // Created once and reused for each later show.
            if (sortPopup == null) {
                sortPopup = new SortPopup();
            }
            sortPopup.show(activity, sortButton, activity.getSortType(), new SortPopup.SortPopupListener() {
                @Override
                public void onSortSelected(int sortType) {
                    FolderSelectFragment.this.onSortSelected(sortType);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onSortSelected(int sortType) {
        try {
            // Picking the sort type that is already active does nothing.
            if (activity == null || adapter == null || sortType == activity.getSortType()) {
                return;
            }
            // Without permission nothing changes, not even the stored sort type.
            if (isMissingPermission()) return;
            loading = true;
            showProgress();
            activity.setSortType(sortType);
            // The path must be saved before clearFolder, because clearFolder replaces scrollStack,
            // which saveNavigationPath reads.
            saveNavigationPath();
            adapter.clearFolder();
            // Passes true, where reloadRoot passes false; the result comes back through
            // onFolderLoaded, which tries to restore the saved path.
            activity.loadPhotoList(true, this);
        } catch (Exception e) {
            e.printStackTrace();
            // Cleared on any exception so reloadRoot and the sort popup are not left blocked.
            loading = false;
        }
    }

    public final void dismissSortPopup() {
        try {
            if (sortPopup != null) {
                sortPopup.dismiss();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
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

    /**
     * Used when permission is missing on resume and when back is pressed with no level left to
     * leave.
     */
    public void notifyActivityRefresh() {
        if (activity != null) {
            activity.restoreHomeFragment();
        }
    }

    public final void initFastScroller(View root) {
        // Must run after recyclerView and adapter exist: the recycler is passed in, and
        // getItemCount reads the adapter at each call.
        fastScroller = new FastScroller(activity, root, recyclerView, new FastScroller.FastScrollCallback() {
            @Override
            public void onScrollStarted() {
            }

            @Override
            public void onScrollStopped() {
            }

            @Override
            public int getItemCount() {
                return adapter.getItemCount();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isMissingPermission()) {
            notifyActivityRefresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the sort popup so it does not stay open over a paused screen.
        dismissSortPopup();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.progress);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);
        // Two spans per row: photos take one cell, so they sit two to a row, while folders,
        // out-of-range positions and any lookup failure take the full width.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                try {
                    if (adapter == null || position >= adapter.getItemCount() || !adapter.getItem(position).isPhoto()) {
                        return 2;
                    }
                    return 1;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return 2;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        adapter = new PhotoAdapter();
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.btnBack).setOnClickListener(this);
        view.findViewById(R.id.btnDone).setOnClickListener(this);
        view.findViewById(R.id.btnRefresh).setOnClickListener(this);
        view.findViewById(R.id.tvTitle).setSelected(true);
        currentFolderText = (TextView) view.findViewById(R.id.tvCurrentFolder);

        sortButton = view.findViewById(R.id.btnSort);
        sortButton.setOnClickListener(this);

        partialPermissionView = view.findViewById(R.id.vPartialReadPermission);
        // The banner shows only while read access is partial.
        partialPermissionView.setVisibility(FolderUtils.hasPartialReadPermission(activity) ? View.VISIBLE : View.GONE);
        setClickListener(partialPermissionView, new View.OnClickListener() {
            public void onClick(View v) {
                FolderSelectFragment.this.onPermissionButtonClick(v);
            }
        });
        initFastScroller(view);

        // When activity.isDownloading() is true, the download task's current items are shown as
        // the root and no load is started.
        if (activity.isDownloading()) {
            this.adapter.setFolder(activity.getDownloadTask().getItems(), activity.getDownloadTask());
        } else {
            reloadRoot();
        }
    }

    public void reloadRoot() {
        try {
            // Skipped while a load is pending, so repeated refresh taps start only one load.
            if (activity == null || adapter == null || loading) return;
            if (isMissingPermission()) return;
            loading = true;
            showProgress();
            // clearFolder also empties scrollStack, and no path is saved here.
            adapter.clearFolder();
            activity.loadPhotoList(false, this);
        } catch (Exception e) {
            e.printStackTrace();
            loading = false;
        }
    }

    /**
     * Called when a load ends. A null root, a root without photos or a missing adapter leaves the
     * grid empty after clearFolder. Progress is hidden and loading is reset in every case, even
     * after an exception.
     */
    @Override
    public void onFolderLoaded(Album rootFolder, boolean isCache) {
        try {
            if (rootFolder != null && rootFolder.hasPhotos() && adapter != null) {
                // When isCache is true, the saved path is tried first; otherwise, or if the
                // restore fails, the root list is shown. restoreNavigationPath walks
                // activity.getDownloadTask() items, not rootFolder. Only a successful restore
                // clears folderIdPath.
                if (!isCache || !restoreNavigationPath()) {
                    adapter.setFolder(rootFolder.getItems(), rootFolder);
                } else {
                    folderIdPath.clear();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        hideProgress();
        loading = false;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_select_folder;
    }

    @Override
    public int getFragmentId() {
        return 5;
    }

    @Override
    public void onClick(View v) {
        // The fast scroller is hidden on every button tap.
        hideFastScroller();
        switch (v.getId()) {
            case R.id.btnSort:
                showSortPopup();
                return;
            case R.id.btnDone:// Tạo album
                confirmSelection();
                return;
            case R.id.btnRefresh:
                reloadRoot();
                return;
            case R.id.btnBack:
                // True means there was no level to go up to, or going up failed; only then does
                // the activity take over.
                if (navigateBack()) {
                    notifyActivityRefresh();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Pops the top level and shows its parent, scrolled back to where it was when the child was
     * opened. Returns false after going up a level. Returns true when the stack is empty, the
     * adapter is missing or an exception occurs, which tells onClick to leave the screen.
     */
    public boolean navigateBack() {
        try {
            if (scrollStack.isEmpty() || adapter == null) {
                return true;
            }
            // The popped entry's scroll values were recorded in the parent list at openFolder
            // time, so they restore the parent's scroll.
            ScrollPosition lastPosition = scrollStack.get(scrollStack.size() - 1);
            int lastFirstVisible = lastPosition.firstVisible;
            int lastTopOffset = lastPosition.topOffset;
            scrollStack.remove(scrollStack.size() - 1);
            ArrayList<FileEntity> list = activity.getDownloadTask().getItems();
            Album folder = activity.getDownloadTask();
            // Walks the remaining entries from the root to reach the parent. After popping a
            // one-level stack the loop runs zero times and the download task itself is shown. E.g.
            // stack [4, 1]: 1 is popped, and root item 4 is shown at its saved scroll.
            for (ScrollPosition pos : scrollStack) {
                folder = (Album) list.get(pos.index);
                list = folder.getItems();
            }
            adapter.showFolder(list, folder, lastFirstVisible, lastTopOffset);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    @Override
    public String getScreenName() {
        return "SelectFolder";
    }

    @Override
    public ActionItem[] getActionItems() {
        return this.permissionRequests;
    }

    /**
     * Any grant hides the partial-access banner. A denial also reloads, except for result code 82:
     * a denied 80 reloads, while a denied 82 does nothing.
     */
    @Override
    public void onActionResult(int resultCode, boolean granted) {
        try {
            if (granted) {
                partialPermissionView.setVisibility(View.GONE);
            }
            if (granted || resultCode != 82) {
                reloadRoot();
                activity.checkAlbumChanged();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * One level of navigation. index is the opened folder's position in its parent list;
     * firstVisible and topOffset capture the grid's scroll at construction, so an entry must be
     * built before the grid switches to the child.
     */
    public class ScrollPosition {
        public int index;
        public int firstVisible;
        public int topOffset;

        public ScrollPosition(int position) {
            this.index = position;
            try {
                firstVisible = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                View v = recyclerView.getChildAt(0);
                // The first child's top relative to the top padding, so a row partly scrolled off
                // gives a negative value; 0 when no child is laid out.
                topOffset = (v != null ? v.getTop() - recyclerView.getPaddingTop() : 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists one folder: photo items become grid cells (view type 1), and every other item becomes
     * a full-width folder row (type 0). Each folder's list is copied into a new ArrayList, so
     * later changes to the folder's own list show only after the next setFolder or showFolder.
     */
    public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public String photoCountFormat = "";
        public ArrayList<FileEntity> items;
        public Album currentFolder = null;
        public ColorDrawable placeholder = new ColorDrawable(ResourceUtils.getColor(activity, R.color.gallery_chosen_photo_placeholder));
        public int imageSize;

        public PhotoAdapter() {
            this.imageSize = activity.getThumbnailSize();
            this.photoCountFormat = getString(R.string.title_num_image);
            this.items = new ArrayList<FileEntity>();
        }

        /**
         * Used for root lists: the stack is replaced with an empty one, so a back press afterwards
         * leaves the screen, and the grid jumps to the top.
         */
        public void setFolder(ArrayList<FileEntity> items, Album folder) {
            try {
                currentFolder = folder;
                scrollStack = new ArrayList<ScrollPosition>();
                this.items = new ArrayList<FileEntity>();
                this.items.addAll(items);
                notifyDataSetChanged();
                recyclerView.scrollToPosition(0);
                currentFolderText.setText(FolderUtils.formatTitle(currentFolder.getPath(), activity.getDownloadPath()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * With no folder cached, rebuilds it by walking scrollStack from the download task, as
         * navigateBack does, and keeps it until setFolder, showFolder or clearFolder replaces it.
         * An empty stack yields the download task itself.
         */
        public Album getCurrentFolder() {
            if (currentFolder == null) {
                ArrayList<FileEntity> list = activity.getDownloadTask().getItems();
                currentFolder = activity.getDownloadTask();
                for (ScrollPosition pos : scrollStack) {
                    Album folder = (Album) list.get(pos.index);
                    list = folder.getItems();
                    currentFolder = folder;
                }
            }
            return currentFolder;
        }

        public final void bindFolderViewHolder(final FolderViewHolder holder, int position) {
            Album folder = (Album) getItem(position);
            holder.nameView.setText(folder.getName());
            // "/total" is added only when the total differs from the photo count. E.g. 12 photos
            // among 15 items give "12/15" followed by photoCountFormat.
            holder.countView.setText(folder.getPhotoCount()
                    + (folder.getTotalCount() != folder.getPhotoCount() ? ("/" + folder.getTotalCount()) : "") + photoCountFormat);
        }

        public final void bindPhotoViewHolder(PhotoViewHolder holder, int position) {
            try {
                FileEntity item = getItem(position);
                ImageLoader.load
                        (holder.imageView,
                                item.getPath(),
                                placeholder, imageSize);
                holder.titleView.setText(item.getName());
                holder.infoView.setText(activity.formatInfo(item.getInfo()));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {
            // Photo cells get no click handler; only folder rows open on tap.
            if (itemType == 1) {
                View v = LayoutInflater.from(activity).inflate(R.layout.item_select_photo_2, viewGroup, false);
                return new PhotoViewHolder(v);
            }
            View v = LayoutInflater.from(activity).inflate(R.layout.item_folder_photo, viewGroup, false);
            final FolderViewHolder holder = new FolderViewHolder(v);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                /**
                 * Mở thư mục
                 */
                @Override
                public void onClick(View v) {
                    try {
                        // The position is read at click time, so it follows the holder's current
                        // place in the list.
                        openFolder(holder.getAdapterPosition());
                        hideFastScroller();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder.getItemViewType() == 1) {
                bindPhotoViewHolder((PhotoViewHolder) holder, position);
            } else {
                bindFolderViewHolder((FolderViewHolder) holder, position);
            }
        }

        @Override
        public int getItemCount() {
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        /**
         * Xác định loại item (1: hình ảnh, 0: thư mục)
         */
        @Override
        public int getItemViewType(int position) {
            // A failed item lookup falls back to the folder type 0.
            try {
                FileEntity item = getItem(position);
                if (item.isPhoto()) return 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }


        public FileEntity getItem(int position) {
            return this.items.get(position);
        }

        /**
         * Sự kiện khi mở 1 thư mục
         *
         */
        public final void openFolder(int position) {
            try {
                // Thêm vào thư mục lịch sử để quay lại nếu click back
                scrollStack.add(new ScrollPosition(position));
                // The push above happens before the child is shown, so it records the parent's
                // scroll; the child is then shown from the top.
                Album newFolder = (Album) getItem(position);
                showFolder(newFolder.getItems(), newFolder, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Xóa dữ liệu đang hiển thị
        public void clearFolder() {
            try {
                // With currentFolder null and an empty stack, getCurrentFolder will resolve to the
                // download task.
                currentFolder = null;
                scrollStack = new ArrayList<ScrollPosition>();
                items = new ArrayList<FileEntity>();
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Sự kiện hiển thị folder
        public void showFolder(ArrayList<FileEntity> items, Album folder, final int lastFirstVisible, final int lastTopOffset) {
            try {
                currentFolder = folder;
                this.items = new ArrayList<FileEntity>();
                this.items.addAll(items);
                notifyDataSetChanged();
                // A saved position other than the very top is applied in a Runnable posted with a
                // 50 ms delay. E.g. firstVisible 6 and offset -40 lead to
                // scrollToPositionWithOffset(6, -40). Offsets 0,0 jump to the top at once.
                if (lastFirstVisible > 0 || lastTopOffset != 0) {

                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ((GridLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(lastFirstVisible, lastTopOffset);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 50);
                } else {
                    recyclerView.scrollToPosition(0);
                }

                currentFolderText.setText(FolderUtils.formatTitle(currentFolder.getPath(), activity.getDownloadPath()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public class FolderViewHolder extends RecyclerView.ViewHolder {
            public TextView countView;
            public TextView nameView;

            public FolderViewHolder(View v) {
                super(v);
                this.nameView = (TextView) v.findViewById(R.id.folderName);
                this.countView = (TextView) v.findViewById(R.id.totalPhoto);
            }
        }

        public class PhotoViewHolder extends RecyclerView.ViewHolder {
            public TextView infoView;
            public ImageView imageView;
            public TextView titleView;

            public PhotoViewHolder(View v) {
                super(v);
                this.imageView = (SquaredImageView) v.findViewById(R.id.image);
                this.titleView = (TextView) v.findViewById(R.id.titlePhoto);
                this.infoView = (TextView) v.findViewById(R.id.tvInfoPhoto);
            }
        }
    }
}
