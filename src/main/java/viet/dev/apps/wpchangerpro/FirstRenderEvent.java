package viet.dev.apps.wpchangerpro;

/**
 * The wallpaper drew its first photo.
 */
public class FirstRenderEvent {}
