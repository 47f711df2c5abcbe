/*
 * Consumes consumable Google Play purchases through the billing client, and passes non-consumable
 * SKUs straight to the success callback. Tokens with a consume in flight are tracked so a repeat
 * request is skipped and reported to analytics. A successful consume removes the purchase from the
 * purchased-products manager before onSuccess runs. A failed consume is retried with no limit
 * through the retry helper, keyed "consumePurchase". billingClient must be assigned before
 * consumeProduct reaches a consumable SKU.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics

/**
 * Takes care of consuming of the purchases
 */
class PurchaseConsumer(internal var consumableSkus: List<String>,
                       private val billingAnalytics: BillingAnalytics,
                       private val purchasedProductsManager: PurchasedProductsManager,
                       private val retryHelper: RetryHelper) {

    /**
     * Must be set before any consume call, or accessing it throws.
     */
    lateinit var billingClient: BillingClient

    /**
     * Holds tokens whose consume was started and has not yet got a response.
     */
    private val tokensToBeConsumed = mutableSetOf<String>()

    /**
     * Synchronized so the check for a pending token and its insertion happen together for
     * concurrent callers.
     */
    @Synchronized
    private fun consume(purchase: PurchaseCompat,
                        onSuccess: () -> Unit) {

        if (isAlreadyConsuming(purchase.sku, purchase.token)) return

        tokensToBeConsumed.add(purchase.token)

        // Resets the back-off so a new consume starts from the initial wait, not one left over
        // from earlier failures.
        retryHelper.resetWaitTime("consumePurchase")

        val consumeListener = getConsumeListener(purchase, onSuccess)

        consumePurchase(purchase.token, consumeListener)
    }

    fun consumePurchase(purchaseToken: String, onConsumeListener: ConsumeResponseListener) {
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
        billingClient.consumeAsync(params, onConsumeListener)
    }

    fun getConsumeListener(purchase: PurchaseCompat,
                           onSuccess: () -> Unit): ConsumeResponseListener {

        return ConsumeResponseListener { billingResult, _ ->
            Logger.log(purchase, "onConsumeResponse resultCode: ${BillingResponse.getByCode(billingResult.responseCode).label}")

            // Clears the token on every response, success or failure, so a later consume request
            // for it is accepted again.
            tokensToBeConsumed.remove(purchase.token)

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                purchasedProductsManager.removePurchase(purchase)
                billingAnalytics.onConsumeSucceeded(purchase.sku)
                onSuccess()
            } else {
                Logger.log(purchase, "consume failed reason:" + billingResult.debugMessage)
                // The retry calls consumePurchase directly with a new listener, skipping the
                // pending-token check. Removal and onSuccess therefore run only once a later
                // attempt returns OK.
                retryHelper.retryInfinitely("consumePurchase") {
                    consumePurchase(purchase.token, getConsumeListener(purchase, onSuccess))
                }
            }
        }
    }

    private fun isAlreadyConsuming(sku: String, purchaseToken: String): Boolean {
        if (tokensToBeConsumed.contains(purchaseToken)) {
            Logger.log(this, "Token was already scheduled to be consumed - skipping...")
            billingAnalytics.onConsumeFailed(sku, PurchaseErrorType.ALREADY_CONSUMING.errorCode, "Already scheduled to be consumed")
            return true
        }
        return false
    }

    /**
     * A SKU absent from consumableSkus is treated as non-consumable, so an empty list makes every
     * SKU non-consumable.
     */
    private fun isNonConsumable(sku: String): Boolean {
        return !consumableSkus.contains(sku)
    }

    fun consumeProduct(purchase: PurchaseCompat, onSuccess: () -> Unit) {
        // Non-consumable purchases complete at once, without a billing call or analytics event.
        if(isNonConsumable(purchase.sku)) {
            onSuccess.invoke()
            return
        }

        billingAnalytics.onConsumeRequested(purchase.sku, purchase.gameProductId)
        Logger.log(this, "Consuming product; sku=${purchase.sku}")
        consume(purchase, onSuccess)
    }
}
