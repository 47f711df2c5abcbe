// Stand-in for Google Play Billing (not served by any reachable registry): only the members the project calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
