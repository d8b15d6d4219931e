package viet.dev.apps.wpchangerpro;

/**
 * The wallpaper switched to another album on a schedule.
 */
public class AlbumChangedEvent {}
