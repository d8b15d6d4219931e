package viet.dev.apps.wpchangerpro;

/**
 * The timed change is due (posted when the change alarm fires).
 */
public class NextPhotoEvent {}
