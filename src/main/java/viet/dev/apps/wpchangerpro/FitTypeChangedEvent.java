package viet.dev.apps.wpchangerpro;

/**
 * The fit/fill setting changed.
 */
public class FitTypeChangedEvent {}
