/*
 * Maps each billing step to a fixed event name and passes it to AnalyticsManager.sendEvent. Every
 * parameter goes through send.
 */
package com.beltatia.platform.services.purchases.analytics

import com.beltatia.platform.services.analytics.AnalyticsManager

/** Sends each billing step as an analytics event. */
class BillingAnalytics(private val analyticsManager: AnalyticsManager) {
    /** Null values are left out; the others are sent as text. */
    internal fun send(type: String, vararg params: Pair<String, Any?>) =
        analyticsManager.sendEvent(type, params.filter { it.second != null }.associate { it.first to it.second.toString() })

    fun onPurchaseRequested(sku: String, placement: String) = send("purchase_requested", "sku" to sku, "placement" to placement)

    /**
     * gameProductId may be null, and its key is then missing from the event. purchaseTime 12345
     * goes out as "12345".
     */
    fun onPaymentSucceeded(sku: String, orderId: String, purchaseTime: Long, gameProductId: String?) =
        send("purchase_payment_succeeded", "sku" to sku, "orderId" to orderId, "purchaseTime" to purchaseTime, "gameProductId" to gameProductId)

    /**
     * The numeric code is sent as its decimal text, for example 7 as "7".
     */
    fun onRestoreFailed(code: Int, message: String) = send("purchase_restore_failed", "code" to code, "message" to message)

    fun onConsumeRequested(sku: String, gameProductId: String?) = send("purchase_consume_requested", "sku" to sku, "gameProductId" to gameProductId)

    fun onConsumeSucceeded(sku: String) = send("purchase_consume_succeeded", "sku" to sku)

    /**
     * sku, code and message always appear, since none of them can be null.
     */
    fun onConsumeFailed(sku: String, code: Int, message: String) = send("purchase_consume_failed", "sku" to sku, "code" to code, "message" to message)
}
