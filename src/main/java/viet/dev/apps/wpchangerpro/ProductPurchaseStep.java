/*
 * Connection step used when no owned purchase matches. Once connected, it requests details for
 * productId and hands them to launchSubsPurchase; a failed connection is ignored.
 */
package viet.dev.apps.wpchangerpro;

public class ProductPurchaseStep implements PremiumActivity.ConnectionCallback {

    private final PremiumActivity activity;
    private final String productId;

    public ProductPurchaseStep(PremiumActivity activity, String productId) {
        this.activity = activity;
        this.productId = productId;
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onConnected(i8 bc) {
        try {
            activity.queryProductDetails(bc, productId, activity::launchSubsPurchase);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
