/*
 * Bridges a Flutter app to a native Android platform SDK through one method channel named
 * "platform" and two event channels that carry purchase and analytics events back to Dart.
 * onAttachedToEngine stores the application context and wires the channels, while the activity
 * callbacks track the current Activity that initialization and purchases need. Dart has to call
 * "initialize" while an Activity is attached before the analytics methods work: it builds the
 * analytics manager from the stored install records, creates the purchases service and sets the
 * network headers. onMethodCall then routes every other method name to device info, networking,
 * purchases, identification or analytics calls, and the stream handlers set or clear the event
 * sinks.
 */
package com.melvanex.platform

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.annotation.NonNull
import com.google.gson.Gson
import com.beltatia.platform.DeviceInfo
import com.beltatia.platform.PlatformPlayer
import com.beltatia.platform.core.PlatformNetworking
import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.beltatia.platform.services.analytics.OnSessionCloseListener
import com.beltatia.platform.services.analytics.topaz.LegacyTopazInfoRetriever
import com.beltatia.platform.services.playerconsent.PlayerConsent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * One instance serves one engine; the lateinit fields are unset until onAttachedToEngine runs, and
 * analyticsManager stays unset until initializePlatform reaches its analytics step.
 */
class PlatformPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel : MethodChannel
    private lateinit var purchasesEventChannel : EventChannel
    private lateinit var analyticsEventChannel : EventChannel
    /**
     * Both sinks are null until Dart listens on the matching event channel with the expected
     * argument string, and they return to null on cancel.
     */
    private var purchasesEventSink: EventSink? = null
    private var analyticsEventSink: EventSink? = null
    private lateinit var context : Context
    private lateinit var analyticsManager: AnalyticsManager
    /**
     * Every purchases_* call goes through ?. on this field, so while it is null those calls are
     * skipped without an error reaching Dart.
     */
    private var purchasesService: PurchasesService? = null
    private lateinit var identificationService: IdentificationService

    /**
     * Replaced on attach and reattach and cleared on both detach callbacks, so readers must treat
     * it as possibly null at any time.
     */
    private var activity: Activity? = null

    private fun initializePlatform(
        appId: String,
        playerId: String, 
        platformVersion: String,
        tenantId: String,
        result: Result
    ) {
        try {
            val androidActivity = activity
            // Analytics and purchases are built on the Activity, so without one nothing is set up
            // and Dart gets INITIALIZATION_ERROR.
            if (androidActivity == null) {
                result.error("INITIALIZATION_ERROR", "Activity is not available", null)
                return
            }

            // Initialize required components - use application context for services
            identificationService = IdentificationService(context)
            // Both install records are read as maps keyed by names such as "gameInstallId",
            // "gameInstallTimestamp", "gameVersion" and "gameBuildNumber".
            val firstInstall = identificationService.firstInstall
            val currentInstall = identificationService.currentInstall

            // The analytics manager is built only when both records exist; missing keys inside
            // them fall back to "" through the ?: chains below.
            if (firstInstall != null && currentInstall != null) {
                // Initialize Analytics with the Activity
                val consent = PlayerConsent.Builder(context).build()
                // The reinstall flag compares the two install ids, for example "a1" against "b2"
                // gives true, while two missing ids compare null to null and give false.
                analyticsManager = AnalyticsManager.init(androidActivity, consent)
                    .withTopaz(topazEnabled = true)
                    .withDebug(debugMode = false)
                    .withTopazAppId("android-$appId")
                    .withAccountId(playerId)
                    .withFirstInstallInfo( 
                        installID = firstInstall["gameInstallId"]?.toString() ?: "",
                        installDate = firstInstall["gameInstallTimestamp"]?.toString() ?: "",
                        gameVersion = firstInstall["gameVersion"]?.toString() ?: "",
                        gameBuildNumber = firstInstall["gameBuildNumber"]?.toString() ?: "",
                    )
                    .withCurrentInstallInfo( 
                        installID = currentInstall["gameInstallId"]?.toString() ?: ""
                    )
                    .withReinstallFlag( 
                        isReinstall = firstInstall["gameInstallId"] != currentInstall["gameInstallId"]
                    )
                    .withSessionCloseListener(object : OnSessionCloseListener {
                        // Forwards the session length to Dart only if the analytics stream is
                        // being listened to at that moment; otherwise the event is dropped and
                        // only logged.
                        override fun OnUploadCloseEventWithSessionLength(sessionLength: Double) {
                            // Send session close event back to Flutter
                            analyticsEventSink?.success(mapOf(
                                "event" to "analytics_session_closed",
                                "duration_ms" to sessionLength
                            ))
                            Log.d("PlatformPlugin", "Analytics session closed - duration: ${sessionLength}ms")
                        }
                    })
                    .finishInit()
            }

            // Reads analyticsManager, so this step only succeeds once the analytics block above
            // has run in this call or an earlier one; otherwise the lateinit read throws and the
            // catch reports INITIALIZATION_ERROR. The sink passed here may still be null, and a
            // later listen on the purchases stream rebuilds the service with the real sink.
            purchasesService = PurchasesService(
                activity = androidActivity,
                analyticsManager = analyticsManager,
                eventSink = purchasesEventSink
            )

            // Set up platform network headers
            val headers = mapOf(
                "Wildlife-Platform-SDK-Version" to "1.38.0",
                "Wildlife-Platform-Bundle-Id" to context.packageName,
                "Wildlife-Platform-Tenant-Id" to tenantId,
                "Wildlife-Platform-Player-Id" to playerId,
                "Wildlife-Platform-Runtime-Platform" to "Android"
            )

            // setPlatformHeaderFromJSON takes a JSON string, so the header map is serialized with
            // Gson first.
            val headersJson = Gson().toJson(headers)
            PlatformNetworking.setPlatformHeaderFromJSON(headersJson)

            // Success is sent only after analytics, purchases and headers are all set up.
            result.success(null)
        } catch (e: Exception) {
            // Any exception in the steps above ends in this single error code, with the exception
            // message as detail.
            result.error("INITIALIZATION_ERROR", e.message, null)
        }
    }

    /**
     * Rebuilds the purchases service whenever Dart starts listening on the purchases stream,
     * replacing any earlier instance so events go to the new sink.
     */
    private fun initializePurchasesService() {
        // isInitialized is checked so the lateinit analyticsManager is never read before
        // initialize has set it.
        if (purchasesEventSink != null && activity != null && ::analyticsManager.isInitialized) {
            purchasesService = PurchasesService(
                activity = activity!!,
                analyticsManager = analyticsManager,
                eventSink = purchasesEventSink
            )
        } else {
            // Logs which of the three preconditions failed; the existing purchasesService is left
            // as it was.
            Log.e("PlatformPlugin", "Cannot initialize PurchasesService: purchasesEventSink=${purchasesEventSink != null}, activity=${activity != null}, analyticsManager=${::analyticsManager.isInitialized}")
        }
    }

    /**
     * The existing purchases service is repointed at the new Activity so it does not keep using a
     * stale one.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        purchasesService?.activity = binding.activity
    }

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        // These channel names must match the names used on the Dart side, or calls and streams
        // never reach this plugin.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "platform")
        purchasesEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "platform/purchases")
        analyticsEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "platform/analytics")
        channel.setMethodCallHandler(this)

        // Initialize services
        identificationService = IdentificationService(context)

        // Each stream handler acts only when the listen or cancel argument is the exact string it
        // expects; any other argument is ignored and leaves the sink unchanged.
        purchasesEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink?) {
                if (arguments as? String == "purchases") {
                    purchasesEventSink = events
                    // Listening after initialize yields a fresh service bound to this sink;
                    // listening before initialize only logs, because analyticsManager is not set
                    // yet.
                    initializePurchasesService()
                }
            }

            override fun onCancel(arguments: Any?) {
                if (arguments as? String == "purchases") {
                    // Cancelling drops the service as well, so purchase calls do nothing until
                    // Dart listens again and a new service is built.
                    purchasesEventSink = null
                    purchasesService = null
                }
            }
        })

        analyticsEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink?) {
                if (arguments as? String == "analytics") {
                    analyticsEventSink = events
                }
            }

            override fun onCancel(arguments: Any?) {
                if (arguments as? String == "analytics") {
                    analyticsEventSink = null
                }
            }
        })
    }

    /**
     * Removes the handlers so no further calls or stream events reach this instance; the stored
     * fields are left as they are.
     */
    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        purchasesEventChannel.setStreamHandler(null)
        analyticsEventChannel.setStreamHandler(null)
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        when (call.method) {
            "initialize" -> {
                val appId = call.argument<String>("appId")
                val playerId = call.argument<String>("playerId")
                val platformVersion = call.argument<String>("platformVersion")
                val tenantId = call.argument<String>("tenantId")
                // All four arguments are required; a missing one yields INVALID_ARGUMENTS and
                // initializePlatform is not run.
                if (appId != null && playerId != null && platformVersion != null && tenantId != null) {
                    initializePlatform(appId, playerId, platformVersion, tenantId, result)
                } else {
                    result.error("INVALID_ARGUMENTS", "Missing required arguments", null)
                }
            }

            // Device Info Methods
            "deviceInfo_getAppBundle" -> {
                // The device info methods below read from the stored application context or static
                // helpers, so they work before initialize.
                result.success(context.packageName)
            }
            "deviceInfo_getAppVersion" -> {
                result.success(DeviceInfo.getAppVersionName(context))
            }
            "deviceInfo_getAppBuildNumber" -> {
                result.success(DeviceInfo.getAppVersionCode(context))
            }
            "deviceInfo_getDeviceModel" -> {
                result.success(DeviceInfo.getDeviceModel())
            }
            "deviceInfo_getDeviceSystemVersion" -> {
                result.success(DeviceInfo.getSystemVersion())
            }
            "deviceInfo_getDeviceRegion" -> {
                result.success(DeviceInfo.getRegionCode(context))
            }
            "deviceInfo_getDeviceTimezone" -> {
                result.success(DeviceInfo.getRegionTimezone())
            }
            "deviceInfo_getDeviceLanguage" -> {
                result.success(DeviceInfo.getLanguageCode())
            }
            "deviceInfo_getDeviceName" -> {
                result.success(PlatformPlayer.getDeviceName())
            }

            // Networking Methods
            "networking_setPlatformHeaders" -> {
                // The raw call arguments must be a map, which Gson serializes as-is into the JSON
                // string the networking call expects.
                val headers = call.arguments
                if (headers is Map<*, *>) {
                    val headersJson = Gson().toJson(headers)
                    PlatformNetworking.setPlatformHeaderFromJSON(headersJson)
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENTS", "Expected Map<String, String> for headers", null)
                }
            }

            // Purchases Methods
            "purchases_initialize" -> {
                val itemIdList = call.argument<List<String>>("itemIdList")
                val consumableItemIdList = call.argument<List<String>>("consumableItemIdList")
                val enabledServices = call.argument<List<String>>("enabledServices")
                val startPurchaseTimeout = call.argument<Int>("startPurchaseTimeout")
                val deviceId = call.argument<String>("deviceId")

                // consumableItemIdList is the only optional argument here and is passed on even
                // when null.
                if (itemIdList != null && enabledServices != null && startPurchaseTimeout != null && deviceId != null) {
                    purchasesService?.initialize(
                        itemIdList = itemIdList,
                        consumableItemIdList = consumableItemIdList,
                        enabledServices = enabledServices,
                        startPurchaseTimeout = startPurchaseTimeout,
                        deviceId = deviceId
                    )
                    // Success is returned as soon as the call is handed to the service, without
                    // waiting for the service's own work.
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENTS", "Missing required parameters", null)
                }
            }
            "purchases_getProductsList" -> {
                // Returns null to Dart when no purchases service exists.
                result.success(purchasesService?.getProductsList())
            }
            "purchases_buyProduct" -> {
                val itemId = call.argument<String>("itemId")
                val placement = call.argument<String>("placement")
                if (itemId != null && placement != null) {
                    purchasesService?.buyProduct(itemId, placement)
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENTS", "Missing required parameters", null)
                }
            }
            "purchases_setPayload" -> {
                val keys = call.argument<List<String>>("keys")
                val values = call.argument<List<String>>("values")
                // Keys and values are passed as two parallel lists; their lengths are not compared
                // here.
                if (keys != null && values != null) {
                    purchasesService?.setPayload(keys, values)
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENTS", "Missing required parameters", null)
                }
            }
            "purchases_restorePurchases" -> {
                purchasesService?.restorePurchases()
                result.success(null)
            }
            "purchases_finishTransaction" -> {
                val productId = call.argument<String>("productId")
                val transactionId = call.argument<String>("transactionId")
                if (productId != null && transactionId != null) {
                    purchasesService?.finishTransaction(productId, transactionId)
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENTS", "Missing required parameters", null)
                }
            }

            // Analytics Upload Trigger
            "analytics_triggerAllEventsUpload" -> {
                try {
                    // If initialize never built analyticsManager, this read throws and the catch
                    // turns it into ANALYTICS_ERROR.
                    analyticsManager.triggerAllEventsUpload()
                    result.success(null)
                } catch (e: Exception) {
                    result.error("ANALYTICS_ERROR", "Failed to trigger events upload: ${e.message}", null)
                }
            }

            // AdTracking Methods (Identification Service)
            "trackingTransparency_getAdvertisementId" -> {
                // The result is handed to the identification service, which then has to reply to
                // Dart itself.
                identificationService.getAdvertisementId(result)
            }

            // Identification Service Methods
            "identification_getDeviceId" -> {
                result.success(identificationService.deviceId)
            }
            "identification_getLegacyInstallId" -> {
                // A missing appKey is passed on as "".
                val appKey = call.argument<String>("appKey") ?: ""
                result.success(identificationService.getLegacyInstallId(appKey))
            }
            "identification_getFirstInstall" -> {
                result.success(identificationService.firstInstall)
            }
            "identification_getCurrentInstall" -> {
                result.success(identificationService.currentInstall)
            }
            "identification_getLegacyFirstInstallId" -> {
                result.success(identificationService.legacyFirstInstallId)
            }
            "analytics_isFirstSession" -> {
                // These analytics queries read from the context through static retrievers, so they
                // do not need initialize to have run.
                result.success(AnalyticsInfoRetriever.getLegacyIsFirstRun(context))
            }
            "analytics_numSessions" -> {
                result.success(LegacyTopazInfoRetriever.getSessionCount(context))
            }
            "analytics_firstInstallId" -> {
                result.success(AnalyticsInfoRetriever.getLegacyFirstInstallId(context))
            }
            "analytics_firstInstallAppVersion" -> {
                result.success(identificationService.firstInstall["gameVersion"])
            }
            "analytics_isReinstall" -> {
                result.success(identificationService.isReinstall)
            }

            // Analytics Methods
            "analytics_sendEvent" -> {
                val eventType = call.argument<String>("eventType")
                // eventParameters is optional; when it is missing, an empty map is sent.
                val eventParams = call.argument<Map<String, Any>>("eventParameters")
                val oneTimeEvent = call.argument<Boolean>("oneTimeEvent") ?: false
                
                if (eventType != null) {
                    // Each value is turned into a string, for example 3 becomes "3", 2.5 becomes
                    // "2.5" and true becomes "true"; other types fall back to toString.
                    val params = eventParams?.mapValues { (_, value) ->
                        when (value) {
                            is String -> value
                            is Int -> value.toString()
                            is Long -> value.toString()
                            is Double -> value.toString()
                            is Boolean -> value.toString()
                            else -> value.toString()
                        }
                    }
                    
                    // oneTimeEvent defaults to false when absent, so sendEventOnce is used only
                    // when Dart passes true.
                    if (oneTimeEvent) {
                        analyticsManager.sendEventOnce(eventType, params ?: emptyMap())
                    } else {
                        analyticsManager.sendEvent(eventType, params ?: emptyMap())
                    }
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENTS", "Missing event type", null)
                }
            }

            else -> {
                // Any method name not matched above is reported as not implemented, so Dart gets a
                // MissingPluginException.
                result.notImplemented()
            }
        }
    }

    /**
     * Only this field is reset. An existing purchasesService keeps the old activity until the new
     * one is attached.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    /**
     * Restores the Activity after a configuration change and repoints an existing purchases
     * service, in the same way as onAttachedToActivity.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        purchasesService?.activity = binding.activity
    }

    /**
     * Only the Activity is cleared; the purchases service and analytics manager remain until an
     * event-channel cancel or a new initialize replaces them.
     */
    override fun onDetachedFromActivity() {
        activity = null
    }
}
