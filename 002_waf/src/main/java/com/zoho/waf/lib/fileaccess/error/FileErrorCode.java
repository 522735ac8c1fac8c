package com.zoho.waf.lib.fileaccess.error;

import com.zoho.waf.util.error.ErrorCode;

public enum FileErrorCode implements ErrorCode {

	/**
	 * INTERCEPT_FAILED is a file access refused by a policy (400). IO_EXCEPTION is a path that
	 * could not be resolved (500).
	 */
	INTERCEPT_FAILED, IO_EXCEPTION(500);

	private int statusCode;
	private String message;
	private String localizedMessage;

	static final String GENERAL_MESSAGE = "Bad File Access";

	FileErrorCode() {
		this(400);
	}

	FileErrorCode(int statusCode) {
		this.statusCode = statusCode;
		// The localized message is the constant's name, not translated text.
		this.localizedMessage = name();
		this.message = GENERAL_MESSAGE;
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
