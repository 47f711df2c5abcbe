/*
 * Fetches owned in-app products and, where the device supports them, subscriptions from
 * BillingClient. It maps each purchase to PurchaseCompat and hands the combined list to the
 * listener. queryPurchases blocks its thread with runBlocking, and each requestByType suspends
 * until the async billing callback resumes it. A failed query throws PurchaseQueryFailedException
 * out of runBlocking. It is logged, reported to analytics when isRestore is set, and the whole
 * query is re-run through retryHelper under the "queryPastPurchases" key. Success resets that
 * key's wait time and clears purchasedProductsManager before the listener is called; run() resets
 * the wait time before its first attempt.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryPurchasesParams
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine

class PurchaseQuery(
    private val billingClient: BillingClient,
    private val billingAnalytics: BillingAnalytics,
    private val listener: OnQueryPurchasesListener,
    private val currencyCode: String,
    private val gameProductId: String?,
    private val retryHelper: RetryHelper,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val isRestore: Boolean
) : Runnable {


    /**
     * Query purchases synchronously.
     */
    internal fun queryPurchases() {
        // Holds this instance's monitor for the whole blocking query, so two calls on the same
        // object run one after the other.
        synchronized(this@PurchaseQuery) {
            try {
                // Blocks the calling thread until both requests finish; an exception passed to
                // resumeWithException is rethrown here and reaches the catch below.
                runBlocking {
                    // The requests run in sequence, so a failed in-app query means subscriptions
                    // are never queried in that attempt.
                    val inAppCompat = requestByType(BillingClient.ProductType.INAPP)
                    // An unsupported feature gives an empty subscription list rather than a
                    // failure.
                    val subPurchases = if (areSubscriptionsSupported()) {
                        requestByType(BillingClient.ProductType.SUBS)
                    } else emptyList()
                    // Runs before the listener is notified, so the purchased-products list is
                    // already cleared when onPurchasesUpdate sees the new list.
                    cleanUp()
                    Logger.warn(this, "Query inventory was successful.")
                    listener.onPurchasesUpdate(BillingClient.BillingResponseCode.OK, inAppCompat + subPurchases)
                }
            } catch (e: PurchaseQueryFailedException) {
                Logger.warn(this@PurchaseQuery, e.message)
                if (isRestore) {
                    // Only restore flows report the failure; a null message is sent as "Unknown".
                    billingAnalytics.onRestoreFailed(e.responseCode, e.message ?: "Unknown")
                }
                // Retries the whole query, both product types, not just the type that failed.
                retryHelper.retryInfinitely("queryPastPurchases") {
                    queryPurchases()
                }
            }

        }
    }

    /**
     * Retrieves purchases of the given type from [BillingClient].
     * @throws PurchaseQueryFailedException
     */
    private suspend fun requestByType(type: String): List<PurchaseCompat> {
        return suspendCancellableCoroutine { continuation ->

            val startTime = System.currentTimeMillis()
            val queryParams = QueryPurchasesParams.newBuilder().setProductType(type).build()

            billingClient.queryPurchasesAsync(
                queryParams,
                object : PurchasesResponseListener {
                    override fun onQueryPurchasesResponse(
                        queryResult: BillingResult,
                        purchases: List<Purchase>
                    ) {
                        Logger.log(this@PurchaseQuery, "Querying $type elapsed time: ${System.currentTimeMillis() - startTime} ms")
                        Logger.log(this@PurchaseQuery, "Querying $type result code: ${BillingResponse.getByCode(queryResult.responseCode).label} res: ${purchases.size}")
                        try {
                            // Any code other than OK fails the whole query; on OK, purchases whose
                            // receipt JSON does not parse are dropped.
                            if (queryResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                val result = mutableListOf<PurchaseCompat>()
                                purchases.forEach {
                                    PurchaseMapper.mapToDomain(it, currencyCode, type, gameProductId)
                                        ?.let {
                                            result.add(it)
                                        }
                                }
                                // Resuming a continuation that is cancelled or already resumed
                                // throws IllegalStateException, so it is resumed only while
                                // active.
                                if (continuation.isActive) continuation.resume(result)
                            } else {
                                if (continuation.isActive)
                                    continuation.resumeWithException(
                                        PurchaseQueryFailedException(
                                            type,
                                            queryResult.responseCode
                                        )
                                    )
                            }
                        } catch (e: IllegalStateException) {
                            Logger.warn(this@PurchaseQuery, e.message)
                            retryHelper.retryInfinitely("queryPastPurchases") {
                                queryPurchases()
                            }
                        }
                    }
                })
        }
    }

    /**
     * Checks if subscriptions are supported by the device.
     */
    private fun areSubscriptionsSupported(): Boolean {
        // Any response code other than OK counts as unsupported.
        val result = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        Logger.log(this@PurchaseQuery, "areSubscriptionsSupported resultCode: ${BillingResponse.getByCode(result.responseCode).label}")
        return result.responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * After querying past purchases, we need to reset the retry
     * sequence and clear the purchased products list.
     */
    private fun cleanUp() {
        // Restarts the retry back-off after a successful query.
        retryHelper.resetWaitTime("queryPastPurchases")
        purchasedProductsManager.clearPurchases()
    }

    override fun run() {
        // Each run starts with a fresh retry wait time, then queries on the thread that calls run.
        retryHelper.resetWaitTime("queryPastPurchases")
        queryPurchases()
    }

    /**
     * Thrown by request when the purchase queries failed.
     */
    inner class PurchaseQueryFailedException(queryType: String, val responseCode: Int)
        : Exception("Failed to query $queryType code:${BillingResponse.getByCode(responseCode).label}")

}
