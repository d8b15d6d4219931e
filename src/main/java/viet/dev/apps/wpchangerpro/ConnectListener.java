/*
 * Receives the outcome of a billing client setup started by PremiumActivity.connectBilling and
 * settles the callback waiting in the activity's pendingAction. Depending on the result, it either
 * runs that callback with the client or sends it to its failure path.
 */
package viet.dev.apps.wpchangerpro;

public class ConnectListener implements j8 {

    private final PremiumActivity activity;
    private final boolean showProgress;

    public ConnectListener(PremiumActivity activity, boolean showProgress) {
        this.activity = activity;
        this.showProgress = showProgress;
    }

    private void onSetupResult(final com.android.billingclient.api.c billingResult,
                               final boolean showPending) {
        try {
            // Both checks must pass: a zero b() and isBillingReady. Otherwise control falls
            // through to runSetPending, which calls the callback's onFailure.
            if (billingResult.b() == 0 && activity.isBillingReady()) {
                try {
                    if (showPending) {
                        activity.hideLoading();
                    }
                    if (activity.pendingAction != null) {
                        activity.pendingAction.onConnected(activity.billingClient);
                        // The field is cleared after the call so that a later setup result cannot
                        // run the same callback a second time.
                        activity.pendingAction = null;
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        activity.runSetPending(activity.pendingAction, showPending);
    }

    // Setup result of the billing connection
    @Override
    public void a(final com.android.billingclient.api.c billingResult) {
        activity.postToUi(() -> onSetupResult(billingResult, showProgress));
    }

    // Connection lost; the pending action is failed
    @Override
    public void b() {
        activity.runSetPending(activity.pendingAction, showProgress);
    }
}
