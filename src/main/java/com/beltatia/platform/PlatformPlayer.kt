package com.beltatia.platform

import android.os.Build

object PlatformPlayer {
    /** Manufacturer and model, e.g. "Google Pixel 8". */
    @JvmStatic
    fun getDeviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"
}
