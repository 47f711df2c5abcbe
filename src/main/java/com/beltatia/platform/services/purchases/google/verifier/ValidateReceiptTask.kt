/*
 * Wraps one ReceiptVerifierServer.verify call and turns its HTTP status into a listener call or a
 * retry request. cancelTask only sets the shared flag, and the answer checks that flag before
 * doing anything, so a request already sent still completes.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.eldatec.libs.secnet.client.HttpResponse

/**
 * One verification request, answered off the main thread: 2xx is valid (expireTime and isFreeTrial
 * taken from the answer when present), 4xx invalid, anything else retried. A cancelled task calls nothing.
 */
internal class ValidateReceiptTask(
    private val server: ReceiptVerifierServer,
    private val url: String,
    private val enabledServices: List<String>,
    private val body: ReceiptVerifierBody,
    private val purchase: PurchaseCompat,
    private val syncData: SyncData,
    private val listener: ReceiptVerifier.ReceiptValidatorListener,
    private val retry: (RetryInfo) -> Unit
) {
    /**
     * Carries what the retry callback needs to send again for the same purchase and listener.
     */
    class RetryInfo(val purchase: PurchaseCompat, val listener: ReceiptVerifier.ReceiptValidatorListener)

    fun startTask() = server.verify(url, enabledServices, body) { if (!syncData.isCancelled) onAnswer(it) }

    fun cancelTask() {
        syncData.isCancelled = true
    }

    private fun onAnswer(response: HttpResponse) {
        // For example, 204 counts as valid and 404 as invalid. 503, 302 and any status outside
        // 200–499 go to the retry callback.
        when (response.statusCode) {
            in 200..299 -> {
                response.bodyAsJson?.let {
                    // optLong and optBoolean fall back to the purchase's current value, so a 2xx
                    // answer without these keys leaves it unchanged.
                    purchase.subscriptionExpireTime = it.optLong("expireTime", purchase.subscriptionExpireTime)
                    purchase.isFreeTrial = it.optBoolean("isFreeTrial", purchase.isFreeTrial)
                }
                listener.onValidReceipt(purchase)
            }
            in 400..499 -> listener.onInvalidReceipt(
                purchase, response.statusCode, response.bodyAsJson?.optString("message") ?: response.getBody().orEmpty()
            )
            else -> retry(RetryInfo(purchase, listener))
        }
    }
}
