package viet.dev.apps.wpchangerpro;

/**
 * The blurred-background-in-fit setting changed.
 */
public class BackgroundFitChangedEvent {}
