// Stand-in for Google Play Billing (not served by any reachable registry): only the members the project calls.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
