/*
 * Holds queued records in an in-memory JSON array that mirrors the "records" entry of the store
 * and is rewritten after each append. open and close are each ignored when they would repeat the
 * current state. Appends and the trim after an upload run under the instance lock. The constructor
 * restores records left from an earlier run and seeds the install ids once.
 */
package com.beltatia.platform.services.analytics.topaz;

import android.content.Context;
import android.content.SharedPreferences;

import com.beltatia.platform.core.PlatformNetworking;
import com.beltatia.platform.services.analytics.OnSessionCloseListener;
import com.eldatec.libs.core.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Topaz session: queues open/close/event/screen records in the Topaz store and uploads them
 * with the session header; uploaded records are dropped only on a 2xx answer.
 */
public class LocalyticsSession {
    /**
     * This store file is shared with LegacyTopazInfoRetriever, AnalyticsInfoRetriever and
     * TopazTotalTimePlayedTracker, so its name and keys must stay in step with theirs.
     */
    public static final String STORE = "topaz";
    static final String SESSION_COUNT = "session_count";
    static final String TOTAL_TIME_PLAYED = "total_time_played";
    public static final String FIRST_INSTALL_ID = "first_install_id";
    private static final String RECORDS = "records";
    private static final String UPLOAD_URL = "https://topaz.example/upload";

    private final Context context;
    private final SharedPreferences prefs;
    private final String appKey;
    private final SupportedPlatforms platform;
    private final boolean manualHeader;
    private final boolean sendAdid;
    private final OnSessionCloseListener closeListener;
    private final TopazIdentification identification;
    /**
     * Copied whole into every upload's header. ConcurrentHashMap lets setCustomerData run on any
     * thread during an upload, but it rejects null keys and values.
     */
    private final Map<String, String> identifiers = new ConcurrentHashMap<>();
    /**
     * Guarded by this: every change and every read after construction happens inside a
     * synchronized block or method.
     */
    private final JSONArray records;
    private volatile boolean singleActivityApp;
    /**
     * 0 means no session is open; the field serves as the open flag and as the start time.
     */
    private long openedAt;

    public LocalyticsSession(Context context, String appKey, SupportedPlatforms platform, boolean manualHeader,
                             boolean sendAdid, OnSessionCloseListener closeListener,
                             TopazIdentification identification) {
        this.context = context;
        this.appKey = appKey;
        this.platform = platform;
        this.manualHeader = manualHeader;
        this.sendAdid = sendAdid;
        this.closeListener = closeListener;
        this.identification = identification;
        prefs = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        records = loadRecords();
        SharedPreferences.Editor editor = prefs.edit();
        // The install id is a random UUID created only once per appKey and kept in the store, so
        // it stays the same across runs. FIRST_INSTALL_ID also keeps the first value ever stored.
        if (!prefs.contains(installIdKey(appKey))) {
            editor.putString(installIdKey(appKey), UUID.randomUUID().toString());
        }
        if (!prefs.contains(FIRST_INSTALL_ID)) {
            editor.putString(FIRST_INSTALL_ID, identification.getFirstInstallId());
        }
        editor.apply();
    }

    public void setIsSingleActivityApp(boolean singleActivityApp) {
        this.singleActivityApp = singleActivityApp;
    }

    public synchronized void open(List<String> profiles) {
        if (openedAt != 0) return;
        openedAt = System.currentTimeMillis();
        prefs.edit().putInt(SESSION_COUNT, prefs.getInt(SESSION_COUNT, 0) + 1).apply();
        queue("open", profiles, openedAt, new HashMap<>());
    }

    public synchronized void close(List<String> profiles) {
        if (openedAt == 0) return;
        long now = System.currentTimeMillis();
        // For example, opening at 1000 and closing at 61000 gives 60000 ms. That value is queued
        // in the close record and passed to the listener as 60000.0.
        long length = now - openedAt;
        openedAt = 0;
        Map<String, Object> fields = new HashMap<>();
        fields.put("session_length_ms", length);
        queue("close", profiles, now, fields);
        // The listener runs while this instance's lock is held, so other threads wanting the lock
        // wait for it.
        if (closeListener != null) {
            closeListener.OnUploadCloseEventWithSessionLength(length);
        }
    }

