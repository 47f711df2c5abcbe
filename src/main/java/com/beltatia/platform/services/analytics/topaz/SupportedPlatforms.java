package com.beltatia.platform.services.analytics.topaz;

/** The platform a Topaz session header names. */
public enum SupportedPlatforms {
    ANDROID
}
