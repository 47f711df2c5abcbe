// Stand-in for Google Play Billing (not served by any reachable registry): only the members the project calls.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> productDetailsParamsList;

    private BillingFlowParams(List<ProductDetailsParams> list) { this.productDetailsParamsList = list; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<ProductDetailsParams> list;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            this.list = list;
            return this;
        }

        public BillingFlowParams build() { return new BillingFlowParams(list); }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) { this.productDetails = productDetails; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            /** As Play does, a subscription needs one of its offer tokens. */
            public ProductDetailsParams build() {
                if (productDetails.getSubscriptionOfferDetails() != null && offerToken == null) throw new IllegalArgumentException("offerToken is required for subscriptions");
                // The offer token is checked but not kept, unlike Play Billing, which uses it to
                // pick the subscription offer.
                return new ProductDetailsParams(productDetails);
            }
        }
    }
}
