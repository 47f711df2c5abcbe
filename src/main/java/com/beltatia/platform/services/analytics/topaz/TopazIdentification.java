/*
 * Immutable holder for three install identification strings, plus static helpers that read the
 * device's language name, time-zone offset and free space on the data partition.
 */
package com.beltatia.platform.services.analytics.topaz;

import android.os.Environment;
import android.os.StatFs;

import java.util.Calendar;
import java.util.Locale;

public class TopazIdentification {
    private final String activationDate;
    private final String firstInstallId;
    private final String currentInstallId;

    public TopazIdentification(String activationDate, String firstInstallId, String currentInstallId) {
        this.activationDate = activationDate;
        this.firstInstallId = firstInstallId;
        this.currentInstallId = currentInstallId;
    }

    public String getActivationDate() {
        return this.activationDate;
    }

    public String getCurrentInstallId() {
        return this.currentInstallId;
    }

    public String getFirstInstallId() {
        return this.firstInstallId;
    }

    public static String getCapitalizedDisplayLanguage() {
        // Takes the English name of the default locale's language and upper-cases its first
        // letter; substring(0, 1) throws on an empty name.
        String language = Locale.getDefault().getDisplayLanguage(Locale.US);
        return language.substring(0, 1).toUpperCase() + language.substring(1);
    }

    public static int getTimeZoneOffsetSeconds() {
        Calendar calendar = Calendar.getInstance();
        // Offset at the current instant, daylight saving included, converted from milliseconds to
        // seconds: UTC+5:30 gives 19800000 / 1000 = 19800.
        return calendar.getTimeZone().getOffset(calendar.getTime().getTime()) / 1000;
    }

    public static String getAvailableDataStorage() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSize();
        long availableBlockCount = statFs.getAvailableBlocks();
        // Free bytes are the block size times the available blocks, computed as long: 4096 × 1000
        // blocks gives "4096000". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%d", blockSize * availableBlockCount);
    }
}
