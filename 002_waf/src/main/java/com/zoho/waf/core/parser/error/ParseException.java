package com.zoho.waf.core.parser.error;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

import java.text.MessageFormat;

/**
 * Thrown when an input cannot be read into the type a rule expects.
 */
public class ParseException extends GeneralException
{
	private Object[] args;

	public ParseException(ErrorCode errorCode)
	{
		super(errorCode);
	}

	public ParseException(ErrorCode errorCode, Throwable cause)
	{
		super(errorCode, cause);
	}

	/**
	 * The arguments fill the placeholders of the error code's message, e.g. the input and the
	 * type for ERROR_UNSUPPORTED_DATATYPE.
	 */
	public ParseException(ErrorCode errorCode, Object[] args)
	{
		super(errorCode);
		this.args = args;
	}

	public ParseException setCause(Throwable cause)
	{
		initCause(cause);
		return this;
	}

	@Override
	public String getMessage()
	{
		if(args == null)
		{
			return super.getMessage();
		}
		return MessageFormat.format(getErrorCode().getMessage(), args);
	}
}
