package com.zoho.waf.agent.call.error;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

/**
 * A call to the WAF server that failed or was answered with an error.
 */
public class WAFAgentServerCallException extends GeneralException {
	public WAFAgentServerCallException(ErrorCode errorCode) {
		super(errorCode);
	}

	public WAFAgentServerCallException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}
}
