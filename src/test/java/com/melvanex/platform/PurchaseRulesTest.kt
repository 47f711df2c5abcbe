/*
 * Tests PurchaseMapper and RetryHelper directly, without the plugin. It checks mapping a Billing
 * Purchase into the domain model and back through a string, equality of domain purchases, and the
 * retry schedule. The retry test shows that waits double per retry, that work runs off the main
 * thread, and that give-up and reset behave per key.
 */
package com.melvanex.platform

import android.os.Looper
import com.android.billingclient.api.Purchase
import com.beltatia.platform.services.purchases.google.PurchaseMapper
import com.beltatia.platform.services.purchases.google.RetryHelper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of the purchase pipeline: mapping, equality and retries. */
@RunWith(RobolectricTestRunner::class)
class PurchaseRulesTest {
    /**
     * Builds a purchase with state 0 and acknowledged true, mapped with currency USD, item type
     * inapp and game product "game-gems"; !! fails the test if the mapper returns null.
     */
    private fun purchase(order: String, time: Long, token: String = "t") = PurchaseMapper.mapToDomain(
        Purchase("""{"orderId":"$order","packageName":"pkg","productId":"gems","purchaseTime":$time,"purchaseState":0,"purchaseToken":"$token","acknowledged":true}""", "sig"),
        "USD", "inapp", "game-gems"
    )!!

    @Test
    fun mapperRoundTripAndNullCases() {
        val original = purchase("A1", 1000)
        assertEquals(listOf("A1", "pkg", "gems", 1000L, "t", true, "USD", "game-gems"), original.run {
            listOf(orderId, packageName, sku, purchaseTime, token, isAcknowledged, currencyCode, gameProductId)
        })
        val back = PurchaseMapper.mapFromString(PurchaseMapper.mapToString(original))!!
        // After the string round trip, currencyCode comes back as "" and gameProductId as null,
        // while the Billing fields survive unchanged.
        assertEquals(listOf(original.originalJson, "sig", "inapp", "gems", "t", "", null),
            back.run { listOf(originalJson, signature, itemType, sku, token, currencyCode, gameProductId) })

        // Null for an empty object, for a missing signature, and for an originalJson that does not
        // parse.
        assertNull(PurchaseMapper.mapFromString("{}"))
        assertNull(PurchaseMapper.mapFromString("""{"itemType":"inapp","originalJson":"{}"}"""))
        assertNull(PurchaseMapper.mapFromString("""{"itemType":"inapp","originalJson":"not json","signature":"s"}"""))
    }

    @Test
    fun purchasesAreEqualByOrderSkuAndTime() {
        // Only the token differs here, and the purchases are still equal; a different purchaseTime
        // makes them unequal.
        assertEquals(purchase("A1", 1000, "t1"), purchase("A1", 1000, "t2"))
        assertNotEquals(purchase("A1", 1000), purchase("A1", 2000))
    }

    @Test
    fun retryBacksOffOffTheMainThreadAndGivesUp() {
        val helper = RetryHelper(TimeUnit.MILLISECONDS)
        val ran = CountDownLatch(RetryHelper.MAX_RETRIES)
        var onMain = false
        var gaveUp = false
        // One retry per round, then the wait now set for "k". With MILLISECONDS as the unit, the
        // waits are 1, 2, 4, 8 and 16, so MAX_RETRIES is five.
        val waits = (1..RetryHelper.MAX_RETRIES).map {
            // onMain becomes true if any run happened on the main looper; the latch counts the
            // runs.
            helper.retry("k", { onMain = onMain || Looper.myLooper() == Looper.getMainLooper(); ran.countDown() }, { gaveUp = true })
            helper.getRetryIntervalFromCount("k")
        }
        assertEquals(listOf(1L, 2L, 4L, 8L, 16L), waits)
        assertTrue(ran.await(2, TimeUnit.SECONDS))
        assertFalse(onMain || gaveUp)
        // A retry past MAX_RETRIES calls the give-up action before returning, which is why gaveUp
        // can be asserted at once.
        helper.retry("k", {}, { gaveUp = true })
        assertTrue(gaveUp)
        assertEquals(RetryHelper.MAX_RETRIES, helper.getCurrentRetryCount("k"))
        helper.resetWaitTime("k")
        assertEquals(0, helper.getCurrentRetryCount("k"))

        // Ten doublings would exceed the cap, so the wait settles at MAX_WAIT.
        repeat(10) { helper.retryInfinitely("forever") {} }
        assertEquals(RetryHelper.MAX_WAIT, helper.getRetryIntervalFromCount("forever"))
    }
}
