package viet.dev.apps.wpchangerpro;

/**
 * Declares no methods, so any class can implement it freely.
 */
public interface CropMarker {
}
