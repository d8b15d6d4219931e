package viet.dev.apps.wpchangerpro;

/**
 * Asks the wallpaper to change to the next photo now.
 */
public class ChangeNowEvent {}
