/*
 * Generic server errors: every constant reports status 500, the shared message "Internal Server
 * Error", and its own constant name as localized message, so IOEXCEPTION gives "IOEXCEPTION".
 */
package com.zoho.waf.util.error;

public enum GeneralErrorCode implements ErrorCode
{
	UNSUPPORTED_OPERATION, IOEXCEPTION, UNKNOWN_ERROR, ERROR_INTERNAL_CONFIG_FILE_NOT_LOADED;

	static final String GENERAL_MESSAGE = "Internal Server Error";

	private final int statusCode;
	private final String message;
	private final String localizedMessage;

	GeneralErrorCode()
	{
		// HTTP 500 Internal Server Error
		this.statusCode = 500;
		this.localizedMessage = name();
		this.message = GENERAL_MESSAGE;
	}

	@Override
	public int getStatusCode()
	{
		return statusCode;
	}

	@Override
	public String getMessage()
	{
		return message;
	}

	@Override
	public String getLocalizedMessage()
	{
		return localizedMessage;
	}
}
