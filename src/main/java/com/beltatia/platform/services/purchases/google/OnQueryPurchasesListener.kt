package com.beltatia.platform.services.purchases.google

/** Receives the owned purchases that a [PurchaseQuery] found. */
fun interface OnQueryPurchasesListener {
    fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>)
}
