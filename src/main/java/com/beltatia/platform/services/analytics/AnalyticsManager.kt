/*
 * init wraps the activity and consent. Each with… call only stores a value, except withDebug,
 * which changes the shared Logger at once. Nothing reaches TopazClient until finishInit, so every
 * with… call must come before it. After that, events pass straight through to TopazClient.
 * sendEventOnce uses its own store file with one flag per event type.
 */
package com.beltatia.platform.services.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.beltatia.platform.services.analytics.topaz.SupportedPlatforms
import com.beltatia.platform.services.analytics.topaz.TopazClient
import com.beltatia.platform.services.analytics.topaz.TopazIdentification
import com.beltatia.platform.services.playerconsent.PlayerConsent
import com.eldatec.libs.core.Logger

/**
 * Sets up Topaz from the chained with… calls (finishInit starts it, sends the identifiers and
 * opens/closes the session as activities resume/pause) and sends analytics events to it.
 */
class AnalyticsManager private constructor(activity: Activity, private val consent: PlayerConsent) {
    /**
     * Only the activity's Application is kept. finishInit registers its callbacks there, so they
     * fire for every activity of the app, not just the one given to init.
     */
    private val app = activity.application
    /**
     * false by default, so finishInit does nothing unless withTopaz(true) ran first.
     */
    private var topazEnabled = false
    private var topazAppId = ""
    private var accountId = ""
    private var firstInstallId = ""
    private var installDate = ""
    private var gameVersion = ""
    private var gameBuildNumber = ""
    private var currentInstallId = ""
    private var isReinstall = false
    private var closeListener: OnSessionCloseListener? = null

    fun withTopaz(topazEnabled: Boolean) = apply { this.topazEnabled = topazEnabled }
    fun withDebug(debugMode: Boolean) = apply { Logger.setDebug(debugMode) }
    fun withTopazAppId(appId: String) = apply { topazAppId = appId }
    fun withAccountId(accountId: String) = apply { this.accountId = accountId }
    fun withCurrentInstallInfo(installID: String) = apply { currentInstallId = installID }
    fun withReinstallFlag(isReinstall: Boolean) = apply { this.isReinstall = isReinstall }
    fun withSessionCloseListener(listener: OnSessionCloseListener) = apply { closeListener = listener }

    /**
     * The install id and date go into TopazIdentification at finishInit. The game version and
     * build number are sent as identifiers.
     */
    fun withFirstInstallInfo(installID: String, installDate: String, gameVersion: String, gameBuildNumber: String) = apply {
        firstInstallId = installID
        this.installDate = installDate
        this.gameVersion = gameVersion
        this.gameBuildNumber = gameBuildNumber
    }

    fun finishInit(): AnalyticsManager {
        if (!topazEnabled) return this
        // consent.canSendAdId is read once here, when the client is set up.
        TopazClient.init(app, SupportedPlatforms.ANDROID, false, topazAppId, consent.canSendAdId, closeListener,
            TopazIdentification(installDate, firstInstallId, currentInstallId))
        // Each value goes out as a string; for example, isReinstall becomes "true" or "false".
        // Values whose with… call never ran go out as their initial values.
        mapOf("account_id" to accountId, "game_version" to gameVersion, "game_build_number" to gameBuildNumber,
            "is_reinstall" to isReinstall.toString()).forEach(TopazClient::setValueForIdentifier)
        // When the app moves from one activity to the next, the first one pauses before the next
        // resumes. That gives a TopazClient.close followed by a TopazClient.open.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = TopazClient.open()
            override fun onActivityPaused(activity: Activity) = TopazClient.close()
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        return this
    }

    /**
     * topazEnabled is not checked here; the call goes to TopazClient as is.
     */
    fun sendEvent(type: String, params: Map<String, String>) = TopazClient.tagEvent(type, params)

    /** Sends type only the first time ever, across instances (kept in SharedPreferences). */
    fun sendEventOnce(type: String, params: Map<String, String>) {
        val sent = app.getSharedPreferences("analytics_sent_once", Context.MODE_PRIVATE)
        // The flag is written with apply before the event is handed to sendEvent. Any instance
        // reading the same file then skips the type.
        if (sent.getBoolean(type, false)) return
        sent.edit().putBoolean(type, true).apply()
        sendEvent(type, params)
    }

    fun triggerAllEventsUpload() = TopazClient.triggerAllEventsUpload()

    /**
     * The constructor is private, so init is the only way to create an instance.
     */
    companion object {
        @JvmStatic
        fun init(activity: Activity, consent: PlayerConsent) = AnalyticsManager(activity, consent)
    }
}
