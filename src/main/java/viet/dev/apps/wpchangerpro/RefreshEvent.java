package viet.dev.apps.wpchangerpro;

/**
 * Asks the wallpaper to draw again.
 */
public class RefreshEvent {}
