/*
 * Adds no logic of its own: subscriptions go through the same validatePurchase call, with the
 * silent and restored flags passed unchanged.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.google.PurchaseCompat

/** Validates subscriptions through the [PurchaseVerifier]. */
internal class SubscriptionVerifier(private val purchaseVerifier: PurchaseVerifier) {
    suspend fun validateSubscription(purchase: PurchaseCompat, isSilent: Boolean, purchaseIsRestored: Boolean) =
        purchaseVerifier.validatePurchase(purchase, isSilent, purchaseIsRestored)
}
