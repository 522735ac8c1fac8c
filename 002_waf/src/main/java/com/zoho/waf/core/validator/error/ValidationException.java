package com.zoho.waf.core.validator.error;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

/**
 * Thrown when an input fails its validation, or a validator cannot do its work.
 */
public class ValidationException extends GeneralException
{
	public ValidationException(ErrorCode errorCode)
	{
		super(errorCode);
	}

	public ValidationException(ErrorCode errorCode, Throwable cause)
	{
		super(errorCode, cause);
	}

	public ValidationException setCause(Throwable cause)
	{
		initCause(cause);
		return this;
	}
}
