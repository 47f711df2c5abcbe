package com.beltatia.platform.services.purchases

/** A failed purchase as reported to the [BillingListener]. */
data class PurchaseErrorResult(val productId: String, val errorCode: PurchaseErrorType, val errorMessage: String)
