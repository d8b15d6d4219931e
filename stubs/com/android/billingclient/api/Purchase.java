// Stand-in for the Play Billing library's Purchase, which can't be had here. The billing stand-in
// (i8) never makes one itself; only a test creates them and hands them to
// i8.setOwnedPurchasesForTest.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {

    private final String originalJson;
    private final String signature;
    private final List<String> products;
    private final String purchaseToken;
    private final boolean acknowledged;

    /**
     * originalJson is read for "productId", "purchaseToken" and "acknowledged" (true when absent).
     */
    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        this.originalJson = originalJson;
        this.signature = signature;
        this.products = Collections.singletonList(json.optString("productId"));
        this.purchaseToken = json.optString("purchaseToken");
        this.acknowledged = json.optBoolean("acknowledged", true);
    }

    // Signature
    public String a() {
        return signature;
    }

    // Original JSON
    public String b() {
        return originalJson;
    }

    // Product ids
    public List<String> c() {
        return products;
    }

    // Purchase token
    public String e() {
        return purchaseToken;
    }

    // Acknowledged
    public boolean g() {
        return acknowledged;
    }
}
