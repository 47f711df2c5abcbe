/*
 * Reads each app or device fact from Android on every call and caches nothing. Version data come
 * from the package manager's entry for this app. The model and OS release come from Build
 * constants, the region from the first locale in the resource configuration, and the time zone and
 * language from the JVM defaults.
 */
package com.beltatia.platform

import android.content.Context
import android.os.Build
import java.util.Locale
import java.util.TimeZone

/** Facts about the app and the device, as the platform reports them. */
object DeviceInfo {
    @JvmStatic
    fun getAppVersionName(context: Context): String? =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName

    @JvmStatic
    fun getAppVersionCode(context: Context): Long =
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

    @JvmStatic
    fun getDeviceModel(): String = Build.MODEL

    @JvmStatic
    fun getSystemVersion(): String = Build.VERSION.RELEASE

    @JvmStatic
    fun getRegionCode(context: Context): String = context.resources.configuration.locales[0].country

    @JvmStatic
    fun getRegionTimezone(): String = TimeZone.getDefault().id

    @JvmStatic
    fun getLanguageCode(): String = Locale.getDefault().language
}
