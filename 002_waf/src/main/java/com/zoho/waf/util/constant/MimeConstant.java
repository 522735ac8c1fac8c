/*
 * Holds the JSON, XML and ZIP media type strings in lowercase type/subtype form.
 */
package com.zoho.waf.util.constant;

public class MimeConstant
{
    public static final String JSON_MIME_TYPE = "application/json";

    public static final String XML_MIME_TYPE = "application/xml";
    
    public static final String ZIP_MIME_TYPE = "application/zip";
    
}
