/*
 * Error codes for failed rule or rule engine manager set-up, each with status 500; getMessage
 * gives every constant the same general text, while getLocalizedMessage gives its name.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.util.error.ErrorCode;

/**
 * Errors of rule and rule engine manager set-up; they are configuration faults, hence status 500.
 */
public enum RuleErrorCode implements ErrorCode
{
	RULE_ENGINE_MANAGER_ALREADY_INITIALIZED, RULE_ENGINE_MANAGER_INITIALIZATION_FAILED, RULE_INITIALIZATION_FAILED, ERROR_RULE_EXPRESSION_INVALID;

	static final String GENERAL_MESSAGE = "Internal Server Error";

	private final int statusCode;
	private final String message;
	private final String localizedMessage;

	RuleErrorCode()
	{
		this.statusCode = 500;
		// For example, RULE_INITIALIZATION_FAILED yields that exact name here.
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
