package com.eldatec.libs.secnet;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Opens a URL's connection; an https one gets a TLS socket factory and keeps the default host
 * name checks. Plain http is opened as it is.
 */
public final class TFGSecureUrlConnection
{
	private TFGSecureUrlConnection() {}

	public static URLConnection getSecureURLConnection( Context context, String url ) throws IOException
	{
		final URLConnection connection = new URL( url ).openConnection();
		if ( connection instanceof HttpsURLConnection )
		{
			try
			{
				final SSLContext sslContext = SSLContext.getInstance( "TLS" );
				sslContext.init( null, null, null );
				( ( HttpsURLConnection ) connection ).setSSLSocketFactory( sslContext.getSocketFactory() );
			}
			catch ( GeneralSecurityException e )
			{
				throw new IOException( e );
			}
		}
		return connection;
	}
}
