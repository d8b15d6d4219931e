package viet.dev.apps.wpchangerpro;

/**
 * The wallpaper size setting (fixed or scrolling) changed.
 */
public class ScreenStateEvent {}
