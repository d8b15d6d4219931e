package viet.dev.apps.wpchangerpro;

import java.util.ArrayList;

/**
 * All albums, split into custom albums and one-folder albums.
 */
public class AlbumLists {
    public final ArrayList<Album2> customAlbums = new ArrayList<>();
    public final ArrayList<Album2> folderAlbums = new ArrayList<>();
}
