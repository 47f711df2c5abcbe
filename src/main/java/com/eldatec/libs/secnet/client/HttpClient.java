/*
 * Sends HttpRequest objects over HttpURLConnection, either on the calling thread or on a fixed
 * thread pool. send calls execute, which opens a plain or secure connection, copies the headers
 * and timeouts, and writes the body. execute then follows 301, 302 and 303 redirects itself,
 * recursing with a counter, and reads the reply into an HttpResponse. Connection, write and read
 * errors come back as a response rather than an exception. sendAsync runs send on the pool and
 * delivers the result either on the worker thread or on the main looper.
 */
package com.eldatec.libs.secnet.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.WorkerThread;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.secnet.TFGSecureUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class HttpClient
{
	/**
	 * Used only by sendAsync. Nothing in this class shuts the pool down.
	 */
	private ExecutorService executorService;
	/**
	 * Bound to the main looper, so the client can be constructed on any thread.
	 */
	private Handler mainThreadHandler;

	public HttpClient( int threadPoolSize )
	{
		// newFixedThreadPool throws IllegalArgumentException when threadPoolSize is zero or
		// negative.
		this.executorService = Executors.newFixedThreadPool( threadPoolSize );
		this.mainThreadHandler = new Handler( Looper.getMainLooper() );
	}

	/**
	 * redirectCounter is the number of redirects already followed. After 20, the 3xx response
	 * itself is returned.
	 */
	@WorkerThread
	private HttpResponse execute( final Context context,
	                              final HttpRequest request,
	                              final int redirectCounter )
	{
		// The query string is rebuilt from queryParams on every call, including each redirect hop.
		final String url = request.buildUrl();
		Logger.log( this, "Invoking: " + url );

		HttpURLConnection urlConnection;
		try
		{
			if ( request.secureNetworking )
			{
				// If the returned connection is not an HttpURLConnection, the cast throws; the
				// catch below turns that into a client failure.
				urlConnection = ( HttpURLConnection ) TFGSecureUrlConnection.getSecureURLConnection( context, url );
			}
			else
			{
				urlConnection = ( HttpURLConnection ) new URL( url ).openConnection();
			}

			urlConnection.setRequestMethod( request.method.toString() );

		}
		catch ( Exception e )
		{
			Logger.warn( this, "Unable to open connection", e );
			return HttpResponse.forClientFailure( e );
		}

		if ( request.headers != null )
		{
			// withHeader stores String.valueOf results, so entries added through it pass these
			// casts.
			for ( Map.Entry entry : ( Set<Map.Entry> ) request.headers.entrySet() )
			{
				urlConnection.setRequestProperty( ( String ) entry.getKey(), ( String ) entry.getValue() );
			}
		}

		urlConnection.setDoInput( true );
		// Both timeouts are in milliseconds, and 0 means no timeout.
		urlConnection.setConnectTimeout( request.connectTimeout );
		urlConnection.setReadTimeout( request.readTimeout );

		//BODY
		if ( request.body != null )
		{
			urlConnection.setDoOutput( true );

			OutputStreamWriter osw = null;
			try
			{
				// When both parts are null, write throws, and that becomes a client failure.
				if ( request.body.getRawBody() != null )
				{
					final OutputStream outputStream = urlConnection.getOutputStream();
					outputStream.write( request.body.getRawBody() );
					outputStream.flush();
				}
				else
				{
					osw = new OutputStreamWriter( urlConnection.getOutputStream(), request.encoding );
					osw.write( request.body.getStringBody() );
					osw.flush();
				}
			}
			catch ( Exception e )
			{
				Logger.warn( this, "Unable to output data", e );
				try{ urlConnection.disconnect(); }catch(Exception ignore){}
				return HttpResponse.forClientFailure( e );
			}
			finally
			{
				// Closing the writer also closes the connection's output stream, which ends the
				// request body before the response is read.
				try { if ( osw != null ) { osw.close(); } } catch ( Exception ex ) {}
			}
		}

		try
		{
			// Automatic redirects are turned off so that the 3xx code reaches the branch below,
			// which resolves Location and adjusts the method itself.
			urlConnection.setInstanceFollowRedirects( false );
			urlConnection.connect();
			int responseCode = urlConnection.getResponseCode();

			//Follow the redirection
			if ( responseCode == HttpURLConnection.HTTP_SEE_OTHER || responseCode == HttpURLConnection.HTTP_MOVED_PERM
			     || responseCode == HttpURLConnection.HTTP_MOVED_TEMP )
			{
				String newUrl = urlConnection.getHeaderField( "Location" );

				// If Location is missing or empty, or 20 hops have been followed, control falls
				// through and the 3xx response is returned as-is.
				if ( !TextUtils.isEmpty( newUrl ) && redirectCounter < 20 )
				{
					// This changes the caller's request: its url stays at the new value after the
					// call returns, and buildUrl appends the query params again. A 303 turns it into
					// a GET with no body (a HEAD stays a HEAD), and it stays so as well.
					request.withUrl( getFinalUrl( request.url, newUrl ) );
					if ( responseCode == HttpURLConnection.HTTP_SEE_OTHER && request.method != HttpMethod.HEAD )
					{
						request.withMethod( HttpMethod.GET );
						request.body = null;
					}
					return execute( context, request, redirectCounter + 1 );
				}
			}

			HttpResponse response = new HttpResponse();
			response.statusCode = urlConnection.getResponseCode();
			response.statusMessage = urlConnection.getResponseMessage();
			InputStream is;
			// Only the exact value "gzip" is decompressed. Any other Content-Encoding is passed on
			// raw.
			if ( "gzip".equals( urlConnection.getContentEncoding() ) )
			{
				is = new GZIPInputStream( urlConnection.getInputStream() );
			}
			else
			{
				is = urlConnection.getInputStream();
			}
			response.body = readStream( is );
			response.headers = urlConnection.getHeaderFields();

			Logger.log( this, "Response: %d %s", response.getStatusCode(), response.getStatusMessage() );
			return response;
		}
		catch ( Exception e )
		{
			// Statuses of 400 and above also arrive here, because getInputStream throws for them.
			// For a 404, statusCode becomes 404, statusMessage keeps "Client failure: " plus the
			// exception message, and the body comes from the error stream.
			final HttpResponse response = HttpResponse.forClientFailure( e );
			response.headers = urlConnection.getHeaderFields();
			try{ response.statusCode = urlConnection.getResponseCode(); }catch(Exception ignore){}
			// The error stream is null when the server sent no body. It is read without gzip
			// decoding.
			try { final InputStream es = urlConnection.getErrorStream(); response.body = es != null ? readStream( es ) : null; } catch ( Exception ignore ){}
			Logger.warn( this, "Response error: " + response.getStatusCode() + " " + response.getStatusMessage(), e );
			return response;
		}
	}

	private String getFinalUrl( String url, String location ) throws IOException
	{
		return new URL( new URL( url ), location ).toString();
	}

	/**
	 * Reads to end of stream in 1024-byte chunks and closes the stream even when a read fails.
	 */
	private HttpBody readStream( final InputStream is ) throws IOException
	{
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			// Read response into a buffered stream
			int readLen;
			byte[] data = new byte[ 1024 ];
			while ( ( readLen = is.read( data, 0, data.length ) ) != -1 )
			{
				baos.write( data, 0, readLen );
			}
			baos.flush();
		}
		finally
		{
			try { baos.close(); } catch ( Exception ignore ) {}
			try { is.close(); } catch ( Exception ignore ) {}
		}

		final byte[] bytes = baos.toByteArray();
		// The string part is decoded with the platform default charset, whatever the response
		// declares.
		return new HttpBody( bytes, new String( bytes ) );
	}

	/**
	 * Blocks until the whole response, including redirects, is read. Android rejects network calls
	 * on the main thread.
	 */
	public HttpResponse send( final Context context, final HttpRequest request )
	{
		return execute( context, request, 0 );
	}

	/**
	 * A null listener discards the response. An exception thrown inside run is caught by the
	 * Future that submit returns and is not reported.
	 */
	public void sendAsync( final Context context, final HttpRequest request, final ResponseListener responseListener )
	{
		executorService.submit( new Runnable()
		{
			@Override
			public void run()
			{
				final HttpResponse response = send( context, request );

				if ( responseListener == null )
				{
					return;
				}

				if ( request.handleResponseInBackground )
				{
					responseListener.onResult( response );
				}
				else
				{
					mainThreadHandler.post( new Runnable()
					{
						@Override
						public void run()
						{
							responseListener.onResult( response );
						}
					} );
				}
			}
		} );
	}
}
