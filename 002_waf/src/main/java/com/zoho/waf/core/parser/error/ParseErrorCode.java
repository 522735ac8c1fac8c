/*
 * Lists parse failures with the HTTP status and message each one reports; getLocalizedMessage
 * gives the constant's own name.
 */
package com.zoho.waf.core.parser.error;

import com.zoho.waf.util.error.ErrorCode;

public enum ParseErrorCode implements ErrorCode {

	/**
	 * Constants with a message take {0}/{1} placeholders, filled by ParseException(ErrorCode,
	 * Object[]). The others give status 400 and "Bad Request".
	 */
	ERROR_INPUT_PARSING_FAILED, ERROR_INVALID_INPUT(400, "Invalid input \"{0}\""), ERROR_UNSUPPORTED_DATATYPE(400, "Unsupported data type {1} for input \"{0}\""),
	DOMAIN_PARSING_FAILED, FILE_PARSING_FAILED, REMOTE_IP_PARSING_FAILED, REQUEST_PARSING_FAILED, REQUEST_BODY_PARSING_FAILED,
	REQUEST_COOKIE_PARSING_FAILED, REQUEST_HEADER_PARSING_FAILED, REQUEST_PARAMETER_PARSING_FAILED;

	private int statusCode;
	private String message;
	private String localizedMessage;

	/**
	 * A compile-time constant, so the enum constructors may read it even though the constants are
	 * created before other static fields are set.
	 */
	static final String GENERAL_MESSAGE = "Bad Request";

	ParseErrorCode() {
		this.statusCode = 400;
		this.localizedMessage = name();
		this.message = GENERAL_MESSAGE;
	}

	/**
	 * For constants that pass a MessageFormat pattern, which ParseException fills from its
	 * arguments.
	 */
	ParseErrorCode(int statusCode, String message) {
		this.statusCode = statusCode;
		this.localizedMessage = name();
		this.message = message;
	}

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
