package com.beltatia.platform.services.analytics;

/** Told the length of each Topaz session when it closes. */
public interface OnSessionCloseListener {
    void OnUploadCloseEventWithSessionLength(double sessionLength);
}
