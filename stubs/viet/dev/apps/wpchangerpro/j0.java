// Stand-in for the Play Billing library's AcknowledgePurchaseParams (obfuscated name j0), which
// can't be had here.
package viet.dev.apps.wpchangerpro;

public class j0 {

    final String purchaseToken;

    private j0(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static a b() {
        return new a();
    }

    public static class a {

        private String purchaseToken;

        // Purchase token
        public a b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public j0 a() {
            return new j0(purchaseToken);
        }
    }
}
