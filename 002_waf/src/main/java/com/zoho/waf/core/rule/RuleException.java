package com.zoho.waf.core.rule;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

/**
 * Thrown when a rule, its actions or the rule engine manager cannot be built.
 */
public class RuleException extends GeneralException
{
	public RuleException(ErrorCode errorCode)
	{
		super(errorCode);
	}

	public RuleException(ErrorCode errorCode, Throwable cause)
	{
		super(errorCode, cause);
	}
}
