package com.beltatia.platform.services.analytics.topaz;

import org.json.JSONObject;

/** Gives the session header's fields in manual header mode, instead of the built header. */
public interface SessionHeaderCreator {
    JSONObject createSessionHeader();
}
