// Stand-in for the Play Billing library's BillingClientStateListener (obfuscated name j8), which
// can't be had here.
package viet.dev.apps.wpchangerpro;

public interface j8 {

    // Billing setup finished
    void a(com.android.billingclient.api.c billingResult);

    // Billing service disconnected
    void b();
}
