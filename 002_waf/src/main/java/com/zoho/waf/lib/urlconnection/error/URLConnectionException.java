package com.zoho.waf.lib.urlconnection.error;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

/**
 * Thrown when an outbound URL is refused, cannot be parsed or cannot be connected to.
 */
public class URLConnectionException extends GeneralException {

	public URLConnectionException(ErrorCode errorCode) {
		super(errorCode);
	}

	public URLConnectionException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}
}
