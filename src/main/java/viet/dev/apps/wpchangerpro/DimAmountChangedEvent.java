package viet.dev.apps.wpchangerpro;

/**
 * The dim amount setting changed.
 */
public class DimAmountChangedEvent {}
