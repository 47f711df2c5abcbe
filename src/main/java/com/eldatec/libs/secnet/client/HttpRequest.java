package com.eldatec.libs.secnet.client;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * HttpRequest / Response structure
 */
public class HttpRequest
{
// ------------------------------------------> CONSTANTS

	private static final String CHARSET = "UTF-8";
	/**
	 * Shared by every request that doesn't call withHttpClient, so all of them compete for these 4
	 * threads.
	 */
	private static final HttpClient defaultHttpClient = new HttpClient( 4 );

// ------------------------------------------> VARIABLES

	private HttpClient customHttpClient = defaultHttpClient;

	public Context context;
	public String encoding;
	public Map headers;
	public HttpMethod method;
	public HttpBody body;
	public Map queryParams;
	public boolean secureNetworking;
	public boolean handleResponseInBackground;
	public int readTimeout;
	public int connectTimeout;
	public String url;

//------------------------------------------> CONSTRUCTOR

	public HttpRequest( final Context context )
	{
		// Keeps only the application context, so a request never holds the caller's Activity.
		// context must not be null.
		this.context = context.getApplicationContext();
		withMethod( HttpMethod.GET );
		// Defaults: 30000 ms for both timeouts, secure connection, results on the main thread, and
		// UTF-8 string bodies.
		withConnectTimeout( 30 * 1000 );
		withReadTimeout( 30 * 1000 );
		withSecureNetworking( true );
		withHandleResponseInBackground( false );
		withEncoding( CHARSET );
	}

// ------------------------------------------> INITIALIZATION

	public static HttpRequest create( final Context context )
	{
		return new HttpRequest( context );
	}

// ------------------------------------------> METHODS

	/**
	 * Execute the request immediately
	 *
	 * @return
	 */
	public HttpResponse execute()
	{
		return customHttpClient.send( context, this );
	}

	/**
	 * Execute the request asynchronously
	 *
	 * @param responseListener
	 */
	public void executeAsync( final ResponseListener responseListener )
	{
		customHttpClient.sendAsync( context, this, responseListener );
	}

	public String buildUrl()
	{
		if ( this.queryParams == null || this.queryParams.isEmpty() ){ return this.url; }

		final StringBuilder stringBuilder = new StringBuilder();
		boolean first = true;
		for ( final Object entryObj : queryParams.entrySet() )
		{
			Map.Entry entry = ( Map.Entry ) entryObj;
			stringBuilder.append( first ? '?' : '&' );
			first = false;
			stringBuilder.append( ( String ) entry.getKey() );
			stringBuilder.append( '=' );
			stringBuilder.append( ( String ) entry.getValue() );
		}

		return this.url + stringBuilder.toString();
	}

// ------------------------------------------> VERBS

	/**
	 * Set the HTTP method to DELETE and execute the requests synchronously
	 *
	 * @return
	 */
	@WorkerThread
	public HttpResponse delete()
	{
		// The verb methods leave the method set on the request, so a later execute() reuses it.
		// The synchronous ones block and belong off the main thread.
		return withMethod( HttpMethod.DELETE ).execute();
	}

	/**
	 * Set the HTTP method to DELETE and execute the requests asynchronously
	 */
	public void deleteAsync( @Nullable ResponseListener responseListener )
	{
		withMethod( HttpMethod.DELETE ).executeAsync( responseListener );
	}

	/**
	 * Set the HTTP method to GET and execute the request synchronously
	 *
	 * @return
	 */
	@WorkerThread
	public HttpResponse get()
	{
		return withMethod( HttpMethod.GET ).execute();
	}

	/**
	 * Set the HTTP method to GET and execute the request asynchronously
	 *
	 * @param responseListener
	 */
	public void getAsync( @Nullable ResponseListener responseListener )
	{
		withMethod( HttpMethod.GET ).executeAsync( responseListener );
	}

	/**
	 * Set the HTTP method to HEAD and execute the requests synchronously
	 *
	 * @return
	 */
	@WorkerThread
	public HttpResponse head()
	{
		return withMethod( HttpMethod.HEAD ).execute();
	}

	/**
	 * Set the HTTP method to HEAD and execute the requests asynchronously
	 */
	public void headAsync( @Nullable ResponseListener responseListener )
	{
		withMethod( HttpMethod.HEAD ).executeAsync( responseListener );
	}

