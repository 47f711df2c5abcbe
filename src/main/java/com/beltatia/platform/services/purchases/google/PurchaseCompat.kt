/*
 * Wraps one Google Play purchase with its Play Billing fields plus app-side state: validation
 * retry count, subscription expiry, trial, upgrade and cancellation data, receipt type and game
 * product id. Only the trailing var fields can change after construction. Equality and hashing are
 * defined by hand, not by the data class.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.Purchase
import com.beltatia.platform.services.purchases.ReceiptType

/**
 * A Google Play purchase
 */
data class PurchaseCompat(
        val signature: String,
        /**
         * acts as a flag for determining whether it is a consumable(inapp) or auto-renewable subscription.
         */
        val itemType: String,
        val currencyCode: String,
        val orderId: String,
        val packageName: String,
        val sku: String,
        val purchaseTime: Long,
        val purchaseState: Int,
        val developerPayload: String,
        val isAcknowledged: Boolean,
        val token: String,
        val originalJson: String,
        var validationRetryCount: Int,
        var subscriptionExpireTime: Long = 0,
        var isFreeTrial: Boolean = false,
        var account: String = "",
        var isUpgraded: Boolean = false,
        var cancellationDateTime: Long = 0,
        var receiptType: ReceiptType = ReceiptType.PRODUCTION,
        var gameProductId: String? = null,
        private val originalPurchase: Purchase?
) {

    companion object {

        const val PURCHASED = 0
        const val CANCELED = 1
        const val REFUNDED = 2
        const val PENDING = 4
    }

    /**
     * Joins order id and token with a slash, so orderId "A" and token "T" give "A/T".
     */
    val id: String
        get() = "$orderId/$token"

    /**
     * Any itemType other than "subs" counts as not a subscription.
     */
    fun isSubscription() = itemType == "subs"

    /**
     * Two objects are equal whenever their hash codes match, so only orderId, sku and purchaseTime
     * take part in the comparison. Token, state and the mutable fields are ignored.
     */
    override fun equals(other: Any?) = other != null && hashCode() == other.hashCode()

    /**
     * Hashes the plain concatenation of the three fields, so orderId "1", sku "a" and purchaseTime
     * 5 hash the string "1a5".
     */
    override fun hashCode() = (orderId + sku + purchaseTime).hashCode()
}
