package com.zoho.waf.core.condition.parser.error;

import com.zoho.waf.util.error.ErrorCode;

/**
 * Errors in a rule's tag expression.
 */
public enum ExpressionParseErrorCode implements ErrorCode
{
	ERROR_EXPRESSION_INVALID, ERROR_UNKNOWN_TAG;

	static final String GENERAL_MESSAGE = "Internal Server Error";

	private final int statusCode;
	private final String message;
	private final String localizedMessage;

	ExpressionParseErrorCode()
	{
		this.statusCode = 500;
		// The localized message is the constant's name, not translated text.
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
