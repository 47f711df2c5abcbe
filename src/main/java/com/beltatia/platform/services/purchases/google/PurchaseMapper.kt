/*
 * Turns Play Billing purchases and stored JSON strings into PurchaseCompat objects, and turns a
 * PurchaseCompat back into a small JSON string. mapToDomain and mapFromString both go through
 * createPurchase, which parses the receipt JSON and reads each field with a default. mapToString
 * writes only the receipt, signature and item type. So a string it produced comes back from
 * mapFromString with an empty currency code.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.Purchase
import com.eldatec.libs.core.Logger
import org.json.JSONException
import org.json.JSONObject

@SuppressWarnings("TooManyFunctions")
internal object PurchaseMapper {
    /**
     * Keys of the stored string form, shared by mapToString and mapFromString; changing one breaks
     * reading of strings already saved.
     */
    private const val STRINGFIED_ORIGINAL_JSON = "originalJson"

    private const val STRINGFIED_SIGNATURE = "signature"

    /**
     * Only read, never written, through optString, so a missing key yields an empty string rather
     * than an error.
     */
    private const val STRINGFIED_CURRENCY_CODE = "currencyCode"

    private const val STRINGFIED_ITEM_TYPE = "itemType"

    /**
     * Returns null when the purchase's originalJson is not valid JSON; passing the Purchase itself
     * lets createPurchase take the sku from its product list.
     */
    fun mapToDomain(
        purchase: Purchase,
        currencyCode: String,
        itemType: String,
        gameProductId: String? = null
    ): PurchaseCompat? {
        return createPurchase(
            signature = purchase.signature,
            originalJson = purchase.originalJson,
            currencyCode = currencyCode,
            itemType = itemType,
            gameProductId = gameProductId,
            originalPurchase = purchase
        )
    }

    fun mapToString(purchase: PurchaseCompat): String {
        try {
            val jsonPurchase = JSONObject()
            jsonPurchase.accumulate(STRINGFIED_ORIGINAL_JSON, purchase.originalJson)
            jsonPurchase.accumulate(STRINGFIED_SIGNATURE, purchase.signature)
            jsonPurchase.accumulate(STRINGFIED_ITEM_TYPE, purchase.itemType)
            return jsonPurchase.toString()
        } catch (e: JSONException) {
            Logger.log("WLSStoreKit", e.toString())
            // A "{}" result later makes mapFromString return null, because its getString calls
            // throw on the missing keys.
            return "{}"
        }
    }

    fun mapFromString(stringfiedPurchase: String): PurchaseCompat? {
        return try {
            val jsonPurchase = JSONObject(stringfiedPurchase)
            // These three keys are required: getString throws JSONException when any is absent,
            // and the catch below turns that into null.
            val itemType = jsonPurchase.getString(STRINGFIED_ITEM_TYPE)
            val originalJson = jsonPurchase.getString(STRINGFIED_ORIGINAL_JSON)
            val signature = jsonPurchase.getString(STRINGFIED_SIGNATURE)
            val currencyCode = jsonPurchase.optString(STRINGFIED_CURRENCY_CODE)

            // No Purchase object is available here, so the sku comes from the receipt's
            // "productId" and gameProductId stays null.
            return createPurchase(signature, originalJson, currencyCode, itemType)
        } catch (e: Exception) {
            Logger.log("WLSStoreKit", e.toString())
            null
        }
    }

    private fun createPurchase(
        signature: String,
        originalJson: String,
        currencyCode: String,
        itemType: String,
        gameProductId: String? = null,
        originalPurchase: Purchase? = null
    ): PurchaseCompat? {
        val json: JSONObject
        try {
            // An unparsable receipt yields null without logging, unlike the two public string
            // mappers.
            json = JSONObject(originalJson)
        } catch (e: JSONException) {
            return null
        }

        // optString, optLong, optInt and optBoolean return "", 0 or false for absent keys, so a
        // sparse receipt still builds an object.
        val orderId: String = json.optString("orderId") ?: ""
        val packageName = json.optString("packageName")
        // With products ["gems_100", "gems_500"] the sku is "gems_100"; the JSON "productId" is
        // used only without a Purchase or when its list is empty.
        val sku = originalPurchase?.products?.firstOrNull() ?: json.optString("productId")
        val purchaseTime = json.optLong("purchaseTime")
        val purchaseState = json.optInt("purchaseState")
        val developerPayload = json.optString("developerPayload")
        val isAcknowledged = json.optBoolean("acknowledged")
        // Prefers "token", then "purchaseToken", then an empty string.
        val purchaseToken = json.optString("token", json.optString("purchaseToken"))

        return PurchaseCompat(
            signature,
            itemType,
            currencyCode,
            orderId,
            packageName,
            sku,
            purchaseTime,
            purchaseState,
            developerPayload,
            isAcknowledged,
            purchaseToken,
            originalJson,
            0,
            gameProductId = gameProductId,
            originalPurchase = originalPurchase
        )
    }

    /**
     * Keeps the text before the first "..": "GPA.12-34..2" gives "GPA.12-34", and an id without
     * ".." is returned whole.
     */
    private fun getOriginalTransactionId(id: String): String {
        return id.split("..")[0]
    }
}
