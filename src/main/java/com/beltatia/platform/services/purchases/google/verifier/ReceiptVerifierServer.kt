/*
 * Builds one asynchronous HTTP request per receipt with the HttpRequest builder and hands the
 * answer to the listener.
 */
package com.beltatia.platform.services.purchases.google.verifier

import android.content.Context
import com.beltatia.platform.core.PlatformNetworking
import com.eldatec.libs.secnet.client.HttpMethod
import com.eldatec.libs.secnet.client.HttpRequest
import com.eldatec.libs.secnet.client.ResponseListener
import com.google.gson.Gson

/** POSTs receipts as JSON with the platform headers; the answer comes on a background thread. */
internal class ReceiptVerifierServer(private val context: Context) {
    /**
     * Secure networking is on only for URLs starting with "https:". enabledServices becomes one
     * comma-separated query parameter, so ["a","b"] gives "a,b". The body is the Gson JSON of the
     * receipt, with the declared field names, and Gson leaves null fields out by default.
     */
    fun verify(url: String, enabledServices: List<String>, body: ReceiptVerifierBody, listener: ResponseListener) =
        HttpRequest.create(context)
            .withUrl(url)
            .withMethod(HttpMethod.POST)
            .withSecureNetworking(url.startsWith("https:"))
            .withQueryParam("enabledServices", enabledServices.joinToString(","))
            .withHeaders(PlatformNetworking.getPlatformHeaders(), false)
            .withContentType("application/json")
            .withBody(Gson().toJson(body))
            .withHandleResponseInBackground(true)
            .executeAsync(listener)
}
