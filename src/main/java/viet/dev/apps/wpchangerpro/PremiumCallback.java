package viet.dev.apps.wpchangerpro;

/**
 * Handed to PurchaseManager.restoreFromCache by PremiumActivity and by the wallpaper engine, each
 * passing itself. restoreFromCache gives its whole answer as its return value and calls nothing
 * back, so the owner is not kept.
 */
public class PremiumCallback {

    public PremiumCallback(Object owner) {
    }
}
