/*
 * Turns a billing purchase update into verification work and restore callbacks.
 * handlePurchasesUpdate drops failed responses and sends each purchased entry through
 * processOKPurchase, which reports the payment and then calls validate. validate picks the
 * subscription verifier or the purchase verifier, storing the SKU as an unfinished transaction and
 * sending analytics before verifying, or it records an already verified product directly. The
 * Boolean results from all entries decide the single restore callback.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.verifier.PurchaseVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import com.beltatia.platform.services.purchases.google.verifier.SubscriptionVerifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

internal class UpdatePurchaseHandler(
  private val billingAnalytics: BillingAnalytics,
  private val billingListener: BillingListener,
  private val subscriptionVerifier: SubscriptionVerifier,
  private val purchaseVerifier: PurchaseVerifier,
  private val receiptVerifier: ReceiptVerifier,
  private val purchasedProductsManager: PurchasedProductsManager,
  private val unfinishedTransactionsManager: UnfinishedTransactionsManager,
) {
  fun handlePurchasesUpdate(
    resultCode: Int,
    purchasesList: List<PurchaseCompat>,
    isPurchaseRestore: Boolean,
    isAlreadyOwned: Boolean = false
  ) {
    Logger.log(this, "handlePurchasesUpdate resultCode: ${BillingResponse.getByCode(resultCode).label}")

    // An already-owned update goes on even with a non-OK code; any other failure reports a restore
    // failure only when the update was a restore.
    if (resultCode != BillingClient.BillingResponseCode.OK && !isAlreadyOwned) {
      if (isPurchaseRestore) {
        billingAnalytics.onRestoreFailed(resultCode, "failed")
        billingListener.onPurchasesRestoreFinished(false, emptyList())
      }
      return
    }

    // Unconfined runs the block on the calling thread until its first suspension, so this method
    // returns without waiting for verification.
    CoroutineScope(Dispatchers.Unconfined).launch {
      // One async per purchased entry; awaitAll collects their Boolean results, and entries in any
      // other purchase state are skipped.
      val alteredPurchases = purchasesList
        .filter { it.purchaseState == PurchaseCompat.PURCHASED }.map {
          async { processOKPurchase(it, isPurchaseRestore, isAlreadyOwned) }
        }.awaitAll()
      // A single false fails the whole restore; an empty list has no false, so it reports success
      // with the current purchased products.
      if (isPurchaseRestore && !isAlreadyOwned) {
        if (alteredPurchases.contains(false)) billingListener.onPurchasesRestoreFinished(
          false,
          emptyList()
        )
        else billingListener.onPurchasesRestoreFinished(
          true,
          purchasedProductsManager.purchasedProducts
        )
      }
    }
  }

  private suspend fun processOKPurchase(purchase: PurchaseCompat, isPurchaseRestore: Boolean, isAlreadyOwned: Boolean): Boolean {
    // onPaymentOk fires before verification, so listeners hear of it whatever the outcome.
    billingListener.onPaymentOk(sku = purchase.sku, orderId = purchase.orderId)
    return validate(purchase, isPurchaseRestore, isAlreadyOwned)
  }

  private fun sendPaymentSucceededEvent(purchase: PurchaseCompat, isPurchaseRestore: Boolean) {
    // Restores send no payment-succeeded analytics.
    if (!isPurchaseRestore) billingAnalytics.onPaymentSucceeded(
      purchase.sku,
      purchase.orderId,
      purchase.purchaseTime,
      purchase.gameProductId
    )
  }

  private suspend fun validate(
    purchase: PurchaseCompat,
    isPurchaseRestore: Boolean,
    isAlreadyOwned: Boolean
  ): Boolean =
    when {
      // Subscriptions skip the verified-list check and are verified every time.
      purchase.isSubscription() -> {
        unfinishedTransactionsManager.saveUnfinishedTransaction(purchase.sku)
        sendPaymentSucceededEvent(purchase, isPurchaseRestore)
        subscriptionVerifier.validateSubscription(
          purchase,
          isPurchaseRestore,
          isAlreadyOwned
        )
      }

      else -> {
        // exists tells whether this SKU is among the stored unfinished transactions.
        val exists =
          unfinishedTransactionsManager.getUnfinishedTransactions().contains(purchase.sku)
        val productsToValidate = receiptVerifier.getVerifiedPurchases()
        when {
          // Example: with verified ids [A], a purchase with id B takes this branch, while id A
          // moves on to the next check.
          productsToValidate.any() && !productsToValidate.any { it.id == purchase.id } -> {
            unfinishedTransactionsManager.saveUnfinishedTransaction(purchase.sku)
            sendPaymentSucceededEvent(purchase, isPurchaseRestore)
            purchaseVerifier.validatePurchase(
              purchase,
              isPurchaseRestore,
              isAlreadyOwned
            )
          }

          // Already verified and not pending: record it without verifying again
          productsToValidate.any() && !exists && !isAlreadyOwned -> {
            purchasedProductsManager.addPurchase(purchase)
            true
          }

          else -> {
            // Reached when the verified list is empty, when the SKU is still unfinished, or when
            // isAlreadyOwned is set.
            unfinishedTransactionsManager.saveUnfinishedTransaction(purchase.sku)
            sendPaymentSucceededEvent(purchase, isPurchaseRestore)
            purchaseVerifier.validatePurchase(
              purchase,
              isPurchaseRestore,
              isAlreadyOwned
            )
          }
        }
      }
    }
}
