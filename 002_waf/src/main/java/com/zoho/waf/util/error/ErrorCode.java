package com.zoho.waf.util.error;

/**
 * An error of the agent: the HTTP status it stands for, its message and its localized message
 * (the constant's name in the agent's enums).
 */
public interface ErrorCode
{
	public int getStatusCode();

	public String getMessage();

	public String getLocalizedMessage();
}
