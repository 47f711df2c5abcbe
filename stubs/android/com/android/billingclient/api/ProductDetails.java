// Stand-in for Google Play Billing (not served by any reachable registry): only the members the project calls.
// Built from a catalogue entry: {"productId","type" (inapp|subs),"title","description","price","priceMicros","currency"}.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class ProductDetails {
    private final JSONObject json;
    private final PricingPhase price;

    ProductDetails(JSONObject json) {
        this.json = json;
        this.price = new PricingPhase(json.optString("price"), json.optLong("priceMicros"), json.optString("currency"));
    }

    public String getProductId() { return json.optString("productId"); }

    public String getProductType() { return json.optString("type", BillingClient.ProductType.INAPP); }

    public String getTitle() { return json.optString("title"); }

    public String getDescription() { return json.optString("description"); }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(getProductType()) ? new OneTimePurchaseOfferDetails(price) : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        // Each subscription gets exactly one offer, with token "<productId>:offer" and a single
        // pricing phase at the catalogue price. Play Billing returns the offers and phases
        // configured for the product.
        return BillingClient.ProductType.SUBS.equals(getProductType())
                ? Collections.singletonList(new SubscriptionOfferDetails(getProductId() + ":offer", price)) : null;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final PricingPhase price;

        OneTimePurchaseOfferDetails(PricingPhase price) { this.price = price; }

        public String getFormattedPrice() { return price.getFormattedPrice(); }

        public long getPriceAmountMicros() { return price.getPriceAmountMicros(); }

        public String getPriceCurrencyCode() { return price.getPriceCurrencyCode(); }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases phases;

        SubscriptionOfferDetails(String offerToken, PricingPhase price) {
            this.offerToken = offerToken;
            this.phases = new PricingPhases(Collections.singletonList(price));
        }

        public String getOfferToken() { return offerToken; }

        public PricingPhases getPricingPhases() { return phases; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) { this.list = list; }

        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    public static final class PricingPhase {
        private final String formattedPrice;
        private final long micros;
        private final String currency;

        PricingPhase(String formattedPrice, long micros, String currency) {
            this.formattedPrice = formattedPrice;
            this.micros = micros;
            this.currency = currency;
        }

        public String getFormattedPrice() { return formattedPrice; }

        public long getPriceAmountMicros() { return micros; }

        public String getPriceCurrencyCode() { return currency; }
    }
}
