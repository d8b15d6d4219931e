/*
 * Base activity that drives the Google Play Billing client to find, verify and restore premium
 * purchases, and keeps the outcome in preferences. Each billing step is a ConnectionCallback
 * passed to runWithConnection, which posts to the UI thread and then either runs the step on a
 * ready client or builds a client and parks the step in pendingAction until ConnectListener
 * reports the setup. Two chains share the state. checkPurchases scans owned purchases under
 * checkRunning, while queryPurchases works off the persisted unconsumed and unacknowledged counts
 * under purchaseBusy. The queryPurchases chain ends in resetBusyState, which starts checkPurchases
 * again. Results of billing queries are posted back to the UI thread before they touch these
 * fields.
 */
package viet.dev.apps.wpchangerpro;

import android.content.DialogInterface;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import viet.dev.apps.wpchangerpro.app.MyApplication;

public abstract class PremiumActivity extends ScreenHostActivity implements ea0 {
    /**
     * Replaced by connectBilling whenever isBillingReady is false, and ended in onDestroy.
     */
    public i8 billingClient;
    public boolean setupStarted = false;

    public ConfirmDialog expiredDialog;
    /**
     * Filled by loadProductDetails with the highest-valued pricing phase of premium_weekly and
     * premium_quarterly. Both stay null until a details query succeeds for that product.
     */
    public com.android.billingclient.api.d.b premiumWeeklyDetails;
    public com.android.billingclient.api.d.b premiumQuarterlyDetails;
    /**
     * -2 means not yet read from preferences; -1 is the stored default and the value revokePremium
     * sets.
     */
    public long currentAlbumId = -2;
    /**
     * Holds one callback while a new client finishes setup. ConnectListener or onPendingError runs
     * it once and sets the field back to null.
     */
    public ConnectionCallback pendingAction = null;
    /**
     * -1 means not yet loaded. The getters read the persisted value on first use, and
     * updatePendingCount and setUnconsumedCount write changes back.
     */
    public int unconsumedCount = -1;
    public int unacknowledgedCount = -1;
    /**
     * Keeps queryPurchases from starting a second pending-purchase pass. It is cleared by
     * resetBusyState, onAcknowledgeResult and the failure paths.
     */
    public boolean purchaseBusy = false;
    /**
     * Set once an owned-purchase scan has covered subscriptions or found a premium purchase. After
     * that, checkPurchases tries the cache first and queries "subs" unless shouldQueryInapp asks
     * for "inapp".
     */
    public boolean queryDone = false;
    /**
     * Guard for checkPurchases. endCheck, the revoke path of handleRestore and the failure
     * callbacks of the check chain clear it.
     */
    public boolean checkRunning = false;

    public abstract void onPremiumChanged(boolean premiumChanged);

    /**
     * True only with a client whose d() returns true; connectBilling builds a new client whenever
     * this is false.
     */
    public boolean isBillingReady() {
        return billingClient != null && billingClient.d();
    }

