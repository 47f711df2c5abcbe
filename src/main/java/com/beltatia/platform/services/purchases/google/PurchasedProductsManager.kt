package com.beltatia.platform.services.purchases.google

/** The verified purchases owned in this session; a purchase added again replaces its older copy. */
class PurchasedProductsManager {
    private val purchases = mutableListOf<PurchaseCompat>()

    val purchasedProducts: List<PurchaseCompat>
        get() = synchronized(purchases) { purchases.toList() }

    fun addPurchase(purchase: PurchaseCompat) = synchronized(purchases) {
        purchases.remove(purchase)
        purchases.add(purchase)
    }

    fun removePurchase(purchase: PurchaseCompat) = synchronized(purchases) { purchases.remove(purchase) }

    fun clearPurchases() = synchronized(purchases) { purchases.clear() }
}
