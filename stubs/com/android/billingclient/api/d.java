// Stand-in for the Play Billing library's ProductDetails (obfuscated name d), which can't be had
// here. The billing stand-in (i8) fills it with plain prices.
package com.android.billingclient.api;

import java.util.List;

public class d {

    private final String productId;
    private final List<d_2> offers;

    public d(String productId, List<d_2> offers) {
        this.productId = productId;
        this.offers = offers;
    }

    // Product id
    public String b() {
        return productId;
    }

    // Subscription offers; null for a one-time product
    public List<d_2> d() {
        return offers;
    }

    // SubscriptionOfferDetails
    public static class d_2 {

        private final String offerToken;
        private final PricingPhases pricingPhases;

        public d_2(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        // Offer token
        public String a() {
            return offerToken;
        }

        public PricingPhases b() {
            return pricingPhases;
        }
    }

    public static class PricingPhases {

        private final List<b> phases;

        public PricingPhases(List<b> phases) {
            this.phases = phases;
        }

        public List<b> a() {
            return phases;
        }
    }

    // PricingPhase
    public static class b {

        final String formattedPrice;
        private final long priceAmountMicros;

        public b(String formattedPrice, long priceAmountMicros) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
        }

        // Formatted price, as the store shows it (EmptyStateFragment)
        public String a() {
            return formattedPrice;
        }

        // Price in micros
        public long b() {
            return priceAmountMicros;
        }
    }
}
