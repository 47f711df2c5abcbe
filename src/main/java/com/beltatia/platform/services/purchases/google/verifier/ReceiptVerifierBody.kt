package com.beltatia.platform.services.purchases.google.verifier

/** The receipt sent to the verification server as JSON. */
internal data class ReceiptVerifierBody(
    val developerPayload: String,
    val itemType: String,
    val orderId: String,
    val originalJson: String,
    val packageName: String,
    val signature: String,
    val sku: String,
    val token: String,
    val currencyIso: String,
    val fingerprint: String,
    val clientId: String,
    val advertisingId: String?,
    val deviceModel: String,
    val customMap: Map<String, String>?,
    val customPlayerId: String?
)
