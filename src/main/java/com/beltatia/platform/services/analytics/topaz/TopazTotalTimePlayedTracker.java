package com.beltatia.platform.services.analytics.topaz;

import android.content.Context;
import android.content.SharedPreferences;

/** Adds the time between startTimer and stopTimer to the total time played kept in the Topaz store (ms). */
public class TopazTotalTimePlayedTracker {
    private final SharedPreferences prefs;
    private long startedAt;

    public TopazTotalTimePlayedTracker(Context context) {
        prefs = context.getSharedPreferences(LocalyticsSession.STORE, Context.MODE_PRIVATE);
    }

    public synchronized void startTimer() {
        if (startedAt == 0) {
            startedAt = System.currentTimeMillis();
        }
    }

    public synchronized void stopTimer() {
        if (startedAt == 0) return;
        long total = prefs.getLong(LocalyticsSession.TOTAL_TIME_PLAYED, 0) + System.currentTimeMillis() - startedAt;
        prefs.edit().putLong(LocalyticsSession.TOTAL_TIME_PLAYED, total).apply();
        startedAt = 0;
    }
}
