package com.beltatia.platform.services.analytics

import android.content.Context
import com.beltatia.platform.services.analytics.topaz.LegacyTopazInfoRetriever

/** Session facts read from the Topaz store. */
object AnalyticsInfoRetriever {
    @JvmStatic
    fun getLegacyIsFirstRun(ctx: Context): Boolean = LegacyTopazInfoRetriever.getSessionCount(ctx) <= 1

    @JvmStatic
    fun getLegacyFirstInstallId(ctx: Context): String? =
        ctx.getSharedPreferences("topaz", Context.MODE_PRIVATE).getString("first_install_id", null)
}
