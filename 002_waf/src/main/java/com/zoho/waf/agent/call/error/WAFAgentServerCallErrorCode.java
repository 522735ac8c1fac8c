package com.zoho.waf.agent.call.error;

import com.zoho.waf.util.error.ErrorCode;

/**
 * Failures of a call to the WAF server.
 */
public enum WAFAgentServerCallErrorCode implements ErrorCode {
	CALL_FAILED, INVALID_RESPONSE_STATUS, BODY_PARAM_INIT_FAILED;

	static final String GENERAL_MESSAGE = "Bad Gateway";

	private final int statusCode;
	private final String message;
	private final String localizedMessage;

	WAFAgentServerCallErrorCode() {
		// HTTP 502: the server the agent depends on failed.
		this.statusCode = 502;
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
