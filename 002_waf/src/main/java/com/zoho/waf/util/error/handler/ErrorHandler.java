/*
 * Callback contract that receives a ValidationException through its single method, error.
 */
package com.zoho.waf.util.error.handler;

import com.zoho.waf.core.validator.error.ValidationException;

public interface ErrorHandler
{
	public void error(ValidationException error);
}
