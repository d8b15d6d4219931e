package viet.dev.apps.wpchangerpro;

import android.view.View;

import viet.dev.apps.wpchangerpro.activities.MainActivity;

/**
 * The sort menu of the photo and folder lists. The item ids are the sort modes of FolderData.sort.
 */
public class SortPopup {
    public static final PopupItem[] SORT_TYPES = new PopupItem[]{
            new PopupItem(0, R.string.sort_default),
            new PopupItem(1, R.string.sort_name_asc),
            new PopupItem(2, R.string.sort_name_desc),
            new PopupItem(3, R.string.sort_size_asc),
            new PopupItem(4, R.string.sort_size_desc),
            new PopupItem(5, R.string.sort_date_asc),
            new PopupItem(6, R.string.sort_date_desc)
    };

    public SelectPopup popup;

    /**
     * The popup is built on the first call and reused; each call replaces the listener.
     */
    public void show(MainActivity activity, View anchor, int currentSort, SortPopupListener listener) {
        try {
            if (popup == null) {
                popup = new SelectPopup(activity, SORT_TYPES, R.dimen.popup_menu_w);
            }
            popup.show(anchor, currentSort, item -> listener.onSortSelected(item.id));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
        }
    }

    public interface SortPopupListener {
        void onSortSelected(int sortType);
    }
}
