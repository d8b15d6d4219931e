// Stand-in for the Play Billing library's ConsumeParams (obfuscated name id), which can't be had
// here.
package viet.dev.apps.wpchangerpro;

public class id {

    final String purchaseToken;

    private id(String purchaseToken) {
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

        public id a() {
            return new id(purchaseToken);
        }
    }
}
