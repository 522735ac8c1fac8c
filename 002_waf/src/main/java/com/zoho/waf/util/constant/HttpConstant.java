/*
 * Holds HTTP header names as plain strings, including X-HTTP-Method-Override, which lets a request
 * name a method other than its request line's.
 */
package com.zoho.waf.util.constant;

public final class HttpConstant
{
    // Header names
    public static final String CONTENT_TYPE_HEADER_NAME = "content-type";
    public static final String CONTENT_LENGTH_HEADER_NAME = "content-length";
    public static final String LOCATION_HEADER_NAME = "location";
    /**
     * From here the names keep their conventional capitalization, while the three above are
     * lowercase.
     */
    public static final String EXPIRES_HEADER_NAME = "Expires";
    public static final String PRAGMA_HEADER_NAME  = "Pragma";
    public static final String COOKIE_HEADER_NAME = "Cookie";
    public static final String CACHE_CONTROL_HEADER_NAME = "Cache-Control";
    public static final String X_HTTP_METHOD_OVERRIDE = "X-HTTP-Method-Override";
}
