// Stand-in for the Play Billing library's BillingClient (obfuscated name i8); the store service
// can't be had here. It answers as for a user who has paid nothing: setup succeeds, purchase
// queries return no purchases, product details come with plain prices, and a launched purchase
// flow ends as cancelled by the user. Every answer is posted to the main looper. Only a test can
// make it report purchases, through setOwnedPurchasesForTest.
package viet.dev.apps.wpchangerpro;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c;
import com.android.billingclient.api.d;
import com.android.billingclient.api.e;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class i8 {

    private static List<Purchase> ownedPurchases = new ArrayList<>();

    private final ea0 purchasesListener;
    private boolean ready = false;

    private i8(ea0 purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /**
     * Test only. Later queries report these purchases (for "subs" and "inapp" alike), and a later
     * purchase flow ends with all of them and response code 0 instead of a cancel. Acknowledging
     * one reports it acknowledged from then on; consuming one removes it. Null or an empty list
     * goes back to reporting nothing.
     */
    public static void setOwnedPurchasesForTest(List<Purchase> purchases) {
        ownedPurchases = purchases == null ? new ArrayList<>() : new ArrayList<>(purchases);
    }

    public static a f(Context context) {
        return new a();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // Acknowledge purchase
    public void a(j0 params, AcknowledgePurchaseResponseListener listener) {
        int responseCode = 8;
        try {
            for (int i = 0; i < ownedPurchases.size(); i++) {
                Purchase purchase = ownedPurchases.get(i);
                if (purchase.e().equals(params.purchaseToken)) {
                    ownedPurchases.set(i, new Purchase(new JSONObject(purchase.b()).put("acknowledged", true).toString(),
                            purchase.a()));
                    responseCode = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final c result = new c(responseCode);
        post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    // Consume
    public void b(id params, ConsumeResponseListener listener) {
        int responseCode = 8;
        Iterator<Purchase> iterator = ownedPurchases.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().e().equals(params.purchaseToken)) {
                iterator.remove();
                responseCode = 0;
            }
        }
        final c result = new c(responseCode);
        post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    // End connection
    public void c() {
        ready = false;
    }

    // Is ready
    public boolean d() {
        return ready;
    }

    // Launch billing flow; the flow itself shows nothing
    public c e(Activity activity, com.android.billingclient.api.b params) {
        final List<Purchase> purchases = ownedPurchases.isEmpty() ? null : new ArrayList<>(ownedPurchases);
        post(() -> purchasesListener.f(new c(purchases == null ? 1 : 0), purchases));
        return new c(0);
    }

    // Query product details: every requested product is found; subscriptions get one offer with
    // one pricing phase
    public void g(e params, ProductDetailsResponseListener listener) {
        final List<d> details = new ArrayList<>();
        for (e.b product : params.products) {
            List<d.d_2> offers = null;
            if ("subs".equals(product.productType)) {
                long micros = "premium_quarterly".equals(product.productId) ? 4990000L : 990000L;
                d.b phase = new d.b(String.format(Locale.US, "$%.2f", micros / 1000000.0), micros);
                offers = Collections.singletonList(new d.d_2("offer-" + product.productId,
                        new d.PricingPhases(Collections.singletonList(phase))));
            }
            details.add(new d(product.productId, offers));
        }
        post(() -> listener.onProductDetailsResponse(new c(0), details));
    }

    // Query purchases
    public void h(ja0 params, PurchasesResponseListener listener) {
        final List<Purchase> purchases = new ArrayList<>(ownedPurchases);
        post(() -> listener.onQueryPurchasesResponse(new c(0), purchases));
    }

    // Start connection; setup always succeeds
    public void i(j8 listener) {
        post(() -> {
            ready = true;
            listener.a(new c(0));
        });
    }

    public static class a {

        private ea0 purchasesListener;

        // Enable pending purchases
        public a b() {
            return this;
        }

        // Purchases updated listener
        public a c(ea0 purchasesListener) {
            this.purchasesListener = purchasesListener;
            return this;
        }

        public i8 a() {
            return new i8(purchasesListener);
        }
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(c billingResult);
    }

    public interface ConsumeResponseListener {
        void onConsumeResponse(c billingResult, String purchaseToken);
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(c billingResult, List<d> productDetails);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(c billingResult, List<Purchase> purchases);
    }
}
