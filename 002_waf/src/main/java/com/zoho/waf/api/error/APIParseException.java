package com.zoho.waf.api.error;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;

/**
 * Thrown when a part of an API request (domain, remote IP, param, header, cookie, body, file)
 * cannot be read into the type its rule expects.
 */
public class APIParseException extends ParseException {
    public APIParseException(ParseErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }
}
