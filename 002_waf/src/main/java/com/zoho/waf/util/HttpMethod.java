/*
 * HTTP request methods as constants; PATCH and CONNECT are not among them.
 */
package com.zoho.waf.util;

public enum HttpMethod {
	GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE
}
