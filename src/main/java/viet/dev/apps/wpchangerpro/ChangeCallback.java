package viet.dev.apps.wpchangerpro;

/**
 * Answers of PhotoChanger's photo loads, on the main thread: onDataLoaded (one-folder albums only)
 * with the folder listing used, then onFinished with the photo found, or null when the load failed.
 */
public interface ChangeCallback {
    void onDataLoaded(FolderData data);

    void onFinished(PathResult result);
}
