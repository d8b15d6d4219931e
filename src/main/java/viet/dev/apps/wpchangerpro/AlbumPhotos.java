package viet.dev.apps.wpchangerpro;

import java.io.File;
import java.util.ArrayList;

/**
 * A one-folder album's photo listing, cached with the sort type it was sorted by and the folder's
 * modification time when it was read.
 */
public class AlbumPhotos {
    public ArrayList<Photo> photos;
    public int sortType;
    public long time;

    public AlbumPhotos(ArrayList<Photo> photos, int sortType, long time) {
        this.photos = photos;
        this.sortType = sortType;
        this.time = time;
    }

    /**
     * Whether the listing is of this folder as it is now: it is empty or its photos lie in the
     * folder, and the folder has not changed since it was read (its modification time is time).
     */
    public boolean matches(String folder) {
        return (photos == null || photos.isEmpty() || folder != null && folder.equals(photos.get(0).folder))
                && time == new File(folder).lastModified();
    }
}
