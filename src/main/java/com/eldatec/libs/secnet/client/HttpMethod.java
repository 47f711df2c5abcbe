/*
 * The seven HTTP request methods, as enum constants.
 */
package com.eldatec.libs.secnet.client;

public enum HttpMethod
{
	GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE
}
