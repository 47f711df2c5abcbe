/*
 * Runs purchase flows end to end through PlatformPlugin. A local HttpServer stands as the receipt
 * verifier, recording each request's headers, query and JSON body and answering with the status
 * and body the test last set. BillingClient pays only for purchases a test adds to APPROVED, and
 * takes its catalogue from a temporary JSON file. setUp points system properties at both,
 * initializes the plugin and its purchases service, and waits for background threads. Tests then
 * check events, recorded requests, owned purchases and the "platform_purchases" shared
 * preferences.
 */
package com.melvanex.platform

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Purchases jobs J10-J13 through PlatformPlugin, the billing stand-in made paid, and a local receipt server. */
@RunWith(RobolectricTestRunner::class)
class PurchasesServiceTest {
    /**
     * Headers, the raw query string (null when there is none) and the parsed body of one
     * verification request.
     */
    class Request(val headers: Headers, val query: String?, val body: JSONObject)

    /**
     * Copy-on-write, because the server's thread adds while the test thread reads and counts.
     */
    private val requests = java.util.concurrent.CopyOnWriteArrayList<Request>()
    /**
     * Volatile because the server's thread reads the status and body that tests change between
     * purchases.
     */
    @Volatile private var status = 200
    @Volatile private var answer = "{}"
    /**
     * Port 0 picks a free port, which setUp reads back through server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Every request body is parsed as JSON, so a non-JSON body throws in the handler and gets
        // no response.
        createContext("/v4/receipts/google") { ex ->
            requests += Request(ex.requestHeaders, ex.requestURI.query, JSONObject(ex.requestBody.readBytes().decodeToString()))
            val bytes = answer.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private lateinit var h: PluginHarness

    @Before
    fun setUp() {
        // Catalogue with gems and coins as inapp and vip as subs; coins has no description.
        val catalogue = File.createTempFile("products", ".json").apply {
            deleteOnExit()
            writeText("""[{"productId":"gems","type":"inapp","title":"Gems","description":"100 gems","price":"${'$'}0.99","priceMicros":990000,"currency":"USD"},
                {"productId":"coins","type":"inapp","title":"Coins","price":"${'$'}1.99","priceMicros":1990000,"currency":"USD"},
                {"productId":"vip","type":"subs","title":"VIP","price":"${'$'}4.99","priceMicros":4990000,"currency":"USD"}]""")
        }
        // Set before the harness is built, so initialize and the catalogue query see this test's
        // file and port.
        System.setProperty("billing.products", catalogue.path)
        System.setProperty("receipts.verifier.address", "http://127.0.0.1:${server.address.port}")
        // APPROVED is static: clearing it keeps purchases approved by an earlier test from paying
        // here.
        BillingClient.APPROVED.clear()
        h = PluginHarness()
        h.initialize()
        // "unknown" is not in the catalogue and later drops out of the product list; only gems is
        // consumable. The wait after this call ends when no thread of an anonymous class from
        // kotlin.concurrent, as kotlin's thread() creates, is alive.
        h.call("purchases_initialize", mapOf(
            "itemIdList" to listOf("gems", "coins", "vip", "unknown"), "consumableItemIdList" to listOf("gems"),
            "enabledServices" to listOf("svc"), "startPurchaseTimeout" to 1000, "deviceId" to "device-1"
        ))
        // The first owned-purchases query (and the ad id fetch) run on their own threads: let them end.
        assertTrue(h.idleUntil(20000) { Thread.getAllStackTraces().keys.none { it.javaClass.name.startsWith("kotlin.concurrent") } })
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * Each order id gives token "tok-<order>" and signature "sig-<order>"; the purchase starts
     * unacknowledged.
     */
    private fun purchase(sku: String, order: String) = Purchase(
        """{"orderId":"$order","packageName":"pkg","productId":"$sku","purchaseTime":1000,"purchaseState":0,"purchaseToken":"tok-$order","acknowledged":false}""",
        "sig-$order"
    )

    private fun buy(sku: String) = h.call("purchases_buyProduct", mapOf("itemId" to sku, "placement" to "shop"))

    /** Waits for the n-th event of that name. */
    private fun event(name: String, n: Int = 1): Map<*, *> {
        // Fails with the event name as message after 20 s; n counts from 1, e.g. n = 2 takes the
        // second matching event.
        assertTrue(name, h.idleUntil(20000) { h.purchaseEvents.count { it["event"] == name } >= n })
        return h.purchaseEvents.filter { it["event"] == name }[n - 1]
    }

    /**
     * Reads the plugin's private purchasesService field through reflection.
     */
    private val service get() = PlatformPlugin::class.java.getDeclaredField("purchasesService").apply { isAccessible = true }.get(h.plugin) as PurchasesService
    private val prefs get() = h.activity.getSharedPreferences("platform_purchases", 0)
    private fun unfinished() = prefs.getStringSet("unfinished", emptySet())!!

