package viet.dev.apps.wpchangerpro;

/**
 * Called after an album was moved to the front of home's list as the current one.
 */
public interface SelectionCallback {
    void onPhotoApplied(Album2 album, int position, boolean scroll);
}
