/*
 * Second half of an owned-purchase check: after an "inapp" scan finds no lifetime purchase, it
 * lists "subs" purchases and feeds them back to onOwnedPurchasesQueried with inapp set to false.
 */
package viet.dev.apps.wpchangerpro;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class SubsQueryStep implements PremiumActivity.ConnectionCallback {

    private final PremiumActivity activity;

    public SubsQueryStep(PremiumActivity activity) {
        this.activity = activity;
    }

    private void onSubsQueried(com.android.billingclient.api.c billingResult, List<Purchase> purchases) {
        activity.handleInappAsync(purchases, false);
    }

    @Override
    public void onFailure() {
        // A failure ends the check here, so checkRunning must be cleared or every later
        // checkPurchases call would return early.
        activity.checkRunning = false;
    }

    @Override
    public void onConnected(i8 billingClient) {
        try {
            billingClient.h(
                    ja0.a().b("subs").a(),
                    (billingResult, purchases) -> onSubsQueried(billingResult, purchases));
        } catch (Throwable th) {
            th.printStackTrace();
            activity.checkRunning = false;
        }
    }
}
