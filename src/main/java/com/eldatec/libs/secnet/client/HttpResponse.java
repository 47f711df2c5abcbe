/*
 * Holds the result of one HttpClient call: status, headers and body. Its accessors return null or
 * an empty map when a part is missing. A status code of 0 comes from forClientFailure when no HTTP
 * status could be read afterwards.
 */
package com.eldatec.libs.secnet.client;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.eldatec.libs.core.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HttpRequest / Response structure
 */
public class HttpResponse
{
// ------------------------------------------> VARIABLES

	public HttpBody body;
	/**
	 * Holds the result of getHeaderFields, where the null key maps to the status line.
	 */
	public Map headers;
	public int statusCode;
	public String statusMessage;


// ------------------------------------------> INITIALIZATION

	public static HttpResponse forClientFailure( Throwable error )
	{
		final HttpResponse resp = new HttpResponse();
		resp.statusCode = 0;
		// If the error carries no message, this reads "Client failure: null".
		resp.statusMessage = "Client failure: " + error.getMessage();
		return resp;
	}


// ------------------------------------------> GETTERS / SETTERS


	/**
	 * Returns raw body of the response as string (if possible)
	 */
	@Nullable
	public String getBody()
	{
		return body == null ? null : body.getStringBody();
	}

	/**
	 * Returns parsed body or as json
	 */
	@Nullable
	public JSONObject getBodyAsJson()
	{
		final String stringBody = getBody();
		// A null or empty body gives null without attempting to parse. Invalid JSON, or a
		// top-level array, also gives null after logging.
		if ( TextUtils.isEmpty( stringBody ) ){ return null; }

		try
		{
			return new JSONObject( stringBody );
		}
		catch ( JSONException e )
		{
			Logger.warn( this, "Couldn't parse body", e );
			return null;
		}
	}

	public Map<String, List<String>> getHeaders()
	{
		// Returns a read-only view of the same map, not a copy.
		return headers != null ? Collections.unmodifiableMap( headers ) : Collections.<String, List<String>>emptyMap();
	}

	/**
	 * Return the raw byte body
	 */
	@Nullable
	public byte[] getRawBody()
	{
		return body == null ? null : body.getRawBody();
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public String getStatusMessage()
	{
		return statusMessage;
	}

	@Override
	public String toString()
	{
		return "HttpResponse[code=" + statusCode + ", message='" + statusMessage + "']";
	}
}
