package viet.dev.apps.wpchangerpro;

/**
 * When a scanned folder was last modified.
 */
public class FileStats {
    public long lastModified;
}
