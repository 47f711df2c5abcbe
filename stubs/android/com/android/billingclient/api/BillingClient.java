// Stand-in for Google Play Billing (not served by any reachable registry): only the members the project calls.
// Answers unpaid: every billing flow ends USER_CANCELED and nothing is owned, unless a test put the
// purchase in APPROVED; catalogue from the JSON array file at System property "billing.products".
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingClient {
    /** Purchases whose flow answers OK; filled by tests alone. */
    public static final List<Purchase> APPROVED = new CopyOnWriteArrayList<>();

    private final PurchasesUpdatedListener listener;
    /** Owned purchases by token, with their product type. */
    private final Map<String, Purchase> owned = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, String> ownedTypes = Collections.synchronizedMap(new LinkedHashMap<>());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, unlike Play Billing, which uses it to bind to the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Reports OK at once on the calling thread, where Play Billing answers asynchronously after
     * connecting.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    /**
     * Reads the catalogue file and answers on the calling thread, unlike Play Billing, which
     * queries Google Play asynchronously; a read or parse failure gives DEVELOPER_ERROR.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        final List<ProductDetails> found = new ArrayList<>();
        try {
            final String path = System.getProperty("billing.products");
            final JSONArray catalogue = new JSONArray(path == null ? "[]" : new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
            for (int i = 0; i < catalogue.length(); i++) {
                final ProductDetails details = new ProductDetails(catalogue.getJSONObject(i));
                for (QueryProductDetailsParams.Product p : params.products) {
                    if (p.productId.equals(details.getProductId()) && p.productType.equals(details.getProductType())) found.add(details);
                }
            }
        } catch (Exception e) {
            detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.DEVELOPER_ERROR, e.toString()), found);
            return;
        }
        detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /**
     * Shows no purchase screen and calls the purchases listener before returning: OK with the
     * first approved purchase for the product, ITEM_ALREADY_OWNED if owned, else USER_CANCELED.
     * Play Billing reports the outcome later, after the user acts.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        final String id = details.getProductId();
        Purchase bought = null;
        int code = BillingResponseCode.USER_CANCELED;
        for (Purchase p : owned.values()) if (p.getProducts().contains(id)) code = BillingResponseCode.ITEM_ALREADY_OWNED;
        for (Purchase p : APPROVED) {
            if (code == BillingResponseCode.USER_CANCELED && p.getProducts().contains(id)) {
                bought = p;
                code = BillingResponseCode.OK;
                owned.put(p.getPurchaseToken(), p);
                ownedTypes.put(p.getPurchaseToken(), details.getProductType());
            }
        }
        listener.onPurchasesUpdated(new BillingResult(code), bought == null ? null : Collections.singletonList(bought));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        final List<Purchase> result = new ArrayList<>();
        synchronized (owned) {
            for (Purchase p : owned.values()) if (params.productType.equals(ownedTypes.get(p.getPurchaseToken()))) result.add(p);
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), result);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        final boolean found = owned.remove(params.purchaseToken) != null;
        ownedTypes.remove(params.purchaseToken);
        consumeListener.onConsumeResponse(new BillingResult(found ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        final Purchase p = owned.get(params.purchaseToken);
        if (p != null) {
            try {
                owned.put(params.purchaseToken, new Purchase(new JSONObject(p.getOriginalJson()).put("acknowledged", true).toString(), p.getSignature()));
                code = BillingResponseCode.OK;
            } catch (Exception e) {
                code = BillingResponseCode.ERROR;
            }
        }
        ackListener.onAcknowledgePurchaseResponse(new BillingResult(code));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (listener == null || !pendingPurchases) throw new IllegalArgumentException("A listener and pending purchases are required");
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }
}
