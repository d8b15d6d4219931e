package viet.dev.apps.wpchangerpro;

/**
 * Sets the given photo of the current album as the wallpaper.
 */
public class PhotoChangeEvent {
    public final int photoId;
    public final String photoPath;

    public PhotoChangeEvent(int photoId, String photoPath) {
        this.photoId = photoId;
        this.photoPath = photoPath;
    }
}
