/*
 * Reads the session count that each LocalyticsSession.open raises in the shared Topaz store, or 0
 * before any open.
 */
package com.beltatia.platform.services.analytics.topaz;

import android.content.Context;

/** Reads session facts from the Topaz store. */
public final class LegacyTopazInfoRetriever {
    private LegacyTopazInfoRetriever() {}

    public static int getSessionCount(Context context) {
        return context.getSharedPreferences(LocalyticsSession.STORE, Context.MODE_PRIVATE)
                .getInt(LocalyticsSession.SESSION_COUNT, 0);
    }
}
