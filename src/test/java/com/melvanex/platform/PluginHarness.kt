/*
 * Lets tests act as the Dart side of PlatformPlugin. Construction builds a Robolectric activity,
 * clears TopazClient's static session, attaches the plugin to a BinaryMessenger and the activity,
 * and, unless listen is false, subscribes the two event lists to the purchases and analytics
 * channels. call sends a method on the "platform" channel. It then runs the main looper through
 * idleUntil until one of the three Result callbacks has recorded an Answer, so answers the plugin
 * posts to the main thread still arrive.
 */
package com.melvanex.platform

import android.app.Activity
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Dart's side for tests: a real PlatformPlugin attached through the Flutter stand-in. */
class PluginHarness(listen: Boolean = true) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val messenger = BinaryMessenger()
    val plugin = PlatformPlugin()
    /**
     * Wrapped as synchronized lists, so adds from a sink and reads inside idleUntil conditions are
     * serialized.
     */
    val purchaseEvents: MutableList<Map<*, *>> = java.util.Collections.synchronizedList(mutableListOf())
    val analyticsEvents: MutableList<Map<*, *>> = java.util.Collections.synchronizedList(mutableListOf())

    /**
     * Only one of value, code with message, or notImplemented is filled per answer. Because it is
     * a data class, tests compare whole answers, e.g. Answer(null, "INVALID_ARGUMENTS", "Missing
     * required arguments").
     */
    data class Answer(val value: Any?, val code: String? = null, val message: String? = null, val notImplemented: Boolean = false)

    init {
        // Runs before attaching, so the plugin's setup finds no session left behind by an earlier
        // test.
        resetTopaz()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger))
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
        // With listen false no sink is registered here and both event lists stay empty.
        if (listen) {
            messenger.listen("platform/purchases", "purchases", sink(purchaseEvents))
            messenger.listen("platform/analytics", "analytics", sink(analyticsEvents))
        }
    }

    private fun sink(into: MutableList<Map<*, *>>) = object : EventChannel.EventSink {
        // Each event is cast to a map, so a non-map event throws ClassCastException; errors and
        // end of stream are dropped.
        override fun success(event: Any?) { into.add(event as Map<*, *>) }
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
        override fun endOfStream() {}
    }

    /** Calls a method on "platform" and waits (running the main looper) for its answer. */
    fun call(method: String, args: Any? = null): Answer {
        // Set from whichever callback fires, either during invokeMethod or later on the main
        // looper; check throws IllegalStateException "no answer to <method>" once idleUntil times
        // out (5 s by default).
        var answer: Answer? = null
        messenger.invokeMethod("platform", method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = Answer(result) }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { answer = Answer(null, errorCode, errorMessage) }
            override fun notImplemented() { answer = Answer(null, notImplemented = true) }
        })
        check(idleUntil { answer != null }) { "no answer to $method" }
        return answer!!
    }

    /**
     * Sends all four keys initialize needs; a map lacking one answers INVALID_ARGUMENTS.
     */
    fun initialize(appId: String = "app", playerId: String = "player-1") = call(
        "initialize", mapOf("appId" to appId, "playerId" to playerId, "platformVersion" to "1", "tenantId" to "tenant")
    )

    /** Runs the main looper until cond holds or timeoutMs passes; answers cond. */
    fun idleUntil(timeoutMs: Long = 5000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The looper is idled before cond is first tested, so even a timeoutMs of 0 gets one
            // round. With the 10 ms sleep, the default 5000 ms allows at most about 500 rounds.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    companion object {
        /** TopazClient keeps its session in statics, which outlive a test's Application. */
        fun resetTopaz() {
            // Looked up by name through reflection: a renamed class or field throws here and fails
            // every harness construction.
            val field = Class.forName("com.beltatia.platform.services.analytics.topaz.TopazClient").getDeclaredField("session")
            field.isAccessible = true
            field.set(null, null)
            // timePlayedTracker and scheduler are cleared on the same class that declares session.
            for (name in listOf("timePlayedTracker", "scheduler")) field.declaringClass.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}