	/**
	 * Set the HTTP method to OPTIONS and execute the requests synchronously
	 *
	 * @return
	 */
	@WorkerThread
	public HttpResponse options()
	{
		return withMethod( HttpMethod.OPTIONS ).execute();
	}

	/**
	 * Set the HTTP method to OPTIONS and execute the requests asynchronously
	 */
	public void optionsAsync( @Nullable ResponseListener responseListener )
	{
		withMethod( HttpMethod.OPTIONS ).executeAsync( responseListener );
	}

	/**
	 * Set the HTTP method to POST and execute the request synchronously
	 *
	 * @return
	 */
	@WorkerThread
	public HttpResponse post()
	{
		return withMethod( HttpMethod.POST ).execute();
	}

	/**
	 * Set the HTTP method to POST and execute the request asynchronously
	 *
	 * @param responseListener
	 */
	public void postAsync( @Nullable ResponseListener responseListener )
	{
		withMethod( HttpMethod.POST ).executeAsync( responseListener );
	}

	/**
	 * Set the HTTP method to PUT and execute the request synchronously
	 *
	 * @return
	 */
	@WorkerThread
	public HttpResponse put()
	{
		return withMethod( HttpMethod.PUT ).execute();
	}

	/**
	 * Set the HTTP method to PUT and execute the request asynchronously
	 */
	public void putAsync( @Nullable ResponseListener responseListener )
	{
		withMethod( HttpMethod.PUT ).executeAsync( responseListener );
	}

	/**
	 * Set the HTTP method to TRACE and execute the requests synchronously
	 *
	 * @return
	 */
	@WorkerThread
	public HttpResponse trace()
	{
		return withMethod( HttpMethod.TRACE ).execute();
	}

	/**
	 * Set the HTTP method to TRACE and execute the requests asynchronously
	 */
	public void traceAsync( @Nullable ResponseListener responseListener )
	{
		withMethod( HttpMethod.TRACE ).executeAsync( responseListener );
	}

// ------------------------------------------> GETTERS / SETTERS

	/**
	 * Set an Authorization header with basic authorization syntax
	 *
	 * @param username
	 * @param password
	 * @return
	 */
	public HttpRequest withBasicAuth( final String username, final String password )
	{
		// Example: "u" and "p" give "u:p", which becomes "Basic dTpw". encode is false because
		// URL-encoding would turn Base64 '=' padding into "%3D". NO_WRAP keeps line breaks out of
		// the header.
		String auth = username.concat( ":" ).concat( password );
		auth = "Basic ".concat( Base64.encodeToString( auth.getBytes(), Base64.NO_WRAP ) );
		withHeader( "Authorization", auth, false );
		return this;
	}

	/**
	 * Add a body byte array to the request
	 *
	 * @param rawBody
	 * @return
	 */
	public HttpRequest withBody( byte[] rawBody )
	{
		// Each withBody call replaces the previous body. Raw bytes are sent as they are; string
		// bodies use the encoding field.
		this.body = new HttpBody( rawBody );
		return this;
	}

	/**
	 * Set the Content-Type header
	 *
	 * @param contentType
	 * @return
	 */
	public HttpRequest withContentType( String contentType )
	{
		// Not URL-encoded, because "application/json" would become "application%2Fjson".
		return withHeader( "Content-Type", contentType, false );
	}

	/**
	 * Set the ConnectTimeout of the request
	 *
	 * @param connectTimeout
	 * @return
	 */
	public HttpRequest withConnectTimeout( int connectTimeout )
	{
		this.connectTimeout = connectTimeout;
		return this;
	}

	/**
	 * Add an URL-encoded header
	 *
	 * @param key
	 * @param value
	 * @return
	 * @throws RuntimeException
	 */
	public HttpRequest withHeader( String key, Object value )
	{
		// The value is URL-encoded, so "a b" is sent as "a+b". Use the three-argument form for
		// values that must stay literal.
		return withHeader( key, value, true );
	}

	/**
	 * Add a set of headers
	 *
	 * @param headers
	 * @param encode
	 * @return
	 * @throws RuntimeException
	 */
	public HttpRequest withHeaders( Map<String, Object> headers, boolean encode )
	{
		for ( final Map.Entry<String, Object> entry : headers.entrySet() )
		{
			withHeader( entry.getKey(), entry.getValue(), encode );
		}
		return this;
	}

