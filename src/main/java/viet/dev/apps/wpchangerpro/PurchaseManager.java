package viet.dev.apps.wpchangerpro;

import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;

import org.json.JSONObject;

import java.util.List;

/**
 * Knows the products sold and reads the premium state from the app-wide preferences:
 * "is_premium_version", "info_purchase_premium" (the purchase's original JSON) and
 * "expiry_time_premium". The callers write the first two; this class writes the expiry. There is
 * no server to ask, so a purchase is checked only for what the device can see.
 */
public class PurchaseManager {
    private static final String PREMIUM_WEEKLY = "premium_weekly";
    private static final String PREMIUM_QUARTERLY = "premium_quarterly";
    private static final long DAY = 24L * 60L * 60L * 1000L;

    private static PurchaseManager instance;

    /**
     * Expiry worked out by the last setPremiumPurchase, written by notifyCheckFinished; -1 when
     * nothing waits to be written.
     */
    private long pendingExpiry = -1;

    /**
     * Starts each launch with a fresh manager, so nothing from an earlier session waits to be
     * written.
     */
    public static synchronized void prepare() {
        instance = new PurchaseManager();
    }

    public static synchronized PurchaseManager getInstance() {
        if (instance == null) {
            instance = new PurchaseManager();
        }
        return instance;
    }

    /**
     * The first of the purchase's product ids, or "" when it has none.
     */
    public String getProductId(List<String> productIds) {
        if (productIds == null || productIds.isEmpty()) {
            return "";
        }
        return productIds.get(0);
    }

    public boolean isSubscription(String productId) {
        return PREMIUM_WEEKLY.equals(productId) || PREMIUM_QUARTERLY.equals(productId);
    }

    /**
     * Both subscriptions sold are premium ones.
     */
    public boolean isPremiumSubscription(String productId) {
        return isSubscription(productId);
    }

    public boolean isQuarterly(String productId) {
        return PREMIUM_QUARTERLY.equals(productId);
    }

    /**
     * No one-time premium product is sold: the code names only the two subscriptions.
     */
    public boolean isLifetimeProduct(String productId) {
        return false;
    }

    public boolean isPremiumProduct(String productId) {
        return isSubscription(productId) || isLifetimeProduct(productId);
    }

    /**
     * True when productId should replace current as the subscription kept: anything beats none,
     * and the quarterly plan beats the weekly one.
     */
    public boolean isBetterPurchase(String productId, Purchase current) {
        return current == null || (isQuarterly(productId) && !isQuarterly(getProductId(current.c())));
    }

    /**
     * Checks only what can be seen here: the product is one of ours and the purchase came with a
     * signature (Purchase.a()). afterPurchase is not used.
     */
    public boolean verifyPurchase(Context context, String productId, String signature, boolean afterPurchase) {
        return isPremiumProduct(productId) && !TextUtils.isEmpty(signature);
    }

    /**
     * verifyPurchase, plus a non-empty purchase token.
     */
    public boolean isPurchaseValid(Context context, Purchase purchase) {
        return verifyPurchase(context, getProductId(purchase.c()), purchase.a(), false)
                && !TextUtils.isEmpty(purchase.e());
    }

    /**
     * True when the caller needs no store query: the preferences hold an unexpired premium
     * purchase, or, for the wallpaper service, they hold none at all (it only checks a saved
     * purchase, and would otherwise treat a user who never bought as expired). It never makes one
     * up. callback is not used.
     */
    public boolean restoreFromCache(Context context, boolean fromService, PremiumCallback callback) {
        return isPremium(context) || (fromService && getSavedPurchase(context) == null);
    }

    public boolean isPremium(Context context) {
        PurchaseRecord record = getSavedPurchase(context);
        return record != null && isPremiumProduct(record.productId) && !record.isExpired();
    }

    /**
     * True when the saved premium purchase is a one-time product, so "inapp" is the query to make.
     */
    public boolean shouldQueryInapp(Context context) {
        PurchaseRecord record = getSavedPurchase(context);
        return record != null && isLifetimeProduct(record.productId);
    }

    /**
     * The saved premium purchase, or null when "is_premium_version" is off or
     * "info_purchase_premium" holds no purchase JSON. It may be expired.
     */
    public PurchaseRecord getSavedPurchase(Context context) {
        try {
            PreferencesProvider prefs = PreferencesProvider.getInstance(context);
            String info = prefs.getString("info_purchase_premium");
            if (!prefs.getBoolean("is_premium_version") || TextUtils.isEmpty(info)) {
                return null;
            }
            JSONObject json = new JSONObject(info);
            return new PurchaseRecord(json.optString("productId"), json.optString("purchaseToken"),
                    prefs.getLong("expiry_time_premium"));
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
    }

    /**
     * Called with the check's outcome before its caller saves "is_premium_version" and
     * "info_purchase_premium". A premium purchase lasts one paid period from now; anything else
     * expires at once. notifyCheckFinished writes the expiry.
     */
    public synchronized void setPremiumPurchase(Purchase purchase, boolean premium) {
        if (premium && purchase != null) {
            pendingExpiry = System.currentTimeMillis() + getPeriod(getProductId(purchase.c()));
        } else {
            pendingExpiry = 0;
        }
    }

    /**
     * Writes the expiry from the last setPremiumPurchase, once. A check that saved nothing leaves
     * the stored expiry as it is.
     */
    public synchronized void notifyCheckFinished(Context context) {
        if (pendingExpiry < 0) {
            return;
        }
        PreferencesProvider.getInstance(context).putLong("expiry_time_premium", pendingExpiry);
        pendingExpiry = -1;
    }

    /**
     * After the store confirmed a purchase again, the saved premium purchase lasts one more paid
     * period from now. With none saved, nothing changes.
     */
    public void refreshPremium(Context context) {
        PurchaseRecord record = getSavedPurchase(context);
        if (record != null) {
            PreferencesProvider.getInstance(context).putLong("expiry_time_premium",
                    System.currentTimeMillis() + getPeriod(record.productId));
        }
    }

    // One paid period of a subscription; 0 for any other product
    private long getPeriod(String productId) {
        if (PREMIUM_QUARTERLY.equals(productId)) {
            return 90L * DAY;
        }
        if (PREMIUM_WEEKLY.equals(productId)) {
            return 7L * DAY;
        }
        return 0;
    }
}
