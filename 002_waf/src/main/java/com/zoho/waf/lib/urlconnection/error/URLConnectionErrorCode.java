/*
 * Error codes for failed outbound URL connections; every constant reports status 400 and the
 * shared message "Bad Connection", while getLocalizedMessage gives the constant's own name.
 */
package com.zoho.waf.lib.urlconnection.error;

import com.zoho.waf.util.error.ErrorCode;

public enum URLConnectionErrorCode implements ErrorCode {
	URL_PARSING_FAILED,
	UNSUPPORTED_URL_PROTOCOL,
	UNKNOWN_HOST,
	INVALID_DOMAIN_NAME,
	INTERNAL_HOST_ACCESS_DENIED,
	POLICY_INITIALIZATION_FAILED,
	URL_VALIDATION_FAILED,
	URL_CONNECTION_FAILED,
	RESPONSE_BODY_LENGTH_LIMIT_EXCEEDED,
	URL_REDIRECT_LIMIT_EXCEEEDED;
	private final int statusCode = 400;
	/**
	 * Initialised once per constant, so UNKNOWN_HOST returns "UNKNOWN_HOST".
	 */
	private final String localizedMessage = this.name();
	final static String GENERAL_MESSAGE = "Bad Connection";

	private final	String	message = GENERAL_MESSAGE;

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getLocalizedMessage() {
		return localizedMessage;
	}
}
