// Stand-in for the Play Billing library's PurchasesUpdatedListener (obfuscated name ea0), which
// can't be had here.
package viet.dev.apps.wpchangerpro;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface ea0 {

    // Purchases updated; purchases is null when the flow was cancelled
    void f(com.android.billingclient.api.c billingResult, List<Purchase> purchases);
}
