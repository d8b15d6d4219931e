package viet.dev.apps.wpchangerpro;

/**
 * The premium purchase saved in the app-wide preferences: its product id and purchase token, read
 * from the purchase JSON in "info_purchase_premium", and the time in "expiry_time_premium" at
 * which the saved premium state runs out.
 */
public class PurchaseRecord {
    public final String productId;
    public final String purchaseToken;
    private final long expiryTime;

    public PurchaseRecord(String productId, String purchaseToken, long expiryTime) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.expiryTime = expiryTime;
    }

    /**
     * True from the expiry time on. An expiry that was never written (-1) or was cleared (0) counts
     * as expired.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() >= expiryTime;
    }
}
