/*
 * Tests HttpRequest against HttpServer instances on 127.0.0.1. Each server echoes the method, URI,
 * port, chosen headers and body as text, and /redirect, /gzip and /missing give redirects, gzip
 * bodies and a 404. The tests check query and header encoding, Basic auth, the body kinds,
 * redirect following, gzip unpacking, error and connection-failure responses, and which thread
 * async callbacks run on. All servers are stopped after each test.
 */
package com.eldatec.libs.secnet.client

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.GZIPOutputStream

/** The HTTP library against servers on 127.0.0.1: each answer tells what the server received. */
@RunWith(RobolectricTestRunner::class)
class HttpClientTest {
    /**
     * Declared before main and other, because server() adds to this list while they are
     * initialized; in any other order the list would still be null.
     */
    private val servers = mutableListOf<HttpServer>()
    /**
     * A second server lets redirects cross to a different port.
     */
    private val main = server()
    private val other = server()

    private fun server(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val h = ex.requestHeaders
            val body = String(ex.requestBody.readAllBytes())
            val (code, answer) = when (ex.requestURI.path) {
                "/redirect" -> { h.getFirst("X-To").let { ex.responseHeaders.add("Location", it) }; (h.getFirst("X-Code")?.toInt() ?: 302) to ByteArray(0) }
                "/gzip" -> { ex.responseHeaders.add("Content-Encoding", "gzip"); 200 to gzip("zipped text") }
                "/missing" -> 404 to "no such thing".toByteArray()
                else -> 200 to ("${ex.requestMethod} ${ex.requestURI} port=${ex.localAddress.port} x=${h.getFirst("X-Test")} " +
                        "auth=${h.getFirst("Authorization")} type=${h.getFirst("Content-Type")} body=$body").toByteArray()
            }
            // -1 means no body; otherwise a fixed length matching the bytes written.
            ex.sendResponseHeaders(code, if (answer.isEmpty()) -1 else answer.size.toLong())
            ex.responseBody.use { it.write(answer) }
        }
        start()
        servers.add(this)
    }

    /**
     * use closes the GZIP stream and writes its trailer before toByteArray reads the bytes.
     */
    private fun gzip(text: String) = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(text.toByteArray()) } }.toByteArray()

    private fun request(path: String, port: Int = main.address.port) =
        HttpRequest.create(RuntimeEnvironment.getApplication()).withUrl("http://127.0.0.1:$port$path")

    private val port get() = main.address.port

    @After
    fun stop() = servers.forEach { it.stop(0) }

    @Test
    fun getSendsQueryParamsEncodedHeadersAndBasicAuth() {
        val response = request("/echo").withQueryParam("q", "a b").withHeader("X-Test", "v 1").withBasicAuth("u", "p").get()
        assertEquals(200, response.statusCode)
        // The space in the query and in the X-Test value both arrive as "+"; the auth value is the
        // Basic header withBasicAuth builds.
        assertEquals("GET /echo?q=a+b port=$port x=v+1 auth=Basic dTpw type=null body=", response.getBody())
    }

    @Test
    fun postSendsStringJsonAndRawBodies() {
        val text = request("/echo").withBody("text").withContentType("text/plain").post()
        assertEquals("POST /echo port=$port x=null auth=null type=text/plain body=text", text.getBody())
        val json = request("/echo").withBody(JSONObject().put("token", "t")).withContentType("application/json").post()
        assertEquals("POST /echo port=$port x=null auth=null type=application/json body={\"token\":\"t\"}", json.getBody())
        // Raw bytes reach the server unchanged.
        val raw = request("/echo").withBody(byteArrayOf(1, 65)).withContentType("application/octet-stream").post()
        assertEquals("POST /echo port=$port x=null auth=null type=application/octet-stream body=\u0001A", raw.getBody())
    }

    @Test
    fun redirectsAreFollowedAndA303IsFetchedWithAGet() {
        val response = request("/redirect").withQueryParam("k", "v")
            .withHeader("X-To", "http://127.0.0.1:${other.address.port}/echo", false).get()
        assertEquals(200, response.statusCode)
        // The target URL has no query, yet k=v reaches the other server, so the request's query
        // parameters are sent again after the redirect.
        assertTrue(response.getBody(), response.getBody()!!.startsWith("GET /echo?k=v port=${other.address.port} "))
        // A 303 after a write is fetched with a GET; the body is not sent again.
        val seeOther = request("/redirect").withHeader("X-To", "/echo", false).withHeader("X-Code", "303", false).withBody("order").post()
        assertTrue(seeOther.getBody(), seeOther.getBody()!!.startsWith("GET /echo port=$port ") && seeOther.getBody()!!.endsWith("body="))
    }

    @Test
    fun gzipBodyIsUnpackedAndErrorsKeepTheirStatusAndBody() {
        assertEquals("zipped text", request("/gzip").get().getBody())
        val missing = request("/missing").get()
        assertEquals(404 to "no such thing", missing.statusCode to missing.getBody())
        // The socket is bound to a free port and closed at once, so the request finds nothing
        // listening there.
        val closedPort = ServerSocket(0).use { it.localPort }
        val failure = request("/echo", closedPort).get()
        // A connection failure gives status 0, a null body and a "Client failure: " message.
        assertEquals(0, failure.statusCode)
        assertNull(failure.getBody())
        assertTrue(failure.statusMessage, failure.statusMessage.startsWith("Client failure: "))
    }

    @Test
    fun asyncAnswersOnTheMainThreadUnlessAskedForTheBackground() {
        val onMain = AtomicReference<Pair<Thread, String?>>()
        request("/echo").getAsync { onMain.set(Thread.currentThread() to it.getBody()) }
        // The callback is posted to the main looper, which Robolectric only runs when idled, so
        // the loop idles it every 10 ms for up to 5 s.
        val end = System.currentTimeMillis() + 5000
        while (onMain.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(Looper.getMainLooper().thread to "GET /echo port=$port x=null auth=null type=null body=", onMain.get())

        val done = CountDownLatch(1)
        val inBackground = AtomicReference<Thread>()
        // This callback runs off the main thread without idling, so a latch waits for it.
        request("/echo").withHandleResponseInBackground(true).postAsync { inBackground.set(Thread.currentThread()); done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertNotEquals(Looper.getMainLooper().thread, inBackground.get())
    }
}
