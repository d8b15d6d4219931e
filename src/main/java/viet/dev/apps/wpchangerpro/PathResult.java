package viet.dev.apps.wpchangerpro;

/**
 * A photo found for the wallpaper: its path ("" when none) and its place in the album.
 */
public class PathResult {
    public String path;
    public int index;

    public PathResult(String path, int index) {
        this.path = path;
        this.index = index;
    }
}
