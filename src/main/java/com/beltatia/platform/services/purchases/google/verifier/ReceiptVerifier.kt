/*
 * Sends a purchase's receipt to a verification server and tracks it in SharedPreferences. While a
 * purchase is pending it sits in a JSON array of unverified purchases, and once accepted it moves
 * to a separate array of verified purchases. verifyReceipt wraps the caller's listener so that
 * each outcome first records the retry count, cancels and unregisters the running
 * ValidateReceiptTask, and updates the stored lists before forwarding. Each attempt stores the
 * purchase as unverified, builds a request body from the purchase, device data and optional custom
 * payload and player id, then starts a task registered in activeTasks. The task can call back into
 * retryVerifyReceipt, which hands a new attempt to RetryHelper.
 */
package com.beltatia.platform.services.purchases.google.verifier

import android.content.SharedPreferences
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.CustomPlayerIdProvider
import com.beltatia.platform.services.purchases.PayloadBuilder
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.beltatia.platform.services.purchases.google.PurchaseMapper
import com.beltatia.platform.services.purchases.google.RetryHelper
import org.json.JSONArray
import org.json.JSONException

/**
 * This class is responsible for validating a purchase.
 * This is done by calling the verification server.
 */
internal class ReceiptVerifier(
    private val sharedPrefs: SharedPreferences,
    private val server: ReceiptVerifierServer,
    private val deviceId: String,
    private val deviceModel: String,
    internal var enabledServices: List<String>,
    private val debug: Boolean,
    var adId: String?,
    playerIdProvider: CustomPlayerIdProvider?,
    private val retryHelper: RetryHelper
) {
    /**
     * Assigned a non-null provider in init, where a null argument is replaced by EMPTY.
     */
    private var customPlayerIdProvider: CustomPlayerIdProvider? = null
    /**
     * Keyed by purchase; while a key is present, verifyReceipt ignores further requests for that
     * purchase until the task is stopped.
     */
    val activeTasks: MutableMap<PurchaseCompat, ValidateReceiptTask> = HashMap()
    private var payloadBuilder: PayloadBuilder = PayloadBuilder.EMPTY

    /**
     * Read once at construction from a system property, falling back to a built-in default; the
     * request path is appended on each attempt.
     */
    private val serverAddress = System.getProperty("receipts.verifier.address", "https://receipts-verifier.example")

    init {
        setCustomPlayerIdProvider(playerIdProvider)
    }

    @Synchronized
    private fun addUnverifiedPurchase(purchase: PurchaseCompat) {
        try {
            // A missing preference reads as an empty array. Purchases are stored as PurchaseMapper
            // strings and compared by that exact string, so an identical entry is not appended
            // twice.
            val purchasesJson = JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"))
            val purchaseStr = PurchaseMapper.mapToString(purchase)
            var found = false
            repeat(purchasesJson.length()) {
                if (purchasesJson.getString(it) == purchaseStr) {
                    found = true
                    return@repeat
                }
            }
            if (!found) {
                purchasesJson.put(purchaseStr)
                sharedPrefs.edit().putString(SHARED_PREFS_UNVERIFIED_KEY, purchasesJson.toString()).apply()
            }
        } catch (e: Exception) {
            // Debug builds surface storage or JSON failures as RuntimeException; otherwise the
            // failure is only logged and the stored list stays as it was.
            if (debug) {
                throw RuntimeException(e)
            } else {
                Logger.warn(this,e)
            }
        }
    }

    @Synchronized
    private fun addVerifiedPurchase(purchase: PurchaseCompat) {
        // This is a read-modify-write of the verified list. getVerifiedPurchases is synchronized
        // on the same instance, and the lock is reentrant, so calling it here does not block.
        val purchases = getVerifiedPurchases().toMutableList()
        var found = false
        // Duplicates are detected by purchase token only, unlike the unverified list, which
        // compares whole serialized strings.
        purchases.forEach { verifiedPurchase ->
            if (verifiedPurchase.token == purchase.token) {
                found = true
                return@forEach
            }
        }
        if (!found) {
            purchases.add(purchase)
            saveVerifiedPurchases(purchases)
        }
    }

    private fun createVerificationBody(purchase: PurchaseCompat): ReceiptVerifierBody {
        // An empty custom payload map is sent as null rather than as an empty map.
        val customMap = payloadBuilder.onPayloadRequested()?.run {
            if (isEmpty()) {
                null
            } else {
                this
            }
        }
        // customPlayerIdProvider is non-null after init because null is replaced by EMPTY; the
        // safe call only satisfies the nullable type.
        val playerId = customPlayerIdProvider?.onCustomPlayerIdRequested()
        return ReceiptVerifierBody(
            developerPayload = purchase.developerPayload,
            itemType = purchase.itemType,
            orderId = purchase.orderId,
            originalJson = purchase.originalJson,
            packageName = purchase.packageName,
            signature = purchase.signature,
            sku = purchase.sku,
            token = purchase.token,
            currencyIso = purchase.currencyCode,
            fingerprint = "",
            clientId = deviceId,
            advertisingId = adId,
            deviceModel = deviceModel,
            customMap = customMap,
            customPlayerId = playerId
        )
    }

    @Synchronized
    private fun removeUnverifiedPurchase(purchase: PurchaseCompat) {
        try {
            val purchasesJson = JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"))
            val unverifiedPurchases = JSONArray()
            val purchaseStr = PurchaseMapper.mapToString(purchase)
            // Keeps every entry that differs from this purchase's string and drops all matching
            // copies; the array is written back even when nothing matched.
            repeat(purchasesJson.length()) {
                (purchasesJson.getString(it)).also { purchase ->
                    if (purchase != purchaseStr) {
                        unverifiedPurchases.put(purchase)
                    }
                }
            }
            sharedPrefs.edit().putString(SHARED_PREFS_UNVERIFIED_KEY, unverifiedPurchases.toString()).apply()
        } catch (e: Exception) {
            if (debug) {
                throw RuntimeException(e)
            } else {
                Logger.warn(this,e)
            }
        }
    }

    private fun retryVerifyReceipt(info: ValidateReceiptTask.RetryInfo) {
        // RetryHelper receives a new attempt to run and a give-up action. The give-up action
        // reports through info.listener, which for requests from verifyReceipt is the internal
        // listener, so giving up also stops the task.
        retryHelper.retry(
            info.purchase.id,
            { verifyReceiptAttempt(info.purchase, info.listener) },
            {
                info.listener.onException(Exception("The SDK was not able to validate the receipt and " +
                        "it was not able to fix this by retrying. It will try again on the next " +
                        "session or when RestorePurchases is called"))
            }
        )
        // Logs the interval RetryHelper derives from this purchase's retry count, given in seconds
        // per the message.
        Logger.log(this::class.java, "Scheduling validation retry within %d seconds",
            retryHelper.getRetryIntervalFromCount(info.purchase.id))
    }


    @Synchronized
    private fun saveVerifiedPurchases(purchases: List<PurchaseCompat>) {
        try {
            val purchaseJsonArray = JSONArray()
            purchases.forEach {
                purchaseJsonArray.put(PurchaseMapper.mapToString(it))
            }
            sharedPrefs.edit().putString(SHARED_PREFS_VERIFIED_KEY, purchaseJsonArray.toString()).apply()
        } catch (e: Exception) {
            if (debug) {
                throw RuntimeException(e)
            } else {
                Logger.warn(this,e)
            }
        }
    }

    @Synchronized
    private fun startTaskForPurchase(purchase: PurchaseCompat, task: ValidateReceiptTask) {
        // The task is registered before it starts, so it is already in activeTasks if it reports a
        // result at once and the internal listener tries to stop it.
        activeTasks[purchase] = task
        task.startTask()
    }

    @Synchronized
    private fun stopTasksForPurchase(purchase: PurchaseCompat) {
        // A purchase with no entry is a no-op; otherwise the removed task is cancelled.
        activeTasks.remove(purchase)?.cancelTask()
    }

    /**
     * Validate a given purchase through the validation server
     */
    private fun verifyReceiptAttempt(purchase: PurchaseCompat,
                                     listener: ReceiptValidatorListener) {
        Logger.log(this, "Verifying purchase: %s", purchase)
        // The purchase is stored as unverified on every attempt, retries included. The duplicate
        // check keeps a single entry, which is removed only on a valid or invalid verdict.
        addUnverifiedPurchase(purchase)
        // Each attempt gets a fresh SyncData and task, and registering the new task replaces any
        // map entry under the same purchase key.
        val syncData = SyncData()
        val url = "$serverAddress$SERVER_ADDRESS_SUFFIX"
        val verifyTask = ValidateReceiptTask(
            server,
            url,
            enabledServices,
            createVerificationBody(purchase),
            purchase,
            syncData,
            listener,
            this::retryVerifyReceipt
        )
        startTaskForPurchase(purchase, verifyTask)
    }

    /**
     * Get the list of all the verified purchases
     * @return list of PurchaseCompat with all the verified purchases
     */
    @Synchronized
    fun getVerifiedPurchases(): List<PurchaseCompat> {
        return try {
            val purchases = mutableListOf<PurchaseCompat>()
            // Entries for which PurchaseMapper returns null are skipped rather than failing the
            // whole read.
            val purchasesJson = JSONArray((sharedPrefs.getString(SHARED_PREFS_VERIFIED_KEY, "[]")))
            repeat(purchasesJson.length()) { pos ->
                val content = purchasesJson.getString(pos)
                PurchaseMapper.mapFromString(content)?.also { it ->
                    purchases.add(it)
                }
            }
            purchases
        } catch (e: JSONException) {
            // Only JSONException is caught here; outside debug it yields an empty list.
            if (debug) {
                throw RuntimeException(e)
            } else {
                Logger.warn(this,e)
            }
            listOf()
        }
    }

    fun removeAllPurchases() {
        // Clears only the verified list; unverified entries stay stored.
        saveVerifiedPurchases(listOf())
    }

    fun setCustomPlayerIdProvider(provider: CustomPlayerIdProvider?) {
        customPlayerIdProvider = provider ?: CustomPlayerIdProvider.EMPTY
    }

    fun setPayloadBuilder(builder: PayloadBuilder?) {
        payloadBuilder = builder ?: PayloadBuilder.EMPTY
    }

    fun verifyReceipt(purchase: PurchaseCompat, listener: ReceiptValidatorListener) {
        // A purchase that already has a registered task is skipped, and the listener passed in
        // this call then receives no callback.
        if(activeTasks.containsKey(purchase)){
            return
        }
        val internalListener : ReceiptValidatorListener = object : ReceiptValidatorListener {
            override fun onInvalidReceipt(purchase: PurchaseCompat, errorCode: Int, errorMessage: String) {
                // The retry count is copied onto the purchase before forwarding, so the outer
                // listener receives the purchase with its count set. Unlike onException, an
                // invalid verdict also drops the unverified entry.
                purchase.validationRetryCount = retryHelper.getCurrentRetryCount(purchase.id)
                stopTasksForPurchase(purchase)
                removeUnverifiedPurchase(purchase)
                listener.onInvalidReceipt(purchase, errorCode, errorMessage)
            }

            override fun onException(exception: Exception) {
                // Keeps the unverified entry and only stops the task. This callback carries no
                // purchase, so it uses the one given to verifyReceipt.
                purchase.validationRetryCount = retryHelper.getCurrentRetryCount(purchase.id)
                stopTasksForPurchase(purchase)
                listener.onException(exception)
            }

            override fun onValidReceipt(purchase: PurchaseCompat) {
                purchase.validationRetryCount = retryHelper.getCurrentRetryCount(purchase.id)
                // The purchase is added to the verified list before it leaves the unverified list,
                // so it stays in at least one stored list throughout.
                addVerifiedPurchase(purchase)
                stopTasksForPurchase(purchase)
                removeUnverifiedPurchase(purchase)
                listener.onValidReceipt(purchase)
            }
        }
        // Each new request starts from the initial wait, so delays from an earlier verification of
        // the same id do not carry over.
        retryHelper.resetWaitTime(purchase.id)
        verifyReceiptAttempt(purchase, internalListener)
    }

    /**
     * Each verification ends in one of these three outcomes.
     */
    interface ReceiptValidatorListener {
        fun onInvalidReceipt(purchase: PurchaseCompat, errorCode: Int, errorMessage: String)
        fun onException(exception: Exception)
        fun onValidReceipt(purchase: PurchaseCompat)
    }

    companion object {
        /**
         * Separate preference keys for the pending and the accepted purchase lists.
         */
        private const val SHARED_PREFS_UNVERIFIED_KEY = "pr"
        private const val SHARED_PREFS_VERIFIED_KEY = "vr"

        private const val SERVER_ADDRESS_SUFFIX = "/v4/receipts/google"
    }
}
