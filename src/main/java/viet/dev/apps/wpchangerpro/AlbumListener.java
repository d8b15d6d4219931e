package viet.dev.apps.wpchangerpro;

import android.os.Bundle;

/**
 * A page of HomeFragment's pager: AlbumListFragment, OneFolderFragment and ScheduleFragment.
 * HomeFragment passes MainActivity's home calls on to its pages through these methods.
 */
public interface AlbumListener {
    /**
     * MainActivity made album current; position is its place in the album's list.
     */
    void onAlbumUpdated(Album2 album, int position, boolean scroll);

    /**
     * A wallpaper change ended (MainActivity.dispatchToFragment).
     */
    void onStateChanged(LoadState state);

    /**
     * The live wallpaper started (true) or stopped.
     */
    void onVisibleChanged(boolean active);

    String getSubtitle();

    /**
     * The page's state, for its newInstance. With refresh, the list reopens at the top.
     */
    Bundle saveInstanceState(boolean refresh);

    /**
     * The schedules that change to album albumId were deleted with the album.
     */
    void onScheduleRemoved(int albumId);

    /**
     * Fills the page from MainActivity's lists if it is still empty, for example once they are
     * loaded.
     */
    void restoreScroll();

    /**
     * The page's add action: AlbumListFragment starts a new album (behind the premium gate).
     */
    void onAddAlbumRequested();
}
