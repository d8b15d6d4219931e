package viet.dev.apps.wpchangerpro;

import java.io.File;
import java.util.ArrayList;

/**
 * A folder of the device gallery tree: its subfolders that hold images, then its images. The
 * root of a scan over several storages has no file of its own.
 */
public class Album extends FileEntity {
    public final ArrayList<FileEntity> listChildDirectory = new ArrayList<>();
    public final ArrayList<FileEntity> listChildPhoto = new ArrayList<>();
    /** Set on the storage root when it is listed next to other storages; nothing reads it yet. */
    public boolean isHidden;
    private int totalCount;

    public Album() {
    }

    public Album(File file, String name) {
        super(file, name);
    }

    public Album(String path, String name) {
        this.path = path;
        this.name = name;
    }

    /** Also adds the subfolder's images to the total. */
    public void addChildDirectory(Album album) {
        listChildDirectory.add(album);
        totalCount += album.totalCount;
    }

    public void addChildPhoto(FileEntity file) {
        listChildPhoto.add(file);
        totalCount++;
    }

    /** Subfolders first, then images, in their sorted order. */
    public ArrayList<FileEntity> getItems() {
        ArrayList<FileEntity> items = new ArrayList<>(listChildDirectory);
        items.addAll(listChildPhoto);
        return items;
    }

    /** Images directly in this folder. */
    public int getPhotoCount() {
        return listChildPhoto.size();
    }

    /** Images in this folder and all its subfolders. */
    public int getTotalCount() {
        return totalCount;
    }

    public boolean hasPhotos() {
        return totalCount > 0;
    }

    @Override
    public boolean isPhoto() {
        return false;
    }
}
