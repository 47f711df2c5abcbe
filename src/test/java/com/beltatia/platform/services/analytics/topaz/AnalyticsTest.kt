/*
 * Drives analytics through PluginHarness method-channel calls, then through TopazClient directly.
 * Each test starts an HttpServer on a free local port and points the upload URL property at it.
 * The server queues every upload's headers and parsed JSON body and answers with the next queued
 * status code, or 200. Helpers wait for an upload and pull records, events and event names out of
 * its body.
 */
package com.beltatia.platform.services.analytics.topaz

import android.app.Activity
import android.os.Looper
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.beltatia.platform.services.analytics.OnSessionCloseListener
import com.beltatia.platform.services.playerconsent.PlayerConsent
import com.melvanex.platform.PluginHarness
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Analytics jobs through the plug-in, then the Topaz client's rules; uploads go to a local server. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /**
     * One entry per upload received: request headers and the body parsed as JSON.
     */
    private val uploads = LinkedBlockingQueue<Pair<Headers, JSONObject>>()
    /**
     * Status codes for the next uploads, consumed one per upload.
     */
    private val codes = LinkedBlockingQueue<Int>()
    private lateinit var server: HttpServer

    @Before fun startServer() {
        // Port 0 lets the system pick a free port, read back through server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/upload") { ex ->
            uploads.add(ex.requestHeaders to JSONObject(String(ex.requestBody.readBytes())))
            // poll gives null on an empty queue, so 200 is the default; length -1 means no
            // response body.
            ex.sendResponseHeaders(codes.poll() ?: 200, -1)
            ex.close()
        }
        server.start()
        System.setProperty("topaz.upload.url", "http://127.0.0.1:${server.address.port}/upload")
        PluginHarness.resetTopaz()
    }

    @After fun stopServer() {
        server.stop(0)
        // Cleared so the upload URL does not leak into other test classes.
        System.clearProperty("topaz.upload.url")
    }

    /**
     * Waits up to 5 s; a missing upload fails with IllegalStateException("no upload").
     */
    private fun upload() = checkNotNull(uploads.poll(5, TimeUnit.SECONDS)) { "no upload" }
    private fun body() = upload().second
    private fun records(body: JSONObject) = body.getJSONArray("records").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun events(body: JSONObject) = records(body).filter { it.getString("type") == "event" }
    private fun names(body: JSONObject) = events(body).map { it.getString("name") }
    /**
     * Runs the tasks queued on Robolectric's main looper, which otherwise do not run during a
     * test.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun startClient(manualHeader: Boolean = false, listener: OnSessionCloseListener? = null) = TopazClient.init(
        RuntimeEnvironment.getApplication(), SupportedPlatforms.ANDROID, manualHeader, "key", false, listener,
        TopazIdentification("date", "first", "current"))

    @Test fun pluginRunsAnalyticsJobs() {
        val h = PluginHarness()
        // Before initialize, an upload request answers with ANALYTICS_ERROR.
        assertEquals("ANALYTICS_ERROR", h.call("analytics_triggerAllEventsUpload").code)
        h.initialize()
        assertEquals(1, h.call("analytics_numSessions").value)
        assertEquals(true, h.call("analytics_isFirstSession").value)
        val firstInstall = h.call("identification_getFirstInstall").value as Map<*, *>
        // The analytics first install id is the identification service's gameInstallId.
        assertEquals(firstInstall["gameInstallId"], h.call("analytics_firstInstallId").value)

        h.call("analytics_sendEvent", mapOf("eventType" to "level", "eventParameters" to mapOf("n" to 3, "won" to true)))
        // Two one-time calls through the channel plus sendEventOnce through AnalyticsManager still
        // give one tutorial event in the upload below.
        repeat(2) { h.call("analytics_sendEvent", mapOf("eventType" to "tutorial", "oneTimeEvent" to true)) }
        AnalyticsManager.init(h.activity, PlayerConsent.Builder(h.activity).build()).sendEventOnce("tutorial", emptyMap())
        h.call("analytics_triggerAllEventsUpload")
        val (headers, body) = upload()
        assertEquals("player-1", headers.getFirst("Wildlife-Platform-Player-Id"))
        val header = body.getJSONObject("header")
        assertEquals("android-app", header.getString("app_key"))
        assertEquals(firstInstall["gameInstallId"], header.getString("first_install_id"))
        assertEquals("player-1", header.getJSONObject("identifiers").getString("account_id"))
        // Present here because no consent refusal is stored, unlike the GDPR test below.
        assertTrue(header.has("ad_id"))
        assertEquals(listOf("level", "tutorial"), names(body))
        val params = events(body)[0].getJSONObject("attributes")
        // Attribute values arrive as strings: 3 becomes "3" and true becomes "true".
        assertEquals(listOf("3", "true"), listOf(params.get("n"), params.get("won")))

        // Any activity of the app pausing closes the session; resuming opens the next one.
        val other = Robolectric.buildActivity(Activity::class.java).setup()
        other.pause()
        // single() fails unless exactly one analytics event was emitted.
        val closed = h.analyticsEvents.single()
        assertEquals("analytics_session_closed", closed["event"])
        assertTrue(closed["duration_ms"] is Double)
        other.resume()
        assertEquals(2, h.call("analytics_numSessions").value)
    }

    @Test fun refusedPurposeOneUnderGdprKeepsTheAdIdOut() {
        // commit() writes synchronously, so the values exist before the harness starts. Under the
        // IAB TCF preference keys, position one of IABTCF_PurposeConsents is purpose one.
        @Suppress("DEPRECATION")
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", "01").commit()
        val h = PluginHarness()
        h.initialize()
        h.call("analytics_triggerAllEventsUpload")
        assertFalse(body().getJSONObject("header").has("ad_id"))
    }

    @Test fun recordsStayQueuedUntilAnUploadSucceeds() {
        startClient()
        idle()
        // The first upload gets 500 and later ones 200. "a" is kept after the failure and sent
        // again with "b"; after that success only "c" is left.
        codes.add(500)
        TopazClient.tagEvent("a")
        TopazClient.triggerAllEventsUpload()
        assertEquals(listOf("a"), names(body()))
        TopazClient.tagEvent("b")
        TopazClient.triggerAllEventsUpload()
        assertEquals(listOf("a", "b"), names(body()))
        TopazClient.tagEvent("c")
        TopazClient.triggerAllEventsUpload()
        assertEquals(listOf("c"), names(body()))
    }

    @Test fun callsBeforeInitRunAreDeliveredAndManualModeUsesTheCreator() {
        var length = -1.0
        TopazClient.setSessionHeaderCreator { JSONObject().put("custom", "yes") }
        // The tag, screen and identifier calls below run before idle() lets the main looper work.
        // In manual header mode the header comes from the creator, so app_key is absent.
        startClient(manualHeader = true, listener = OnSessionCloseListener { length = it })
        TopazClient.tagEvent("early", mapOf("k" to "v"), listOf("p"))
        TopazClient.tagScreen("menu")
        TopazClient.setValueForIdentifier("id", "42")
        idle()
        TopazClient.close(listOf("q"))
        assertTrue(length >= 0)
        TopazClient.triggerAllEventsUpload()
        val body = body()
        val header = body.getJSONObject("header")
        assertEquals("yes", header.getString("custom"))
        assertFalse(header.has("app_key"))
        assertEquals("42", header.getJSONObject("identifiers").getString("id"))
        val records = records(body)
        assertEquals(listOf("open", "event", "screen", "close"), records.map { it.getString("type") })
        // Profiles follow their records: the event carries "p" and the close record carries "q".
        assertEquals(listOf("p", "q"), listOf(records[1], records[3]).map { it.getJSONArray("profiles").getString(0) })
    }

    @Test fun schedulerUploadsAFullBatch() {
        startClient()
        idle()
        // Reaching BATCH_SIZE events sends an upload without triggerAllEventsUpload.
        repeat(SessionUploadScheduler.BATCH_SIZE) { TopazClient.tagEvent("e$it") }
        assertEquals(SessionUploadScheduler.BATCH_SIZE, names(body()).size)
    }
}
