/*
 * Connection step of startPurchaseVerify. It shows the verifying message, then sends purchase.e()
 * to a(...) for a premium product and to b(...) for any other. Both responses go through
 * runAcknowledge to onAcknowledgeResult, which hides the loading view, records a successful result
 * and clears purchaseBusy.
 */
package viet.dev.apps.wpchangerpro;

import com.android.billingclient.api.Purchase;

public class VerifyPurchaseStep implements PremiumActivity.ConnectionCallback {

    private final PremiumActivity activity;
    private final Purchase purchase;

    public VerifyPurchaseStep(PremiumActivity activity, Purchase purchase) {
        this.activity = activity;
        this.purchase = purchase;
    }

    private void onConsumeResponse(Purchase purchase, com.android.billingclient.api.c billingResult) {
        activity.runAcknowledge(purchase, billingResult, "");
    }

    private void onAcknowledgeResponse(Purchase purchase, com.android.billingclient.api.c billingResult, String token) {
        activity.runAcknowledge(purchase, billingResult, token);
    }

    @Override
    public void onFailure() {
        // purchaseBusy was set by startPurchaseVerify, and clearing it lets queryPurchases run
        // again later.
        activity.purchaseBusy = false;
    }

    @Override
    public void onConnected(i8 billingClient) {
        try {
            activity.showLoading(activity.getString(R.string.msg_verifying_purchase), false);

            if (PurchaseManager.getInstance().isPremiumProduct(PurchaseManager.getInstance().getProductId(purchase.c()))) {
                billingClient.a(j0.b()
                                .b(purchase.e())
                                .a(),
                        it1 -> onConsumeResponse(purchase, it1));
            } else {
                billingClient.b(id.b()
                                .b(purchase.e())
                                .a(),
                        (it2, token) -> onAcknowledgeResponse(purchase, it2, token)
                );
            }
        } catch (Exception e) {
            // An error here hides the loading view and frees purchaseBusy, the two things
            // onAcknowledgeResult would otherwise do.
            e.printStackTrace();
            activity.hideLoading();
            activity.purchaseBusy = false;
        }
    }
}
