package com.zoho.waf.util.error;

/**
 * The checked exception that every exception of the agent extends. It carries the ErrorCode that
 * tells its status and message.
 */
public class GeneralException extends Exception
{
	private final ErrorCode errorCode;

	public GeneralException(ErrorCode errorCode)
	{
		super(errorCode.getLocalizedMessage());
		this.errorCode = errorCode;
	}

	public GeneralException(ErrorCode errorCode, Throwable cause)
	{
		super(errorCode.getLocalizedMessage(), cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode()
	{
		return errorCode;
	}
}