    /**
     * Connects with the loading message shown and lists purchases of the product's type, "subs" or
     * "inapp". handleMatchingPurchase then either verifies an existing match or starts the
     * purchase flow. A connection failure does nothing.
     */
    public void queryProductType(String productId) {
        try {

            runWithConnection(new ConnectionCallback() {
                @Override
                public void onFailure() {

                }

                @Override
                public void onConnected(i8 bc) {
                    try {
                        boolean isSubs = PurchaseManager.getInstance().isSubscription(productId);
                        bc.h(
                                ja0.a().b(isSubs ? "subs" : "inapp").a(),
                                (billingResult1, purchases) -> handleProductAsync(productId, isSubs, purchases));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onPurchaseAcknowledged(Purchase purchase, com.android.billingclient.api.c billingResult) {
        runConsume(purchase, billingResult, "");
    }

    /**
     * Both result paths end in runConsume. Only the b(...) path supplies a token; the a(...) path
     * passes an empty string.
     */
    private void onPurchaseConsumed(Purchase purchase, com.android.billingclient.api.c billingResult, String purchaseToken) {
        runConsume(purchase, billingResult, purchaseToken);
    }

    /**
     * Settles one pending purchase chosen by onPendingPurchasesQueried. Premium products go to
     * bc.a(...) and others to bc.b(...), both built from purchase.e(), and either result is posted
     * to onConsumeResult. If building or sending the request throws, purchaseBusy is cleared so
     * that a later queryPurchases can run.
     */
    public void launchBillingFlow(i8 bc, Purchase purchase) {
        try {
            if (PurchaseManager.getInstance().isPremiumProduct(PurchaseManager.getInstance().getProductId(purchase.c()))) {
                bc.a(j0.b()
                                .b(purchase.e())
                                .a(),
                        it1 -> onPurchaseAcknowledged(purchase, it1)
                );
            } else {
                bc.b(id.b()
                                .b(purchase.e())
                                .a(),
                        (it2, token) -> onPurchaseConsumed(purchase, it2, token)
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
            purchaseBusy = false;
        }
    }

    /**
     * Works only while hasPendingWork reports a positive count; otherwise it falls through to
     * resetBusyState. Each pass settles one purchase through onPendingPurchasesQueried and loops
     * back here until both counts reach zero.
     */
    public void queryPurchases() {
        try {
            if (hasPendingWork()) {
                // A pass is already in flight, so the method returns without touching the flag or
                // starting a check.
                if (purchaseBusy) {
                    return;
                }
                purchaseBusy = true;
                // If the application is not ready, the pass is dropped and resetBusyState runs the
                // owned-purchase check instead.
                if (!MyApplication.isReady()) {
                    resetBusyState();
                    return;
                }
                runWithConnection(new ConnectionCallback() {
                    @Override
                    public void onFailure() {
                        resetBusyState();
                    }

                    @Override
                    public void onConnected(i8 bc) {
                        try {
                            // Unacknowledged items are listed from "subs" and unconsumed ones from
                            // "inapp". The same flag becomes the inapp argument of
                            // onPendingPurchasesQueried, so its empty-list branch resets the
                            // matching count.
                            boolean acknowledge = getUnacknowledgedCount() > 0;
                            bc.h(
                                    ja0.a().b(acknowledge ? "subs" : "inapp").a(),
                                    (billingResult, purchases) -> handleSubsAsync(acknowledge, purchases));
                        } catch (Throwable th) {
                            th.printStackTrace();
                            resetBusyState();
                        }
                    }
                }, false);
                // The return keeps resetBusyState below for the case with nothing to do and for
                // errors only.
                return;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        resetBusyState();
    }

    /**
     * Every end of the pending-purchase chain comes here, so clearing purchaseBusy is always
     * followed by an owned-purchase check.
     */
    public final void resetBusyState() {
        purchaseBusy = false;
        checkPurchases();
    }

    /**
     * Re-entry is blocked by checkRunning. When queryDone is set or FolderUtils.isAvailable is
     * false, restoreFromCache is tried first, and a true return ends the check without any billing
     * query.
     */
    public void checkPurchases() {
        try {
            if (checkRunning) {
                return;
            }
            checkRunning = true;

            if ((queryDone || !FolderUtils.isAvailable(getHostActivity()))
                    && PurchaseManager.getInstance().restoreFromCache(getHostActivity(), false, new PremiumCallback(this))) {
                checkRunning = false;
                return;
            }

            // Reached when the cache could not answer. Failures clear checkRunning, either in
            // onFailure or in the catch blocks.
            runWithConnection(new ConnectionCallback() {
                @Override
                public void onFailure() {
                    checkRunning = false;
                }

                @Override
                public void onConnected(i8 bc) {
                    try {
                        // Lists "inapp" on the first scan or when shouldQueryInapp asks for it,
                        // otherwise "subs". The same flag tells onOwnedPurchasesQueried which
                        // rules apply.
                        boolean acknowledge = (!queryDone || PurchaseManager.getInstance().shouldQueryInapp(getHostActivity()));
                        bc.h(
                                ja0.a().b(acknowledge ? "inapp" : "subs").a(),
                                (billingResult, purchases) -> handleInappAsync(purchases, acknowledge));
                    } catch (Throwable th) {
                        th.printStackTrace();
                        checkRunning = false;
                    }
                }
            }, false);
        } catch (Exception e) {
            e.printStackTrace();
            checkRunning = false;
        }
    }

    // Purchases update callback of the billing client
    @Override
    public void f(com.android.billingclient.api.c billingResult, List<Purchase> purchases) {
        try {
            // Only the first purchase of a successful update is verified. A null or empty list
            // does nothing.
            if (billingResult.b() == 0 && purchases != null && !purchases.isEmpty()) {
                verifyPurchaseAsync(purchases.get(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For a non-empty list, one purchase is settled through launchBillingFlow, whose result loops
     * back via onConsumeResult. For an empty list, the count matching the query type is reset to
     * zero, and then the other count decides whether to query again.
     */
    private void onPendingPurchasesQueried(List<Purchase> subsPurchases, boolean inapp) {
        try {
            if (!subsPurchases.isEmpty()) {
                Purchase purchase = subsPurchases.get(0);
                // A single purchase, or any list from the "subs" query, keeps the first entry.
                if (!inapp && subsPurchases.size() != 1) {
                    // Stops at the first lifetime product, otherwise ends on the last purchase
                    Iterator<Purchase> iterator = subsPurchases.iterator();
                    while (iterator.hasNext()) {
                        purchase = iterator.next();
                        if (PurchaseManager.getInstance().isLifetimeProduct(PurchaseManager.getInstance().getProductId(purchase.c()))) {
                            break;
                        }
                    }
                }

                // billingClient is the client the query just ran on, because connectBilling and
                // ConnectListener pass this field to onConnected.
                launchBillingFlow(billingClient, purchase);
                return;
            }

            updatePendingCount(inapp, 0);
            // purchaseBusy is cleared first because queryPurchases returns early while it is set.
            if (hasPendingWork()) {
                purchaseBusy = false;
                queryPurchases();
                return;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        resetBusyState();
    }

    /**
     * For the "inapp" list, it looks for the first lifetime product: if that purchase's g() is
     * true it becomes the premium candidate, otherwise the whole list size is stored as the
     * unconsumed count. For the "subs" list, each entry with g() false adds one to the
     * unacknowledged count. Each other subscription replaces the candidate whenever
     * isBetterPurchase(pid, candidate) returns true.
     */
    private void onOwnedPurchasesQueried(List<Purchase> subsPurchases, boolean inapp) {
        try {
            Purchase premiumPurchase = null;
            if (!subsPurchases.isEmpty()) {
                for (Purchase purchase : subsPurchases) {
                    if (inapp) {
                        if (PurchaseManager.getInstance().isLifetimeProduct(PurchaseManager.getInstance().getProductId(purchase.c()))) {
                            if (purchase.g()) {
                                premiumPurchase = purchase;
                                break;
                            } else {
                                setUnconsumedCount(subsPurchases.size());
                                break;
                            }
                        }
                    } else if (!purchase.g()) {
                        updatePendingCount(true, 1);
                    } else {
                        String pid = PurchaseManager.getInstance().getProductId(purchase.c());
                        if (PurchaseManager.getInstance().isSubscription(pid) && PurchaseManager.getInstance().isBetterPurchase(pid, premiumPurchase)) {
                            premiumPurchase = purchase;
                        }
                    }
                }
            }

            // Example: an "inapp" scan that finds no lifetime purchase leaves queryDone false, so
            // the branch below queries "subs" next. A "subs" scan always sets it.
            if (!inapp || premiumPurchase != null) {
                queryDone = true;
            }

            // Pending items come first: the check ends here and queryPurchases settles them, and
            // the end of that chain calls checkPurchases again.
            if (hasPendingWork()) {
                purchaseBusy = false;
                queryPurchases();
                endCheck();
                return;
            }

            Purchase verifiedPurchase = null;
            if (premiumPurchase != null) {
                // A candidate that fails verifyPurchase is passed on as null, which handleRestore
                // treats as no premium purchase.
                if (PurchaseManager.getInstance().verifyPurchase(getHostActivity(), PurchaseManager.getInstance().getProductId(premiumPurchase.c()),
                        premiumPurchase.a(), false)) {
                    verifiedPurchase = premiumPurchase;
                }
            } else if (inapp && !queryDone) {
                // No lifetime purchase found, look at subscriptions next
                runWithConnection(new SubsQueryStep(this), false);
                return;
            }

            handleRestore(verifiedPurchase);
        } catch (Throwable th) {
            th.printStackTrace();
            endCheck();
        }
    }

    /**
     * z picks the unacknowledged count (true) or the unconsumed count (false). An i of 0 resets
     * the count; any other i is added with a floor of zero, and the result is persisted. Example:
     * a count of 2 with i = -1 gives 1, and a count of 0 with i = -1 stays 0. The getter call
     * first loads the stored value while the field is still -1.
     */
    public final synchronized void updatePendingCount(boolean z, int i) {
        int i2;
        String str;
        try {
            if (z) {
                getUnacknowledgedCount();
                i2 = i == 0 ? 0 : Math.max(0, unacknowledgedCount + i);
                unacknowledgedCount = i2;
                str = "num_item_need_acknowledge";
            } else {
                getUnconsumedCount();
                i2 = i == 0 ? 0 : Math.max(0, unconsumedCount + i);
                unconsumedCount = i2;
                str = "num_item_need_consume";
            }
            putPrefInt(str, i2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onDestroy. A null client is skipped, and any error is only logged.
     */
    public final void endConnection() {
        try {
            if (billingClient != null) {
                billingClient.c();
            }
        } catch (Throwable th3) {
            th3.printStackTrace();
        }
    }

    /**
     * Posts connectBilling to the UI thread. If posting throws, the action goes through
     * runSetPending so that its onFailure still runs.
     */
    public final void runWithConnection(ConnectionCallback action, boolean showPending) {
        try {
            postToUi(() -> connectBilling(action, showPending));
        } catch (Exception e) {
            e.printStackTrace();
            runSetPending(action, showPending);
        }
    }

    public final void runSetPending(ConnectionCallback action, boolean showPending) {
        try {
            postToUi(() -> onPendingError(action, showPending));
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * pendingAction is overwritten with action, so a null action just clears any stored callback
     * without calling it. Otherwise onFailure runs once and the field is cleared.
     */
    private void onPendingError(ConnectionCallback action, boolean showPending) {
        pendingAction = action;
        try {
            if (showPending) {
                hideLoading();
            }
            if (pendingAction != null) {
                pendingAction.onFailure();
                pendingAction = null;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Posts the response of VerifyPurchaseStep's request to the UI thread.
     */
    public final void runAcknowledge(Purchase purchase, com.android.billingclient.api.c billingResult, String purchaseToken) {
        try {
            postToUi(() -> onAcknowledgeResult(billingResult, purchaseToken, purchase));
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Only a zero result code updates state; the check is then finished through handlePurchase.
     * Either way the verification is over, so the busy flag is released and a later
     * queryPurchases retries what is still pending.
     */
    private void onAcknowledgeResult(com.android.billingclient.api.c billingResult, String purchaseToken, Purchase purchase) {
        try {
            hideLoading();
            try {
                if (billingResult.b() == 0) {
                    handlePurchase(purchase, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        purchaseBusy = false;
    }

    /**
     * Posts the result of launchBillingFlow's request to the UI thread.
     */
    public final void runConsume(Purchase purchase, com.android.billingclient.api.c billingResult, String purchaseToken) {
        try {
            postToUi(() -> onConsumeResult(billingResult, purchaseToken, purchase));
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * A zero b() records the purchase through handlePurchase, which lowers its pending count. The
     * loop then continues while hasPendingWork is true; otherwise resetBusyState hands over to
     * checkPurchases.
     */
    private void onConsumeResult(com.android.billingclient.api.c billingResult, String purchaseToken, Purchase purchase) {
        try {
            if (billingResult.b() == 0) {
                handlePurchase(purchase, false);
            }
            if (hasPendingWork()) {
                purchaseBusy = false;
                queryPurchases();
                return;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        resetBusyState();
    }

    /**
     * These three handlers move query results onto the UI thread before the state-changing code
     * runs.
     */
    public final void handleSubsAsync(boolean z, List<Purchase> list) {
        postToUi(() -> onPendingPurchasesQueried(list, z));
    }

    public final void handleInappAsync(List<Purchase> list, boolean z) {
        postToUi(() -> onOwnedPurchasesQueried(list, z));
    }

    public final void handleProductAsync(String str, boolean z, List<Purchase> list) {
        postToUi(() -> handleMatchingPurchase(list, str, z));
    }

    /**
     * Requests details for one product, typed by isSubscription. DetailsCallback fires only
     * through notifyProductDetails, and only when the first returned item matches productId.
     */
    public void queryProductDetails(i8 billingClient, String str,
                                    DetailsCallback detailsCallback) {
        try {
            List<com.android.billingclient.api.e.b> products = new ArrayList<>();
            products.add(com.android.billingclient.api.e.b.a()
                    .b(str)
                    .c(PurchaseManager.getInstance().isSubscription(str) ?
                            "subs" : "inapp")
                    .a());
            billingClient.g(com.android.billingclient.api.e.a()
                            .b(products)
                            .a(),
                    (it1, productDetailsList) -> notifyDetailsAsync(str, it1, productDetailsList, detailsCallback));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void handleDetailsAsync(com.android.billingclient.api.c result,
                                         List<com.android.billingclient.api.d> details,
                                         SimpleCallback callback) {
        postToUi(() -> loadProductDetails(result, details, callback));
    }

    /**
     * Stores the best pricing phase for each known product id and ignores any other id.
     * callback.onComplete runs after a success, after an empty or failed result, and after an
     * exception.
     */
    private void loadProductDetails(com.android.billingclient.api.c result,
                                    List<com.android.billingclient.api.d> details,
                                    SimpleCallback callback) {
        try {
            if (result.b() == 0 && !details.isEmpty()) {
                for (com.android.billingclient.api.d sd : details) {
                    com.android.billingclient.api.d.b offer = findLatestProductDetails(sd.d());
                    if (offer != null) {
                        if ("premium_weekly".equals(sd.b())) {
                            premiumWeeklyDetails = offer;
                        } else if ("premium_quarterly".equals(sd.b())) {
                            premiumQuarterlyDetails = offer;
                        }
                    }
                }
            }
            callback.onComplete();
        } catch (Throwable th) {
            th.printStackTrace();
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    /**
     * Fetches both premium subscriptions in one request so the two detail fields can be filled.
     * Connection failure and errors also end in callback.onComplete.
     */
    public void queryProductDetailsAsync(SimpleCallback callback) {
        try {
            runWithConnection(new ConnectionCallback() {
                @Override
                public void onFailure() {
                    try {
                        callback.onComplete();
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }

                @Override
                public void onConnected(i8 bc) {
                    try {
                        List<com.android.billingclient.api.e.b> products = new ArrayList<>();
                        products.add(com.android.billingclient.api.e.b.a()
                                .b("premium_weekly")
                                .c("subs")
                                .a());
                        products.add(com.android.billingclient.api.e.b.a()
                                .b("premium_quarterly")
                                .c("subs")
                                .a());
                        bc.g(
                                com.android.billingclient.api.e.a().b(products).a(),
                                (billingResult, productDetailsList) -> handleDetailsAsync(billingResult, productDetailsList, callback));

                    } catch (Throwable th) {
                        th.printStackTrace();
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                }
            }, false);
        } catch (Throwable th) {
            th.printStackTrace();
            callback.onComplete();
        }
    }

    public final void notifyDetailsAsync(final String productId, com.android.billingclient.api.c result,
                                         List<com.android.billingclient.api.d> details,
                                         DetailsCallback callback) {
        postToUi(() -> notifyProductDetails(result, details, productId, callback));
    }

    /**
     * Only the first item is compared. On a non-zero result, an empty list or a mismatch, the
     * callback is not called at all.
     */
    public static void notifyProductDetails(com.android.billingclient.api.c result,
                                            List<com.android.billingclient.api.d> infos,
                                            String productId, DetailsCallback callback) {
        if (result.b() == 0 && !infos.isEmpty()) {
            com.android.billingclient.api.d item = infos.get(0);
            if (item.b().equals(productId)) {
                if (callback != null) {
                    callback.onDetails(item);
                }
            }
        }
    }

    /**
     * Reads both counts through their getters, so the first call loads them from preferences.
     */
    public boolean hasPendingWork() {
        return getUnconsumedCount() > 0 || getUnacknowledgedCount() > 0;
    }

    /**
     * On a ready client, the callback runs at once. Otherwise a new client is built with this
     * activity passed to c(...), the callback is parked in pendingAction, and a ConnectListener is
     * handed to i(...); that listener later runs the parked callback or sends it to onFailure.
     */
    private void connectBilling(ConnectionCallback callback, boolean showPending) {
        try {
            if (isBillingReady()) {
                if (callback != null) {
                    callback.onConnected(billingClient);
                }
            } else {
                if (showPending) {
                    showLoading(getString(R.string.msg_setup_billing), false);
                }
                // New client; the pending action runs once the setup result arrives
                billingClient = i8.f(this).b().c(this).a();
                // Only one callback can wait at a time, so another connectBilling before the setup
                // result replaces it with its own.
                pendingAction = callback;
                billingClient.i(new ConnectListener(this, showPending));
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * One ConfirmDialog is created on first use and then reused. Its click opens the subscription
     * screen through FolderUtils.openSubscriptions.
     */
    public void showExpiredDialog(final String productId) {
        try {
            if (expiredDialog == null) {
                expiredDialog = new ConfirmDialog(this);
            }
            expiredDialog.show(getString(R.string.msg_subs_expired),
                    false,
                    this::onExpiredDialogClick);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onExpiredDialogClick(DialogInterface dialog) {
        try {
            FolderUtils.openSubscriptions(getHostActivity());
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * For a subscription, the offer token comes from findLatestProductId. When the target is a
     * premium subscription and the saved PurchaseRecord is unexpired and not itself a premium
     * subscription, update params carrying its purchaseToken and e(5) are attached. The params
     * then go to bc.e(...) with the host activity. A connection failure does nothing.
     */
    public void launchSubsPurchase(com.android.billingclient.api.d productDetails) {
        try {
            runWithConnection(new ConnectionCallback() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onConnected(i8 bc) {
                    try {
                        List<com.android.billingclient.api.b.b_2> productDetailsParams = new ArrayList<>();
                        com.android.billingclient.api.b.b_2.a params = com.android.billingclient.api.b.b_2.a()
                                .c(productDetails);
                        if (PurchaseManager.getInstance().isSubscription(productDetails.b())) {
                            String offerToken = findLatestProductId(productDetails.d());
                            params.b(offerToken);
                        }
                        productDetailsParams.add(params.a());
                        com.android.billingclient.api.b.a billingFlowParams = com.android.billingclient.api.b.a()
                                .b(productDetailsParams);
                        // An error while reading the saved purchase only drops the update params;
                        // bc.e(...) is still called.
                        try {
                            // Replace the currently owned subscription
                            if (PurchaseManager.getInstance().isPremiumSubscription(productDetails.b())) {
                                PurchaseRecord pp = PurchaseManager.getInstance().getSavedPurchase(getHostActivity());
                                if (pp != null && !pp.isExpired() && !PurchaseManager.getInstance().isPremiumSubscription(pp.productId)) {
                                    billingFlowParams.c(com.android.billingclient.api.b.c.a()
                                            .e(5)
                                            .b(pp.purchaseToken)
                                            .a());
                                }
                            }
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                        bc.e(getHostActivity(), billingFlowParams.a());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On the main screen, a null purchase revokes premium and clears checkRunning, while a real
     * purchase goes through applyPurchase's validity check. On other screens, a non-null purchase
     * is saved directly and onPremiumChanged(true) fires, and null changes nothing. Every path
     * except the revoke path ends in endCheck.
     */
    public final void handleRestore(Purchase purchase) {
        try {
            if (isMainScreen()) {
                if (purchase == null) {
                    revokePremium("MainHandleState");
                    checkRunning = false;
                    return;
                }
                applyPurchase(purchase);
            } else if (purchase != null) {
                savePurchaseState(purchase,
                        purchase.a(),
                        PurchaseManager.getInstance().getProductId(purchase.c()),
                        true,
                        true,
                        true,
                        false);
                onPremiumChanged(true);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        endCheck();
    }

    /**
     * Final step of a check: it frees checkRunning and tells PurchaseManager through
     * notifyCheckFinished.
     */
    public void endCheck() {
        try {
            checkRunning = false;
            PurchaseManager.getInstance().notifyCheckFinished(getHostActivity());
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Saves state only when isPurchaseValid accepts the purchase; otherwise the stored premium
     * state is left as it was.
     */
    public final void applyPurchase(Purchase purchase) {
        try {
            if (PurchaseManager.getInstance().isPurchaseValid(getHostActivity(),
                    purchase)) {
                savePurchaseState(purchase, purchase.a(),
                        PurchaseManager.getInstance().getProductId(purchase.c()),
                        true, true, true, false);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Marks the pass busy and counts the purchase as pending before the request, so hasPendingWork
     * stays true until handlePurchase lowers the count. Subscriptions count as unacknowledged and
     * other products as unconsumed.
     */
    private void startPurchaseVerify(Purchase purchase) {
        try {
            purchaseBusy = true;
            updatePendingCount(PurchaseManager.getInstance().isSubscription(PurchaseManager.getInstance().getProductId(purchase.c())), 1);
            runWithConnection(new VerifyPurchaseStep(this, purchase), true);
        } catch (Throwable th) {
            th.printStackTrace();
            purchaseBusy = false;
        }
    }

    public void verifyPurchaseAsync(Purchase purchase) {
        postToUi(() -> startPurchaseVerify(purchase));
    }

    /**
     * Does nothing unless premiumProduct is true. is_premium_version stores forcePremium, and
     * info_purchase_premium stores purchase.b(), or an empty string when forcePremium is false.
     */
    public final void savePurchaseState(Purchase purchase, final String token,
                                        String productId,
                                        boolean premiumProduct, boolean revoke, boolean forcePremium,
                                        boolean finishCheck) {
        if (premiumProduct) {
            try {
                PurchaseManager.getInstance().setPremiumPurchase(purchase, forcePremium);
                putPrefs(new BooleanPref("is_premium_version", forcePremium),
                        new NamedEntry("info_purchase_premium", forcePremium ? purchase.b() : ""));
                if (finishCheck) {
                    endCheck();
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Verifies the first purchase whose product id equals productId or, for a subscription
     * request, any premium subscription. Without a match, ProductPurchaseStep fetches the product
     * details and passes them to launchSubsPurchase.
     */
    private void handleMatchingPurchase(List<Purchase> list, String productId, boolean isSubs) {
        try {
            boolean was = false;
            if (!list.isEmpty()) {
                for (Purchase purchase : list) {
                    String id = PurchaseManager.getInstance().getProductId(purchase.c());
                    if (id.equals(productId) || (isSubs &&
                            PurchaseManager.getInstance().isPremiumSubscription(id))) {
                        was = true;
                        verifyPurchaseAsync(purchase);
                        break;
                    }
                }
                if (was) {
                    return;
                }
            }
            // Reached for an empty list or when no purchase matched.
            runWithConnection(new ProductPurchaseStep(this, productId), true);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    // Highest-valued pricing phase across all offers
    public final com.android.billingclient.api.d.b findLatestProductDetails(List<com.android.billingclient.api.d.d_2> offerDetails) {
        if (offerDetails == null || offerDetails.isEmpty()) {
            return null;
        }
        com.android.billingclient.api.d.b latest = null;
        for (com.android.billingclient.api.d.d_2 offer : offerDetails) {
            for (com.android.billingclient.api.d.b phase :
                    offer.b().a()) {
                // The strict comparison keeps the first of several equal phases. Example: phase
                // values 0, 999, 999 return the first 999; a null or empty list returns null.
                if (latest == null || phase.b() >
                        latest.b()) {
                    latest = phase;
                }
            }
        }
        return latest;
    }

    // Offer holding the highest-valued pricing phase; on a tie a single-phase offer wins
    public final String findLatestProductId(List<com.android.billingclient.api.d.d_2> offerDetails) {
        if (offerDetails == null || offerDetails.isEmpty()) {
            return "";
        }
        long latest = -1;
        String latestProdId = "";
        for (com.android.billingclient.api.d.d_2 offer : offerDetails) {
            for (com.android.billingclient.api.d.b phase :
                    offer.b().a()) {
                // Example: offer A has phases 0 and 500, then offer B has a single 500 phase. A
                // wins at 0 and at 500, B takes over on the tie, and B's a() is returned. -1 marks
                // that no phase has been seen yet; with no offers the result is an empty string.
                if (latest == -1 || phase.b() > latest || (phase.b() ==
                        latest && offer.b().a().size() == 1)) {
                    latest = phase.b();
                    latestProdId = offer.a();
                }
            }
        }
        return latestProdId;
    }

    /**
     * Verifies with verifyPurchase(..., true) and lowers the pending count of the purchase's type
     * by one. It then saves through savePurchaseState with the last argument true, so for a
     * premium product the check also ends there. onPremiumChanged fires only when verification
     * passed, and it receives whether the product is premium.
     */
    public final synchronized void handlePurchase(Purchase purchase, boolean finishCheck) {
        try {
            String productId = PurchaseManager.getInstance().getProductId(purchase.c());
            boolean premiumProduct = PurchaseManager.getInstance().isPremiumProduct(productId);
            final String token = purchase.a();
            boolean forcePremium = PurchaseManager.getInstance().verifyPurchase(getHostActivity(), productId, token, true);
            updatePendingCount(PurchaseManager.getInstance().isSubscription(productId), -1);
            savePurchaseState(purchase, token, productId, premiumProduct, finishCheck,
                    forcePremium, true);
            if (forcePremium) {
                onPremiumChanged(premiumProduct);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The field and the live_wp_current_id_album preference are updated together.
     */
    public void setCurrentAlbumId(long currentAlbumId) {
        this.currentAlbumId = currentAlbumId;
        putPrefLong("live_wp_current_id_album", this.currentAlbumId);
    }

    public long getCurrentAlbumId() {
        // -2 triggers a single load; -1 is returned when nothing is stored.
        if (currentAlbumId == -2) {
            currentAlbumId = getPrefLong("live_wp_current_id_album", -1);
        }
        return currentAlbumId;
    }

    /**
     * A negative field means the value is not loaded yet, so the stored value is read. If the read
     * throws, -1 is returned and the next call tries again.
     */
    public final int getUnconsumedCount() {
        try {
            if (unconsumedCount < 0) {
                unconsumedCount = getPrefInt("num_item_need_consume");
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return unconsumedCount;
    }

    /**
     * Same lazy load as getUnconsumedCount, for the num_item_need_acknowledge key.
     */
    public final int getUnacknowledgedCount() {
        try {
            if (unacknowledgedCount < 0) {
                unacknowledgedCount = getPrefInt("num_item_need_acknowledge");
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return unacknowledgedCount;
    }

    /**
     * Replaces the count outright, unlike updatePendingCount. onOwnedPurchasesQueried sets it to
     * the size of the "inapp" list.
     */
    public final synchronized void setUnconsumedCount(int unconsumedCount) {
        try {
            this.unconsumedCount = unconsumedCount;
            putPrefInt("num_item_need_consume", this.unconsumedCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears premium in PurchaseManager and runs the onPremiumExpired hook. It then resets the
     * album id and the stored premium, expiry and album preferences before showing the expired
     * dialog.
     */
    public final void revokePremium(String message) {
        PurchaseManager.getInstance().setPremiumPurchase(null, false);
        onPremiumExpired();
        currentAlbumId = -1;
        putPrefs(
                new BooleanPref("is_premium_version", false),
                new NamedEntry("info_purchase_premium", ""),
                new LongEntry("expiry_time_premium", 0L),
                new LongEntry("live_wp_current_id_album", -1L));
        showExpiredDialog(message);
    }

    /** Runs while the live album is still current, just before premium's end clears it. */
    public void onPremiumExpired() {
    }

    @Override
    public void onDestroy() {
        // The client is ended before the activity itself is torn down.
        endConnection();
        super.onDestroy();
    }

    /**
     * onConnected gets the client after isBillingReady or a successful setup. onFailure runs when
     * setup fails, when ConnectListener.b() is called, or when posting the connect step throws.
     */
    public interface ConnectionCallback {
        void onConnected(i8 bc);

        void onFailure();
    }

    /**
     * Fired at most once per queryProductDetails call, and only for a matching product.
     */
    public interface DetailsCallback {
        void onDetails(com.android.billingclient.api.d info);
    }
}
