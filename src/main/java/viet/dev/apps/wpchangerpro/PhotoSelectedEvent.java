package viet.dev.apps.wpchangerpro;

/**
 * Switches the wallpaper to another album.
 */
public class PhotoSelectedEvent {
    private final long albumId;

    public PhotoSelectedEvent(long albumId) {
        this.albumId = albumId;
    }

    public long getAlbumId() {
        return albumId;
    }
}
