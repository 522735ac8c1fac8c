/*
 * Error codes for invalid policy data: every constant reports status 500, the shared general
 * message, and its own name as localized message.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.util.error.ErrorCode;

/**
 * Errors in a policy's data; they are configuration faults, hence status 500.
 */
public enum PolicyErrorCode implements ErrorCode
{
	INVALID_POLICY_TRAFFIC_TYPE,
	INVALID_POLICY_MODE;

	static final String GENERAL_MESSAGE = "Internal Server Error";

	private final int statusCode;
	private final String message;
	private final String localizedMessage;

	/**
	 * The constructor may read GENERAL_MESSAGE only because it is a compile-time constant.
	 */
	PolicyErrorCode()
	{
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
