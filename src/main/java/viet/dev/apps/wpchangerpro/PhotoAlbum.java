package viet.dev.apps.wpchangerpro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The photos of a custom album, and the file names it holds in each folder.
 */
public class PhotoAlbum {
    public final ArrayList<Photo> photos = new ArrayList<>();
    public final HashMap<String, HashSet<String>> selections = new HashMap<>();
}
