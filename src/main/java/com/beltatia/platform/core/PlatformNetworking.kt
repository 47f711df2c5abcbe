package com.beltatia.platform.core

import org.json.JSONObject

/**
 * Keeps the platform's header set; every request to the platform's servers (receipt
 * verification, analytics uploads) carries it. A new set replaces the last one.
 */
object PlatformNetworking {
    @Volatile
    private var platformHeaders: Map<String, String> = emptyMap()

    @JvmStatic
    fun setPlatformHeaderFromJSON(json: String) {
        val obj = JSONObject(json)
        platformHeaders = obj.keys().asSequence().associateWith { obj.getString(it) }
    }

    @JvmStatic
    fun getPlatformHeaders(): Map<String, String> = platformHeaders
}
