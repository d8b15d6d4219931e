package viet.dev.apps.wpchangerpro;

/**
 * The current album's photos changed: the wallpaper drops its cached folder listing.
 */
public class ChangeResetEvent {}
