package com.zoho.waf.core.rule;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

/**
 * Thrown when a policy's own data (not its rules) is invalid.
 */
public class PolicyException extends GeneralException
{
	public PolicyException(ErrorCode errorCode)
	{
		super(errorCode);
	}

	public PolicyException(ErrorCode errorCode, Throwable cause)
	{
		super(errorCode, cause);
	}
}
