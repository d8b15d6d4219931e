package viet.dev.apps.wpchangerpro;

/**
 * The current photo's crop changed.
 */
public class CurrentPhotoChangedEvent {}
