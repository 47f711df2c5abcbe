/*
 * Static facade that forwards analytics calls to one LocalyticsSession, which init creates on the
 * main thread. Calls made while the session is still null are posted to the main thread and run
 * under the class lock. Because the Handler runs posts in order, calls posted after init reach the
 * session that init creates, while calls posted before init find it null and are dropped. Tag
 * calls are also counted by a SessionUploadScheduler, and open and close start and stop its timer
 * along with the total-time-played tracker.
 */
package com.beltatia.platform.services.analytics.topaz;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.beltatia.platform.services.analytics.OnSessionCloseListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public final class TopazClient {
    private static Context appContext;
    /**
     * One worker thread, so upload triggers run one at a time in the order they were submitted.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(1);
    private static SessionHeaderCreator sessionHeaderCreator;
    private static LocalyticsSession session;
    /**
     * Bound to the main looper, so every deferred session call runs on the main thread.
     */
    private static final Handler uiThreadHandler = new Handler(Looper.getMainLooper());
    private static TopazTotalTimePlayedTracker timePlayedTracker;
    private static SessionUploadScheduler scheduler;

    // Runs the work on the main thread while holding the class lock.
    private static void addToUiThreadQueue(Runnable runnable) {
        uiThreadHandler.post(() -> {
            synchronized (TopazClient.class) {
                runnable.run();
            }
        });
    }

    public static void close() {
        close(null);
    }

    /**
     * Starts the thread before returning, so the caller can take its looper at once; it runs at
     * background priority.
     */
    public static HandlerThread createHandlerThread(String name) {
        HandlerThread ht = new HandlerThread(name, Process.THREAD_PRIORITY_BACKGROUND);
        ht.start();
        return ht;
    }

    public static void init(Context applicationContext, SupportedPlatforms platform,
                            boolean sessionHeaderManualCreationMode, String appKey, boolean sendAdid,
                            OnSessionCloseListener sessionCloseListener,
                            TopazIdentification topazIdentification) {
        // Defaults isSingleActivityApp to true.
        init(applicationContext, true, platform, sessionHeaderManualCreationMode, appKey, sendAdid,
                sessionCloseListener, topazIdentification);
    }

    /**
     * Static synchronized, so it shares the class lock with queued work; repeated init calls keep
     * the first tracker.
     */
    private static synchronized void initializeTopazTotalTimePlayedTracker(Context applicationContext) {
        if (timePlayedTracker == null) {
            timePlayedTracker = new TopazTotalTimePlayedTracker(applicationContext);
        }
    }

    public static DefaultHttpClient createHttpClient() {
        return new DefaultHttpClient();
    }

    public static HttpPost createHttpPost(String url) {
        return new HttpPost(url);
    }

    public static HttpURLConnection openHttpConnection(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    public static void open() {
        open(null);
    }

    public static void setValueForIdentifier(String identifier, String value) {
        if (session == null) {
            // If init was never called, the session is still null when this posted work runs, and
            // the value is dropped.
            addToUiThreadQueue(() -> {
                if (session != null) {
                    session.setCustomerData(identifier, value);
                }
            });
        } else {
            session.setCustomerData(identifier, value);
        }
    }

    public static void tagEvent(String event) {
        tagEvent(event, null);
    }

    public static void tagScreen(String screen) {
        if (session == null) {
            addToUiThreadQueue(() -> {
                if (session != null) {
                    session.tagScreen(screen);
                }
            });
        } else {
            session.tagScreen(screen);
        }
        // Counts the tag at once on the calling thread, even when the screen itself is deferred.
        if (scheduler != null) {
            scheduler.trackTagEvent();
        }
    }

    public static void triggerAllEventsUpload() {
        // Runs off the main thread; if no session exists by then, nothing is uploaded, yet the
        // upload is still counted below.
        executorService.execute(() -> {
            if (session != null) {
                session.triggerUploadMessage();
            }
        });
        if (scheduler != null) {
            scheduler.trackUploadEvent();
        }
    }

    public static void close(List<String> closeProfiles) {
        if (session == null) {
            addToUiThreadQueue(() -> {
                if (session != null) {
                    session.close(closeProfiles);
                }
            });
        } else {
            session.close(closeProfiles);
        }
        // Needs init to have run first, since the tracker and scheduler are used here without a
        // null check.
        timePlayedTracker.stopTimer();
        scheduler.stopTimer();
    }

    public static void init(Context applicationContext, boolean isSingleActivityApp,
                            SupportedPlatforms platform, boolean sessionHeaderManualCreationMode,
                            String appKey, boolean sendAdid,
                            OnSessionCloseListener sessionCloseListener,
                            TopazIdentification topazIdentification) {
        // Returns early once init has run. The session is only assigned later, on the main
        // thread, so the scheduler assigned below tells that a session is on its way.
        if (scheduler != null) return;
        // Keeps the application context rather than the passed one, so the static field holds no
        // activity.
        appContext = applicationContext.getApplicationContext();
        addToUiThreadQueue(() -> {
            session = new LocalyticsSession(appContext, appKey, platform,
                    sessionHeaderManualCreationMode, sendAdid, sessionCloseListener, topazIdentification);
            session.setIsSingleActivityApp(isSingleActivityApp);
            // Runs on the main thread with the session now set, so open() calls session.open
            // directly instead of posting again.
            open();
        });
        // Assigned on the calling thread right after posting, before the session exists.
        scheduler = new SessionUploadScheduler();
        initializeTopazTotalTimePlayedTracker(applicationContext);
    }

    public static void open(List<String> openProfiles) {
        if (session == null) {
            addToUiThreadQueue(() -> {
                if (session != null) {
                    session.open(openProfiles);
                }
            });
        } else {
            session.open(openProfiles);
        }
        // As in close, the tracker and scheduler must already have been set by init.
        timePlayedTracker.startTimer();
        scheduler.startTimer();
    }

    public static void tagEvent(String event, Map<String, String> eventParameters) {
        tagEvent(event, eventParameters, null);
    }

    public static void tagEvent(String event, Map<String, String> eventParameters, List<String> eventProfiles) {
        // Passes an eventTime of 0L when the caller gives none.
        tagEvent(event, eventParameters, eventProfiles, 0L);
    }

    public static void tagEvent(String event, Map<String, String> eventParameters, List<String> eventProfiles, long eventTime) {
        if (session == null) {
            addToUiThreadQueue(() -> {
                if (session != null) {
                    session.tagEvent(event, eventParameters, eventProfiles, eventTime);
                }
            });
        } else {
            session.tagEvent(event, eventParameters, eventProfiles, eventTime);
        }
        if (scheduler != null) {
            scheduler.trackTagEvent();
        }
    }

    public static SessionHeaderCreator getSessionHeaderCreator() { return sessionHeaderCreator; }
    /**
     * False between init returning and the main thread running the posted session creation.
     */
    public static boolean isInitialized() { return session != null; }
    
    // Setters
    public static void setSessionHeaderCreator(SessionHeaderCreator creator) { sessionHeaderCreator = creator; }
}
