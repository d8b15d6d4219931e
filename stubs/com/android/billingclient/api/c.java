// Stand-in for the Play Billing library's BillingResult (obfuscated name c), which can't be had
// here. It carries only the response code.
package com.android.billingclient.api;

public class c {

    private final int responseCode;

    public c(int responseCode) {
        this.responseCode = responseCode;
    }

    // Response code: 0 = OK, 1 = cancelled by the user, 8 = item not owned
    public int b() {
        return responseCode;
    }
}
