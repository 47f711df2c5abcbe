/*
 * Wraps BillingClient.acknowledgePurchase so the caller gets exactly one completion callback,
 * whatever the outcome.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.eldatec.libs.core.Logger

/** Acknowledges a purchase not yet acknowledged, then calls back (a failure is logged). */
class PurchaseAcknowledger(private val billingClient: BillingClient) {
    fun acknowledgePurchase(purchase: PurchaseCompat, onDone: () -> Unit) {
        // When the purchase is already acknowledged, onDone runs at once on the caller's thread
        // and no billing request is made.
        if (purchase.isAcknowledged) return onDone()
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.token).build()
        // onDone follows a failure as well as a success. The response code is only logged, by its
        // BillingResponse label.
        billingClient.acknowledgePurchase(params) { result ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                Logger.warn(this, "Acknowledge of %s failed: %s", purchase.sku, BillingResponse.getByCode(result.responseCode).label)
            }
            onDone()
        }
    }
}
