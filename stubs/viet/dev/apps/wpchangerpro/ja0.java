// Stand-in for the Play Billing library's QueryPurchasesParams (obfuscated name ja0), which can't
// be had here. The billing stand-in (i8) reports the same purchases for "subs" and "inapp", so the
// product type is not kept.
package viet.dev.apps.wpchangerpro;

public class ja0 {

    public static a a() {
        return new a();
    }

    public static class a {

        // Product type, "subs" or "inapp"
        public a b(String productType) {
            return this;
        }

        public ja0 a() {
            return new ja0();
        }
    }
}
