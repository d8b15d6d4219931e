// Stand-in for the Play Billing library's QueryProductDetailsParams (obfuscated name e), which
// can't be had here. Its fields are public so the billing stand-in (i8) can read them.
package com.android.billingclient.api;

import java.util.List;

public class e {

    public final List<b> products;

    private e(List<b> products) {
        this.products = products;
    }

    public static a a() {
        return new a();
    }

    public static class a {

        private List<b> products;

        // Product list
        public a b(List<b> products) {
            this.products = products;
            return this;
        }

        public e a() {
            return new e(products);
        }
    }

    // Product
    public static class b {

        public final String productId;
        public final String productType;

        private b(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        public static a a() {
            return new a();
        }

        public static class a {

            private String productId;
            private String productType;

            // Product id
            public a b(String productId) {
                this.productId = productId;
                return this;
            }

            // Product type, "subs" or "inapp"
            public a c(String productType) {
                this.productType = productType;
                return this;
            }

            public b a() {
                return new b(productId, productType);
            }
        }
    }
}
