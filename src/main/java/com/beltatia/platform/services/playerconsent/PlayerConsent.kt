package com.beltatia.platform.services.playerconsent

import android.content.Context

/**
 * The player's consent as a consent tool keeps it (IAB TCF v2 keys in the default
 * SharedPreferences): the ad id may be sent unless GDPR applies and purpose 1 is refused.
 */
class PlayerConsent private constructor(val canSendAdId: Boolean) {
    class Builder(private val context: Context) {
        fun build(): PlayerConsent {
            val prefs = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
            val gdprApplies = prefs.getInt("IABTCF_gdprApplies", 0) == 1
            val purpose1 = prefs.getString("IABTCF_PurposeConsents", "")!!.startsWith("1")
            return PlayerConsent(!gdprApplies || purpose1)
        }
    }
}
