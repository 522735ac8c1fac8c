package com.zoho.waf.core.condition.parser.error;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

/**
 * Thrown when an expression cannot be parsed or names a condition that does not exist.
 */
public class ExpressionParseException extends GeneralException
{
	public ExpressionParseException(ErrorCode errorCode)
	{
		super(errorCode);
	}

	public ExpressionParseException(ErrorCode errorCode, Throwable cause)
	{
		super(errorCode, cause);
	}
}
