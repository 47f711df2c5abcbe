/*
 * Builds a BillingClient and its consumer, receipt-verifier and purchase-handler objects in
 * initialize, which must run before any call that uses those lateinit members. Once the connection
 * is set up, product details are fetched one product type at a time in a chained callback and
 * stored in catalogue. Only then does the main thread mark billing ready and launch the buys that
 * were waiting, while owned purchases are queried on a worker thread. Purchase results from the
 * client go to the handler, failures go straight out as error events, and each listener callback
 * leaves through send on the main thread.
 */
package com.melvanex.platform

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.*
import com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED
import com.android.billingclient.api.BillingClient.ProductType.INAPP
import com.android.billingclient.api.BillingClient.ProductType.SUBS
import com.beltatia.platform.DeviceInfo
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.*
import com.beltatia.platform.services.purchases.google.verifier.*
import com.eldatec.libs.core.Logger
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.flutter.plugin.common.EventChannel.EventSink
import kotlin.concurrent.thread

/**
 * Google Play purchases for the plug-in: builds the purchase pipeline and sends each
 * [BillingListener] callback to Dart's event sink on the main thread.
 */
class PurchasesService(
    /** The Activity that billing flows start from; the plug-in sets the new one when it is recreated. */
    var activity: Activity,
    analyticsManager: AnalyticsManager,
    private val eventSink: EventSink?
) : BillingListener {
    private val analytics = BillingAnalytics(analyticsManager)
    private val retryHelper = RetryHelper()
    private val purchasedProducts = PurchasedProductsManager()
    /**
     * Read from the first activity; unfinished transactions and the receipt verifier share this
     * preference file.
     */
    private val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val unfinished = UnfinishedTransactionsManager(prefs)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set only by initialize; reading it earlier throws UninitializedPropertyAccessException, as
     * it does for the other lateinit members below.
     */
    internal lateinit var billingClient: BillingClient
    internal lateinit var handler: UpdatePurchaseHandler
    private lateinit var consumer: PurchaseConsumer
    private lateinit var receiptVerifier: ReceiptVerifier
    /**
     * Written from the product-details callback and read from the main thread and from purchase
     * callbacks, so the write must be visible across threads.
     */
    @Volatile
    private var catalogue = emptyList<ProductDetails>()
    /**
     * Milliseconds a buy may wait for billing to become ready; stays 0 until initialize, so a buy
     * made before it fails almost at once.
     */
    private var startPurchaseTimeout = 0L

    // Main thread only: whether client and details are ready, the buy requests waiting for that
    // (by their timeout) and the sku of the last billing flow.
    private var ready = false
    /**
     * Keyed by each pending buy's own timeout Runnable, so two buys of the same sku get separate
     * entries and each can cancel its own timeout.
     */
    private val waiting = mutableMapOf<Runnable, String>()
    /**
     * Error results from the billing client carry no product, so the sku of the last launched flow
     * is used to name the failed product.
     */
    private var buyingSku = ""

    fun initialize(
        itemIdList: List<String>,
        consumableItemIdList: List<String>?,
        enabledServices: List<String>,
        startPurchaseTimeout: Int,
        deviceId: String
    ) {
        // Widened to Long for Handler.postDelayed.
        this.startPurchaseTimeout = startPurchaseTimeout.toLong()
        billingClient = BillingClient.newBuilder(activity).setListener(::onPurchasesUpdated).enablePendingPurchases().build()
        // A null consumable list becomes empty, so no product is treated as consumable.
        consumer = PurchaseConsumer(consumableItemIdList.orEmpty(), analytics, purchasedProducts, retryHelper)
        // The consumer gets the client through a property rather than its constructor, so this
        // assignment must follow the build above.
        consumer.billingClient = billingClient
        receiptVerifier = ReceiptVerifier(
            prefs, ReceiptVerifierServer(activity.applicationContext), deviceId, DeviceInfo.getDeviceModel(), enabledServices,
            false, null, null, retryHelper
        )
        val purchaseVerifier = PurchaseVerifier(
            receiptVerifier, this, VerifierEventsSender(analytics), purchasedProducts, PurchaseAcknowledger(billingClient)
        )
        handler = UpdatePurchaseHandler(
            analytics, this, SubscriptionVerifier(purchaseVerifier), purchaseVerifier, receiptVerifier, purchasedProducts, unfinished
        )
        // getAdvertisingIdInfo blocks, so it runs on its own thread. A failure is only logged and
        // adId keeps whatever value it had.
        thread {
            try {
                receiptVerifier.adId = AdvertisingIdClient.getAdvertisingIdInfo(activity).id
            } catch (e: Exception) {
                Logger.warn(this, e)
            }
        }
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // On OK, in-app details are fetched first, then subscription details. On any other
                // code only a warning is logged, ready never turns true, and every waiting buy
                // ends with BILLING_NOT_READY when its timeout fires.
                if (result.responseCode == OK) loadProducts(itemIdList, listOf(INAPP, SUBS), emptyList())
                else Logger.warn(this, "Billing setup failed: %s", BillingResponse.getByCode(result.responseCode).label)
            }

            // Only logs; ready, catalogue and waiting are left as they were.
            override fun onBillingServiceDisconnected() = Logger.warn(this, "Billing service disconnected")
        })
    }

    /** Loads the details of [ids] for each of [types] in turn; then buys may start and owned purchases are queried. */
    private fun loadProducts(ids: List<String>, types: List<String>, found: List<ProductDetails>) {
        // Base case of the chain. For example, types [INAPP, SUBS] queries INAPP, recurses with
        // [SUBS] and the in-app details, queries SUBS, then arrives here with both lists joined.
        if (types.isEmpty()) {
            // Stored before the post below, so launches from the waiting list already see the full
            // catalogue.
            catalogue = found
            // ready and waiting belong to the main thread, so they are changed through a post
            // rather than from this callback's thread.
            main.post {
                ready = true
                // Each waiting buy's timeout is cancelled before its flow is launched, so it
                // cannot also report BILLING_NOT_READY. With several waiting, each launch
                // overwrites buyingSku, which ends on the last one.
                waiting.forEach { (expire, sku) -> main.removeCallbacks(expire); launch(sku) }
                // Cleared after the loop, because removing entries while forEach walks the map
                // would throw ConcurrentModificationException.
                waiting.clear()
            }
            // The owned-purchases query starts without waiting for the posted block; its result is
            // passed to the handler with the restore flag off.
            return query(false) { code, list -> handler.handlePurchasesUpdate(code, list, false) }
        }
        // Every id is asked for under the current type only, so the same id list is sent once per
        // type.
        val params = QueryProductDetailsParams.newBuilder().setProductList(ids.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(types[0]).build()
        }).build()
        billingClient.queryProductDetailsAsync(params) { result, details ->
            if (result.responseCode != OK) Logger.warn(this, "Product details failed: %s", result.debugMessage)
            // A failed response is logged but does not stop the chain; the catalogue then lacks
            // that type's products, and their buys end in PRODUCT_NOT_FOUND.
            loadProducts(ids, types.drop(1), found + details)
        }
    }

    private fun query(isRestore: Boolean, listener: OnQueryPurchasesListener) {
        // Each call runs a new PurchaseQuery on a fresh thread.
        thread(block = PurchaseQuery(billingClient, analytics, listener, "", null, retryHelper, purchasedProducts, isRestore)::run)
    }

    /** Formatted price, micros and currency of the one-time offer or the first subscription phase. */
    private fun ProductDetails.price() =
        oneTimePurchaseOfferDetails?.run { Triple(formattedPrice, priceAmountMicros, priceCurrencyCode) }
            ?: subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()
                ?.run { Triple(formattedPrice, priceAmountMicros, priceCurrencyCode) }
            ?: Triple("", 0L, "")

    /**
     * Empty until product loading has finished. Products with neither offer kind report 0 micros
     * and empty price and currency strings.
     */
    fun getProductsList() = catalogue.map {
        val (price, micros, currency) = it.price()
        mapOf(
            "id" to it.productId, "title" to it.title, "description" to it.description, "price" to price,
            "priceMicros" to micros, "currency" to currency, "type" to it.productType
        )
    }

    fun buyProduct(itemId: String, placement: String) {
        // Recorded before readiness is checked, so it is counted even when the buy later fails.
        // Must run on the main thread because it reads ready and touches waiting.
        analytics.onPurchaseRequested(itemId, placement)
        if (ready) return launch(itemId)
        // For example, with a 5000 ms timeout, details that arrive after 2 s make loadProducts
        // cancel this Runnable and launch. If nothing arrives by 5 s, this Runnable reports the
        // error instead.
        val expire = object : Runnable {
            override fun run() {
                // Removes its own entry so a later flush in loadProducts cannot launch a buy that
                // has already failed.
                waiting.remove(this)
                onPurchaseError(PurchaseErrorResult(itemId, PurchaseErrorType.BILLING_NOT_READY, "Billing not ready within $startPurchaseTimeout ms"))
            }
        }
        waiting[expire] = itemId
        main.postDelayed(expire, startPurchaseTimeout)
    }

    private fun launch(itemId: String) {
        // Also covers ids whose details query failed or was never made.
        val details = catalogue.find { it.productId == itemId }
            ?: return onPurchaseError(PurchaseErrorResult(itemId, PurchaseErrorType.PRODUCT_NOT_FOUND, "Unknown product $itemId"))
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
        // Only subscriptions have offer details; they take the first offer's token, while one-time
        // products set none.
        details.subscriptionOfferDetails?.firstOrNull()?.let { params.setOfferToken(it.offerToken) }
        buyingSku = itemId
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params.build())).build())
    }

    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        when (val code = result.responseCode) {
            // The currency comes from the catalogue entry for the purchased product. A purchase
            // with no entry gets empty currency and INAPP type, and purchases the mapper returns
            // null for are dropped.
            OK -> handler.handlePurchasesUpdate(code, purchases.orEmpty().mapNotNull { purchase ->
                val details = catalogue.find { it.productId in purchase.products }
                PurchaseMapper.mapToDomain(purchase, details?.price()?.third ?: "", details?.productType ?: INAPP)
            }, false)
            // The owned purchase is not in this result, so owned purchases are queried again and
            // handed on with isAlreadyOwned set.
            ITEM_ALREADY_OWNED -> query(false) { c, list -> handler.handlePurchasesUpdate(c, list, false, isAlreadyOwned = true) }
            else -> onPurchaseError(PurchaseErrorResult(
                buyingSku,
                if (code == USER_CANCELED) PurchaseErrorType.PURCHASE_CANCELLED else PurchaseErrorType.PURCHASE_FAILED,
                BillingResponse.getByCode(code).label
            ))
        }
    }

    /**
     * Pairs keys and values by position; zip stops at the shorter list, so keys [a, b] with values
     * [1] give {a=1}, and a repeated key keeps its last value.
     */
    fun setPayload(keys: List<String>, values: List<String>) = receiptVerifier.setPayloadBuilder { keys.zip(values).toMap() }

    /**
     * Same query as after loading, with the restore flag set for the query and the handler.
     */
    fun restorePurchases() = query(true) { code, list -> handler.handlePurchasesUpdate(code, list, true) }

    fun finishTransaction(productId: String, transactionId: String) {
        // The purchase must match on both sku and order id; with no match only a warning is logged
        // and no event is sent to Dart.
        val purchase = purchasedProducts.purchasedProducts.find { it.sku == productId && it.orderId == transactionId }
            ?: return Logger.warn(this, "No owned purchase %s/%s to finish", productId, transactionId)
        // The unfinished record is dropped only when consumeProduct calls back, and it is keyed by
        // product id alone.
        consumer.consumeProduct(purchase) { unfinished.removeUnfinishedTransaction(productId) }
    }

    private fun send(event: String, vararg fields: Pair<String, Any?>) {
        // Flutter event sinks are used on the main thread, hence the post; with a null sink the
        // event is dropped.
        main.post { eventSink?.success(mapOf("event" to event, *fields)) }
    }

    override fun onPaymentOk(sku: String, orderId: String) = send("purchases_paymentOk", "sku" to sku, "orderId" to orderId)

    override fun onPurchaseSuccess(sku: String, orderId: String, expireTime: Long) =
        send("purchases_purchaseSuccess", "sku" to sku, "orderId" to orderId, "expireTime" to expireTime)

    /**
     * errorCode is sent as its enum constant name.
     */
    override fun onPurchaseError(error: PurchaseErrorResult) = send(
        "purchases_purchaseError", "productId" to error.productId, "errorCode" to error.errorCode.name, "errorMessage" to error.errorMessage
    )

    override fun onPurchasesRestoreFinished(success: Boolean, purchases: List<PurchaseCompat>) = send(
        "purchases_restoreFinished", "success" to success, "purchases" to purchases.map {
            // Each restored purchase becomes one map; expireTime carries the subscription expiry.
            mapOf("sku" to it.sku, "orderId" to it.orderId, "purchaseTime" to it.purchaseTime, "expireTime" to it.subscriptionExpireTime)
        }
    )

    companion object {
        private const val PREFS = "platform_purchases"
    }
}
