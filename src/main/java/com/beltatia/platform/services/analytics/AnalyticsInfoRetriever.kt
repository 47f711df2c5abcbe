/*
 * Derives two older session facts from the Topaz store file that LocalyticsSession writes.
 */
package com.beltatia.platform.services.analytics

import android.content.Context
import com.beltatia.platform.services.analytics.topaz.LegacyTopazInfoRetriever
import com.beltatia.platform.services.analytics.topaz.LocalyticsSession

/** Session facts read from the Topaz store. */
object AnalyticsInfoRetriever {
    /**
     * Each session open raises the stored count, so during the first session it reads 1, and
     * before any open it reads 0.
     */
    @JvmStatic
    fun getLegacyIsFirstRun(ctx: Context): Boolean = LegacyTopazInfoRetriever.getSessionCount(ctx) <= 1

    @JvmStatic
    fun getLegacyFirstInstallId(ctx: Context): String? =
        ctx.getSharedPreferences(LocalyticsSession.STORE, Context.MODE_PRIVATE).getString(LocalyticsSession.FIRST_INSTALL_ID, null)
}
