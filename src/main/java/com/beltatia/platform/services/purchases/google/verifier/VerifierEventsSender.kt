/*
 * Builds three event types from one shared field set and sends them through BillingAnalytics.send,
 * which drops null values.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.PurchaseCompat

/** Sends the outcome of each receipt verification as an analytics event. */
internal class VerifierEventsSender(private val analytics: BillingAnalytics) {
    /**
     * expireTime is the purchase's value at the time of sending, which is after a 2xx answer has
     * been applied.
     */
    fun sendSuccessEvents(purchase: PurchaseCompat, silent: Boolean, restore: Boolean) =
        analytics.send("receipt_verified", *fields(purchase, silent, restore), "expireTime" to purchase.subscriptionExpireTime)

    fun sendDeniedEvent(purchase: PurchaseCompat, silent: Boolean, restore: Boolean, code: Int, message: String) =
        analytics.send("receipt_denied", *fields(purchase, silent, restore), "code" to code, "message" to message)

    /**
     * When the throwable has no message, the message key is left out of the event.
     */
    fun sendFailedEvent(purchase: PurchaseCompat, silent: Boolean, restore: Boolean, throwable: Throwable) =
        analytics.send("receipt_failed", *fields(purchase, silent, restore), "message" to throwable.message)

    /**
     * These fields come before each event's own fields. For example, a restored, non-silent
     * purchase on its 2nd retry sends silent "false", restore "true" and retries "2".
     */
    private fun fields(purchase: PurchaseCompat, silent: Boolean, restore: Boolean) = arrayOf(
        "sku" to purchase.sku, "orderId" to purchase.orderId, "silent" to silent, "restore" to restore,
        "retries" to purchase.validationRetryCount
    )
}
