/*
 * Holds a payload as bytes, a string or both. HttpClient sends the bytes when they are non-null
 * and otherwise the string, and it fills both parts when it reads a response.
 */
package com.eldatec.libs.secnet.client;

public class HttpBody
{
	public final byte[] rawBody;
	public final String stringBody;


	public HttpBody( final byte[] rawBody )
	{
		this( rawBody, null );
	}

	public HttpBody( final String stringBody )
	{

		this( null, stringBody );
	}

	public HttpBody( final byte[] rawBody,
	                 final String stringBody )
	{
		this.rawBody = rawBody;
		this.stringBody = stringBody;
	}

	public byte[] getRawBody()
	{
		return rawBody;
	}

	public String getStringBody()
	{
		return stringBody;
	}


}
