// Stand-in for the Play Billing library's BillingFlowParams (obfuscated name b), which can't be
// had here. The billing stand-in (i8) never reads it, so the builders keep nothing.
package com.android.billingclient.api;

import java.util.List;

public class b {

    public static a a() {
        return new a();
    }

    public static class a {

        // Product details params
        public a b(List<b_2> productDetailsParams) {
            return this;
        }

        // Subscription update params
        public a c(c subscriptionUpdateParams) {
            return this;
        }

        public b a() {
            return new b();
        }
    }

    // ProductDetailsParams
    public static class b_2 {

        public static a a() {
            return new a();
        }

        public static class a {

            // Product details
            public a c(d productDetails) {
                return this;
            }

            // Offer token
            public a b(String offerToken) {
                return this;
            }

            public b_2 a() {
                return new b_2();
            }
        }
    }

    // SubscriptionUpdateParams
    public static class c {

        public static a a() {
            return new a();
        }

        public static class a {

            // Replacement mode
            public a e(int replacementMode) {
                return this;
            }

            // Old purchase token
            public a b(String oldPurchaseToken) {
                return this;
            }

            public c a() {
                return new c();
            }
        }
    }
}
