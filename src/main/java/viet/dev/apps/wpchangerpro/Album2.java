package viet.dev.apps.wpchangerpro;

import java.io.Serializable;

/**
 * An album row: a custom album (typeAlbum 0) whose photos are listed in the database, or a
 * one-folder album (typeAlbum 1) that shows every photo of the device folder named by title.
 */
public class Album2 implements Serializable {
    public long id;
    /** The album's name; for a one-folder album, the folder's path. */
    public String title;
    /** The current photo's path, also shown as the cover. */
    public String coverPath;
    /** The current photo's place in the album. */
    public int currentIndex;
    public int photoCount;
    /** 0 to 6, as FolderData.sort. */
    public int sortType;
    public int typeAlbum;

    public Album2(int typeAlbum) {
        this.typeAlbum = typeAlbum;
    }

    public boolean isTyped() {
        return typeAlbum == 1;
    }
}
