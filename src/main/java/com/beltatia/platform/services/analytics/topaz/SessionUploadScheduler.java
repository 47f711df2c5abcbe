/*
 * Triggers uploads two ways: a timer on the main looper and a count of tag calls, which
 * trackUploadEvent resets.
 */
package com.beltatia.platform.services.analytics.topaz;

import android.os.Handler;
import android.os.Looper;

/** Uploads periodically while the session is open, and as soon as a full batch of tag calls is queued. */
public class SessionUploadScheduler {
    static final int BATCH_SIZE = 50;
    private static final long PERIOD_MS = 60_000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            TopazClient.triggerAllEventsUpload();
            handler.postDelayed(this, PERIOD_MS);
        }
    };
    private int tagCount;

    public void startTimer() {
        // Removing the tick first stops repeated calls from stacking ticks. The first upload comes
        // 60 s after the latest call.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MS);
    }

    public void stopTimer() {
        handler.removeCallbacks(tick);
    }

    public synchronized void trackTagEvent() {
        // The 50th call triggers an upload, and so does every later call until trackUploadEvent
        // sets the count back to 0.
        if (++tagCount >= BATCH_SIZE) {
            TopazClient.triggerAllEventsUpload();
        }
    }

    public synchronized void trackUploadEvent() {
        tagCount = 0;
    }
}
