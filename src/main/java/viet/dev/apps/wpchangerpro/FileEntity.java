package viet.dev.apps.wpchangerpro;

import java.io.File;

/**
 * One entry of the device gallery tree that FileLoader builds: an image file, or a folder (Album).
 * The picker screens mark images as selected here.
 */
public class FileEntity {
    public String name;
    /** The absolute path; for a folder, also the key its photos are stored under. */
    public String path;
    /** Last modified time in ms. */
    public long date;
    /** Length in bytes. */
    public long size;
    private boolean selected;

    public FileEntity() {
    }

    public FileEntity(File file, String name) {
        this.name = name;
        this.path = file.getAbsolutePath();
        this.date = file.lastModified();
        this.size = file.length();
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /**
     * Stays the same for the same path, so an open folder can be found again after a re-sort or
     * a new scan.
     */
    public int getId() {
        return path.hashCode();
    }

    /** The size in bytes, for the photo's info line. */
    public long getInfo() {
        return size;
    }

    public boolean isPhoto() {
        return true;
    }

    public boolean isSelected() {
        return selected;
    }

    public void toggleSelected() {
        selected = !selected;
    }

    public void deselect() {
        selected = false;
    }
}
