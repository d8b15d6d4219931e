package viet.dev.apps.wpchangerpro;

/**
 * The base of TintCompatHelper and PlaceholderBase; it holds no behaviour of its own.
 */
public class TintHelper {
}
