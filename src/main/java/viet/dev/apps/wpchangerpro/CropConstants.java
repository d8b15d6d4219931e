package viet.dev.apps.wpchangerpro;

/**
 * Final and empty: it cannot be subclassed and holds no constants.
 */
public final class CropConstants {
}
