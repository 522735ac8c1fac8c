/*
 * Callback contract that hands a ValidationException to its single method, learn.
 */
package com.zoho.waf.util.error.handler;

import com.zoho.waf.core.validator.error.ValidationException;

public interface SupervisedLearnerHandler
{
	public void learn(ValidationException learned);

}