    public void tagEvent(String event, Map<String, String> attributes, List<String> profiles, long eventTime) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("name", event);
        fields.put("attributes", attributes);
        queue("event", profiles, eventTime != 0 ? eventTime : System.currentTimeMillis(), fields);
    }

    public void tagScreen(String screen) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("name", screen);
        queue("screen", null, System.currentTimeMillis(), fields);
    }

    public void setCustomerData(String identifier, String value) {
        identifiers.put(identifier, value);
    }

    /** Runs on TopazClient's worker thread. */
    public void triggerUploadMessage() {
        try {
            int count;
            JSONArray batch;
            // Only the count and a copy are taken under the lock, so tagging can continue during
            // the network call.
            synchronized (this) {
                count = records.length();
                if (count == 0) return;
                batch = new JSONArray(records.toString());
            }
            // In manual header mode the SessionHeaderCreator supplies the whole header. The
            // identifiers are added to the header in either mode.
            JSONObject header = manualHeader
                    ? TopazClient.getSessionHeaderCreator().createSessionHeader() : createHeader();
            header.put("identifiers", new JSONObject(identifiers));
            byte[] body = new JSONObject().put("header", header).put("records", batch).toString()
                    .getBytes(StandardCharsets.UTF_8);
            // When set, the system property topaz.upload.url replaces the built-in upload address.
            HttpURLConnection connection = TopazClient.openHttpConnection(System.getProperty("topaz.upload.url", UPLOAD_URL));
            int code;
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Platform headers are set after Content-Type, and setRequestProperty overwrites,
                // so a platform header with that name would replace it.
                for (Map.Entry<String, String> h : PlatformNetworking.getPlatformHeaders().entrySet()) {
                    connection.setRequestProperty(h.getKey(), h.getValue());
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                code = connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
            // Integer division: 204 gives 2 and passes, while 304 gives 3 and 199 gives 1, and
            // both keep the records.
            if (code / 100 != 2) {
                Logger.warn(this, "Upload answered %d; records stay queued", code);
                return;
            }
            synchronized (this) {
                // Only the copied count is removed from the front, so records queued during the
                // upload stay. For example, if 3 were sent and 2 added meanwhile, those 2 remain.
                for (int i = 0; i < count; i++) {
                    records.remove(0);
                }
                saveRecords();
            }
        } catch (Exception e) {
            // A failure in header building, JSON or the connection leaves the queue untouched for
            // the next attempt.
            Logger.warn(this, "Upload failed; records stay queued", e);
        }
    }

    private JSONObject createHeader() {
        Map<String, Object> h = new HashMap<>();
        h.put("app_key", appKey);
        h.put("platform", platform.name());
        h.put("install_id", prefs.getString(installIdKey(appKey), null));
        h.put("first_install_id", identification.getFirstInstallId());
        h.put("current_install_id", identification.getCurrentInstallId());
        h.put("activation_date", identification.getActivationDate());
        h.put("language", TopazIdentification.getCapitalizedDisplayLanguage());
        h.put("tz_offset", TopazIdentification.getTimeZoneOffsetSeconds());
        h.put("free_storage", TopazIdentification.getAvailableDataStorage());
        h.put("single_activity", singleActivityApp);
        h.put("total_time_played", prefs.getLong(TOTAL_TIME_PLAYED, 0));
        // getAdvertisingIdInfo blocks and must not run on the main thread. If it fails, ad_id is
        // simply left out of the header.
        if (sendAdid) {
            try {
                h.put("ad_id", AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
            } catch (Exception e) {
                Logger.warn(this, "No advertising id", e);
            }
        }
        return new JSONObject(h);
    }

    /**
     * Writes type, profiles and time into the caller's map, then saves the whole array, so each
     * append rewrites every queued record.
     */
    private synchronized void queue(String type, List<String> profiles, long time, Map<String, Object> fields) {
        fields.put("type", type);
        fields.put("profiles", profiles);
        fields.put("time", time);
        records.put(new JSONObject(fields));
        saveRecords();
    }

    private JSONArray loadRecords() {
        try {
            // A missing entry reads as "[]". Unparsable text gives an empty queue, so construction
            // does not fail on a damaged store.
            return new JSONArray(prefs.getString(RECORDS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private void saveRecords() {
        prefs.edit().putString(RECORDS, records.toString()).apply();
    }

    /** The store key of Topaz's install id for appKey. */
    public static String installIdKey(String appKey) {
        // For example, appKey "abc" gives "install_id_abc", so each app key keeps its own id.
        return "install_id_" + appKey;
    }
}
