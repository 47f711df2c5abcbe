/*
 * Wraps the callback-based ReceiptVerifier in a suspending call that yields true for a valid
 * receipt and false for an invalid receipt or a failed verification. Each of the three listener
 * outcomes does three things in order. It reports an event through VerifierEventsSender, tells
 * BillingListener unless the call is silent, and resumes the coroutine once. A valid receipt is
 * also recorded in PurchasedProductsManager and passed to PurchaseAcknowledger, and the success
 * notification runs inside the acknowledger's completion callback.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.google.PurchaseAcknowledger
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * This class is responsible for validating a purchase.
 */
internal class PurchaseVerifier(
    private val receiptVerifier: ReceiptVerifier,
    private val billingListener: BillingListener,
    private val eventsSender: VerifierEventsSender,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val purchaseAcknowledger: PurchaseAcknowledger
) {
    /**
     * Validate the purchase, dispatch the success and acknowledge it
     *
     * @param purchase The purchase to validate
     * @param isSilent A flag representing if error and success callbacks should be suppressed
     * @param purchaseIsRestored A flag representing if the purchase is being restored; restored purchases
     * get the success callback even when silent
     *
     * @return If the purchase was valid or not
     */
    suspend fun validatePurchase(
        purchase: PurchaseCompat,
        isSilent: Boolean,
        purchaseIsRestored: Boolean,
    ) = suspendCoroutine { cont ->
        receiptVerifier.verifyReceipt(purchase, object : ReceiptVerifier.ReceiptValidatorListener {
            override fun onInvalidReceipt(purchase: PurchaseCompat, errorCode: Int, errorMessage: String) {
                eventsSender.sendDeniedEvent(
                    purchase = purchase,
                    silent = isSilent,
                    restore = purchaseIsRestored,
                    code = errorCode,
                    message = errorMessage
                )
                // Silent calls still send the denied event above; only the error callback to
                // BillingListener is suppressed.
                if (!isSilent) {
                    billingListener.onPurchaseError(PurchaseErrorResult(
                        productId = purchase.sku,
                        errorCode = PurchaseErrorType.RECEIPT_INVALID,
                        errorMessage = errorMessage
                    ))
                }
                // Each branch resumes exactly once, because a second resume of the same
                // continuation throws IllegalStateException.
                cont.resume(false)
            }

            override fun onException(exception: Exception) {
                eventsSender.sendFailedEvent(
                    purchase = purchase,
                    silent = isSilent,
                    restore = purchaseIsRestored,
                    throwable = exception
                )
                if (!isSilent) {
                    // An exception without a message falls back to a fixed text, so the error
                    // result always carries a message.
                    billingListener.onPurchaseError(PurchaseErrorResult(
                        productId = purchase.sku,
                        errorCode = PurchaseErrorType.RECEIPT_FAILED_TO_VALIDATE,
                        errorMessage = exception.message ?: "Failed to verify receipt"
                    ))
                }
                cont.resume(false)
            }

            override fun onValidReceipt(purchase: PurchaseCompat) {
                // The purchase is registered as owned before the events and the acknowledgement,
                // so it is already recorded when the success callback fires.
                purchasedProductsManager.addPurchase(purchase)
                eventsSender.sendSuccessEvents(
                    purchase = purchase,
                    silent = isSilent,
                    restore = purchaseIsRestored
                )
                purchaseAcknowledger.acknowledgePurchase(purchase) {
                    // Success is reported when not silent, or when restoring even if silent:
                    // isSilent=true with purchaseIsRestored=true notifies, while isSilent=true
                    // with purchaseIsRestored=false does not.
                    if (!isSilent || purchaseIsRestored) {
                        billingListener.onPurchaseSuccess(
                            purchase.sku,
                            purchase.orderId,
                            purchase.subscriptionExpireTime
                        )
                    }
                }
                // The result does not depend on the acknowledgement: true is resumed as soon as
                // acknowledgePurchase returns, whether or not its callback has run yet.
                cont.resume(true)
            }
        })
    }
}