	/**
	 * Add an header
	 *
	 * @param key
	 * @param value
	 * @param encode
	 * @return
	 */
	public HttpRequest withHeader( String key, Object value, boolean encode )
	{
		// The map is created on first use. The same key again replaces the earlier value. A null
		// value is sent as the text "null".
		if ( this.headers == null )
		{
			this.headers = new HashMap();
		}
		try
		{
			String headerValue = String.valueOf( value );
			if ( encode )
			{
				headerValue = URLEncoder.encode( headerValue, CHARSET );
			}
			this.headers.put( key, headerValue );
			return this;
		}
		catch ( UnsupportedEncodingException e )
		{
			throw new IllegalArgumentException( "Invalid header: " + key + "=" + value, e );
		}
	}

	/**
	 * Set the read timeout for this request
	 *
	 * @param readTimeout
	 * @return
	 */
	public HttpRequest withReadTimeout( int readTimeout )
	{
		this.readTimeout = readTimeout;
		return this;
	}

	/**
	 * Add a query parameter
	 *
	 * @param key
	 * @param value
	 * @return
	 * @throws RuntimeException
	 */
	public HttpRequest withQueryParam( String key, Object value )
	{
		// The value is always URL-encoded, and a null value becomes "null". A repeated key
		// replaces the earlier value.
		if ( this.queryParams == null )
		{
			this.queryParams = new HashMap();
		}
		try
		{
			String encodedValue = String.valueOf( value );
			encodedValue = URLEncoder.encode( encodedValue, CHARSET );
			this.queryParams.put( key, encodedValue );
			return this;
		}
		catch ( UnsupportedEncodingException e )
		{
			throw new IllegalArgumentException( "Invalid query param: " + key + "=" + value, e );
		}
	}

	/**
	 * Add a body to the request as JSON String
	 *
	 * @param json
	 * @return
	 */
	public HttpRequest withBody( final JSONObject json )
	{
		// The Content-Type header is not set here; add it with withContentType.
		this.body = new HttpBody( json.toString() );
		return this;
	}

	/**
	 * Add a body to the request as String
	 *
	 * @param body
	 * @return
	 */
	public HttpRequest withBody( final String body )
	{
		this.body = new HttpBody( body );
		return this;
	}

	/**
	 * Set the endpoint URL
	 *
	 * @param url
	 * @return
	 */
	public HttpRequest withUrl( final String url )
	{
		this.url = url;
		return this;
	}

	/**
	 * Set HTTP method
	 *
	 * @param method
	 * @return
	 */
	public HttpRequest withMethod( final HttpMethod method )
	{
		this.method = method;
		return this;
	}

	/**
	 * Add a set of headers
	 *
	 * @param headers
	 * @return
	 * @throws RuntimeException
	 */
	public HttpRequest withHeaders( Map<String, Object> headers )
	{
		for ( final Map.Entry<String, Object> entry : headers.entrySet() )
		{
			withHeader( entry.getKey(), entry.getValue() );
		}
		return this;
	}

	/**
	 * Set additional http client
	 *
	 * @param customHttpClient
	 */
	public HttpRequest withHttpClient( HttpClient customHttpClient )
	{
		// Must not be null, since execute and executeAsync call it directly.
		this.customHttpClient = customHttpClient;
		return this;
	}

	/**
	 * Set the encoding used to write string bodies
	 *
	 * @param encoding
	 * @return
	 */
	public HttpRequest withEncoding( String encoding )
	{
		// Applies only to string bodies. Headers and query values are always encoded with UTF-8.
		this.encoding = encoding;
		return this;
	}

	/**
	 * Set true to use TFGSecureUrlConnection
	 *
	 * @param secureNetworking
	 * @return
	 */
	public HttpRequest withSecureNetworking( boolean secureNetworking )
	{
		this.secureNetworking = secureNetworking;
		return this;
	}

	/**
	 * Set true to deliver the response callbacks on the background thread instead of the main thread
	 *
	 * @param handleResponseInBackground
	 * @return
	 */
	public HttpRequest withHandleResponseInBackground( boolean handleResponseInBackground )
	{
		// When true, the listener runs on the pool thread that did the request.
		this.handleResponseInBackground = handleResponseInBackground;
		return this;
	}

}
