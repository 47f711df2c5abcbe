/*
 * Runs identification, device-info, networking-header and advertising-id method-channel calls
 * through a PluginHarness under Robolectric. Version name and code are set on the shadow package
 * info before the calls that read them. A reinstall is simulated by deleting the current-install
 * file while SharedPreferences are kept, and a context whose preferences throw drives the
 * advertising-id error path.
 */
package com.melvanex.platform

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Build
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.TimeZone
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IdentificationTest {
    private val h = PluginHarness(listen = false)
    private val context: Context = h.activity.applicationContext

    /**
     * Changes the PackageInfo that Robolectric's package manager returns for this app, so later
     * version reads see the new name and code.
     */
    private fun setVersion(name: String, code: Long = 1) =
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).apply {
            versionName = name
            longVersionCode = code
        }

    @Test
    fun deviceInfoAnswersTheAppAndDevice() {
        setVersion("2.1.0", 210)
        val expected = mapOf(
            "AppBundle" to context.packageName, "AppVersion" to "2.1.0", "AppBuildNumber" to 210L,
            "DeviceModel" to Build.MODEL, "DeviceSystemVersion" to Build.VERSION.RELEASE, "DeviceRegion" to "US",
            "DeviceTimezone" to TimeZone.getDefault().id, "DeviceLanguage" to "en",
            "DeviceName" to "${Build.MANUFACTURER} ${Build.MODEL}"
        )
        // Each key doubles as the method suffix, for example "deviceInfo_getAppVersion".
        expected.forEach { (name, value) -> assertEquals(name, value, h.call("deviceInfo_get$name").value) }
    }

    @Test
    fun platformHeadersTakeAMapOnly() {
        // A map is accepted and answered with null; the same call with a list answers
        // INVALID_ARGUMENTS.
        assertEquals(PluginHarness.Answer(null), h.call("networking_setPlatformHeaders", mapOf("X-Game" to "g1")))
        assertEquals(mapOf("X-Game" to "g1"), com.beltatia.platform.core.PlatformNetworking.getPlatformHeaders())
        assertEquals("INVALID_ARGUMENTS", h.call("networking_setPlatformHeaders", listOf("X-Game")).code)
    }

    @Test
    fun idsAreKeptAndAReinstallKeepsTheFirstInstall() {
        setVersion("1.0")
        val deviceId = h.call("identification_getDeviceId").value as String
        // The device id is kept after the first call, so a second call gives the same value.
        assertEquals(deviceId, h.call("identification_getDeviceId").value)
        val first = h.call("identification_getFirstInstall").value as Map<*, *>
        assertEquals(setOf("gameInstallId", "gameInstallTimestamp", "gameVersion", "gameBuildNumber"), first.keys)
        // On a fresh install the current install record equals the first one.
        assertEquals(first, h.call("identification_getCurrentInstall").value)
        assertEquals(false, h.call("analytics_isReinstall").value)
        // Topaz's ids exist once initialize has opened a session.
        assertEquals(null, h.call("identification_getLegacyFirstInstallId").value)
        h.initialize()
        // idleUntil keeps idling until the legacy id equals gameInstallId or it gives up.
        assertTrue(h.idleUntil { h.call("identification_getLegacyFirstInstallId").value == first["gameInstallId"] })
        assertTrue(h.call("identification_getLegacyInstallId", mapOf("appKey" to "android-app")).value is String)

        // A reinstall of a newer version loses noBackupFilesDir but backup restores SharedPreferences.
        setVersion("2.0")
        // Deleting the file stands in for a reinstall; the next call writes a new record with a
        // new id and version 2.0.
        assertTrue(File(context.noBackupFilesDir, "current_install.json").delete())
        val current = h.call("identification_getCurrentInstall").value as Map<*, *>
        assertFalse(first["gameInstallId"] == current["gameInstallId"])
        // The first install keeps 1.0 while the current install reports 2.0.
        assertEquals(listOf("1.0", "2.0"), listOf(h.call("analytics_firstInstallAppVersion").value, current["gameVersion"]))
        assertEquals(first, h.call("identification_getFirstInstall").value)
        assertEquals(true, h.call("analytics_isReinstall").value)
        assertEquals(deviceId, h.call("identification_getDeviceId").value)
    }

    @Test
    fun advertisingIdArrivesAsynchronously() {
        val id = h.call("trackingTransparency_getAdvertisementId").value as String
        // fromString throws unless the id parses as a UUID.
        UUID.fromString(id)
        assertEquals(id, h.call("trackingTransparency_getAdvertisementId").value)
    }

    @Test
    fun advertisingIdFailureAnswersAnError() {
        // Each getSharedPreferences call throws; the test expects getAdvertisementId to end in
        // error() rather than success().
        val noPlayServices = object : ContextWrapper(context) {
            override fun getSharedPreferences(name: String?, mode: Int): SharedPreferences =
                throw IllegalStateException("Google Play services not available")
        }
        var code: String? = null
        IdentificationService(noPlayServices).getAdvertisementId(object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { code = errorCode }
            override fun notImplemented() {}
        })
        // error() arrives through a main-thread post, so the main looper is idled until code is
        // set.
        assertTrue(h.idleUntil { code != null })
    }
}