    /**
     * Relies on queryPurchasesAsync calling back before it returns, as this BillingClient does;
     * otherwise the !! throws.
     */
    private fun owned(): List<Purchase> {
        var owned: List<Purchase>? = null
        service.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build()) { _, list -> owned = list }
        return owned!!
    }

    @Test
    fun consumableIsVerifiedAcknowledgedReportedRestoredAndFinished() {
        val products = h.call("purchases_getProductsList").value as List<*>
        // Catalogue order, with "unknown" left out.
        assertEquals(listOf("gems", "coins", "vip"), products.map { (it as Map<*, *>)["id"] })
        // priceMicros reaches Dart as a Long.
        assertEquals(mapOf("id" to "gems", "title" to "Gems", "description" to "100 gems", "price" to "$0.99",
            "priceMicros" to 990000L, "currency" to "USD", "type" to "inapp"), products[0])

        // Approving A1 makes the next gems flow end OK with this purchase.
        BillingClient.APPROVED += purchase("gems", "A1")
        // The header and payload set here must reappear in the verification request checked below.
        h.call("networking_setPlatformHeaders", mapOf("X-Game" to "a b"))
        h.call("purchases_setPayload", mapOf("keys" to listOf("level"), "values" to listOf("7")))
        buy("gems")
        assertEquals("A1", event("purchases_purchaseSuccess")["orderId"])
        // Exactly two events, payment first, then success after verification.
        assertEquals(listOf("purchases_paymentOk", "purchases_purchaseSuccess"), h.purchaseEvents.map { it["event"] })
        val request = requests.single()
        assertEquals("a b", request.headers.getFirst("X-Game"))
        // The query carries the enabledServices given to purchases_initialize.
        assertEquals("enabledServices=svc", request.query)
        assertEquals("7", request.body.getJSONObject("customMap").getString("level"))
        // clientId is the deviceId from purchases_initialize.
        assertEquals(listOf("sig-A1", "tok-A1", "device-1"), listOf("signature", "token", "clientId").map { request.body.getString(it) })
        // Verified and acknowledged, but still owned: the consumable is not consumed before
        // finishTransaction.
        assertTrue(owned().single().originalJson.contains("\"acknowledged\":true"))

        h.call("purchases_restorePurchases")
        val restored = event("purchases_restoreFinished")
        assertEquals(true, restored["success"])
        assertEquals("A1", ((restored["purchases"] as List<*>).single() as Map<*, *>)["orderId"])

        // The product id stays in "unfinished" until Dart finishes the transaction.
        assertEquals(setOf("gems"), unfinished())
        h.call("purchases_finishTransaction", mapOf("productId" to "gems", "transactionId" to "A1"))
        assertTrue(h.idleUntil { unfinished().isEmpty() })
        // Finishing a consumable consumes it, so nothing is owned any more.
        assertTrue(owned().isEmpty())
    }

    @Test
    fun unpaidUnknownRefusedAndUnansweredPurchases() {
        // Nothing approved, so the flow ends USER_CANCELED, which Dart sees as PURCHASE_CANCELLED.
        buy("gems")
        assertEquals("PURCHASE_CANCELLED", event("purchases_purchaseError")["errorCode"])
        // "nope" is not in the catalogue, so no billing flow starts; this is the second error
        // event.
        buy("nope")
        assertEquals("PRODUCT_NOT_FOUND", event("purchases_purchaseError", 2)["errorCode"])

        // A 400 answer refuses the receipt, and the server's message becomes errorMessage.
        status = 400
        answer = """{"message":"bad receipt"}"""
        BillingClient.APPROVED += purchase("gems", "B1")
        buy("gems")
        val refused = event("purchases_purchaseError", 3)
        assertEquals(listOf("RECEIPT_INVALID", "bad receipt"), listOf(refused["errorCode"], refused["errorMessage"]))

        // A 500 answer gets retried: at least two requests for C1 arrive, the purchase is kept
        // under the "pr" preference, and no success is reported.
        status = 500
        BillingClient.APPROVED += purchase("coins", "C1")
        buy("coins")
        assertTrue(h.idleUntil(20000) { requests.count { it.body.getString("orderId") == "C1" } >= 2 })
        assertTrue(prefs.getString("pr", "")!!.contains("C1"))
        assertTrue(h.purchaseEvents.none { it["event"] == "purchases_purchaseSuccess" })
    }

    @Test
    fun aRecreatedActivityTakesOverTheBillingFlows() {
        // A configuration-change detach and reattach must hand the new activity to the purchases
        // service.
        h.plugin.onDetachedFromActivityForConfigChanges()
        val recreated = Robolectric.buildActivity(Activity::class.java).setup().get()
        h.plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(recreated))
        assertSame(recreated, service.activity)
    }

    @Test
    fun handlerBranches() {
        // Code 6 is ERROR. A failed purchase update sends nothing here, while a failed restore
        // sends restoreFinished with success false, so exactly one event exists.
        service.handler.handlePurchasesUpdate(6, emptyList(), isPurchaseRestore = false)
        service.handler.handlePurchasesUpdate(6, emptyList(), isPurchaseRestore = true)
        assertEquals(false, event("purchases_restoreFinished")["success"])
        assertEquals(1, h.purchaseEvents.size)

        // Already verified and finished: a restore reports it without verifying it again.
        BillingClient.APPROVED += purchase("coins", "D1")
        buy("coins")
        event("purchases_purchaseSuccess")
        h.call("purchases_finishTransaction", mapOf("productId" to "coins", "transactionId" to "D1"))
        assertTrue(h.idleUntil { unfinished().isEmpty() })
        h.call("purchases_restorePurchases")
        assertEquals("D1", ((event("purchases_restoreFinished", 2)["purchases"] as List<*>).single() as Map<*, *>)["orderId"])
        // D1 reached the server once, from its purchase; the restore did not send it again.
        assertEquals(1, requests.count { it.body.getString("orderId") == "D1" })

        // A subscription takes its expiry from the server's answer.
        answer = """{"expireTime":4102444800000}"""
        BillingClient.APPROVED += purchase("vip", "E1")
        buy("vip")
        assertEquals(4102444800000L, event("purchases_purchaseSuccess", 2)["expireTime"])
        // itemType follows the catalogue type of vip.
        assertEquals("subs", requests.last().body.getString("itemType"))
        // Only vip is unfinished; coins was finished above.
        assertEquals(setOf("vip"), unfinished())
    }
}
