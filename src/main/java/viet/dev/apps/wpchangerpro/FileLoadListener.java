package viet.dev.apps.wpchangerpro;

/**
 * Receives the device's folder tree once it is scanned (resorted: only sorted again, not rescanned).
 */
public interface FileLoadListener {
    void onFolderLoaded(Album album, boolean resorted);
}
