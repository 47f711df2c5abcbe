/*
 * Callbacks a purchase flow uses to report a payment, a completed purchase with its expiry time, a
 * failure, and a finished restore.
 */
package com.beltatia.platform.services.purchases

import com.beltatia.platform.services.purchases.google.PurchaseCompat

/** Outcomes of purchases and restores. */
interface BillingListener {
    fun onPaymentOk(sku: String, orderId: String)
    fun onPurchaseSuccess(sku: String, orderId: String, expireTime: Long)
    fun onPurchaseError(error: PurchaseErrorResult)
    fun onPurchasesRestoreFinished(success: Boolean, purchases: List<PurchaseCompat>)
}
