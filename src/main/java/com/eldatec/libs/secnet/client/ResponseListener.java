/*
 * Single-method callback interface that is handed an HttpResponse through onResult.
 */
package com.eldatec.libs.secnet.client;

public interface ResponseListener
{
	void onResult( HttpResponse response );
}
