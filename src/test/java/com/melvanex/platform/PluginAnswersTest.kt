package com.melvanex.platform

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What Dart gets for a method the plug-in lacks and for a call missing an argument. */
@RunWith(RobolectricTestRunner::class)
class PluginAnswersTest {
    @Test
    fun unknownMethodIsNotImplementedAndMissingArgumentIsInvalid() {
        val dart = PluginHarness()
        assertEquals(PluginHarness.Answer(null, notImplemented = true), dart.call("deviceInfo_getBatteryLevel"))
        val noAppId = mapOf("playerId" to "p", "platformVersion" to "1", "tenantId" to "t")
        assertEquals(PluginHarness.Answer(null, "INVALID_ARGUMENTS", "Missing required arguments"), dart.call("initialize", noAppId))
    }
}
