package com.melvanex.platform

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.beltatia.platform.DeviceInfo
import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever
import com.beltatia.platform.services.analytics.topaz.LocalyticsSession
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.util.UUID
import org.json.JSONObject

/**
 * The ids of this device and of the game's installs. The first-install record lives in
 * SharedPreferences, which backup restores, so it survives a reinstall; the current-install record
 * lives in a file under noBackupFilesDir, so a reinstall makes a new one.
 */
class IdentificationService(private val context: Context) {
    private val prefs by lazy { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
    private val currentInstallFile by lazy { File(context.noBackupFilesDir, CURRENT_INSTALL_FILE) }

    val deviceId: String
        get() = prefs.getString(DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(DEVICE_ID, it).apply() }

    val currentInstall: Map<String, Any>
        get() {
            if (currentInstallFile.exists()) return toMap(JSONObject(currentInstallFile.readText()))
            val install = newInstall()
            currentInstallFile.writeText(install.toString())
            return toMap(install)
        }

    /** On a fresh install the first install is the current one. */
    val firstInstall: Map<String, Any>
        get() {
            prefs.getString(FIRST_INSTALL, null)?.let { return toMap(JSONObject(it)) }
            val install = currentInstall
            prefs.edit().putString(FIRST_INSTALL, JSONObject(install).toString()).apply()
            return install
        }

    val isReinstall: Boolean
        get() = firstInstall[INSTALL_ID] != currentInstall[INSTALL_ID]

    /** Topaz's install id for appKey; null until a Topaz session has opened. */
    fun getLegacyInstallId(appKey: String): String? =
        context.getSharedPreferences(LocalyticsSession.STORE, Context.MODE_PRIVATE).getString(LocalyticsSession.installIdKey(appKey), null)

    val legacyFirstInstallId: String?
        get() = AnalyticsInfoRetriever.getLegacyFirstInstallId(context)

    /** Asks Play services off the main thread and answers on the main thread. */
    fun getAdvertisementId(result: Result) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                val id = AdvertisingIdClient.getAdvertisingIdInfo(context).id
                main.post { result.success(id) }
            } catch (e: Exception) {
                main.post { result.error("ADVERTISING_ID_ERROR", e.message, null) }
            }
        }.start()
    }

    private fun newInstall() = JSONObject()
        .put(INSTALL_ID, UUID.randomUUID().toString())
        .put("gameInstallTimestamp", System.currentTimeMillis())
        .put("gameVersion", DeviceInfo.getAppVersionName(context) ?: "")
        .put("gameBuildNumber", DeviceInfo.getAppVersionCode(context).toString())

    private fun toMap(json: JSONObject): Map<String, Any> = json.keys().asSequence().associateWith { json.get(it) }

    private companion object {
        const val PREFS = "platform_identification"
        const val DEVICE_ID = "deviceId"
        const val FIRST_INSTALL = "firstInstall"
        const val INSTALL_ID = "gameInstallId"
        const val CURRENT_INSTALL_FILE = "current_install.json"
    }
}
