package com.zoho.waf.core.rule.action;

import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.util.format.DataFormat;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stops the request. The validator wraps the thrown exception as the cause of an
 * ERROR_VALIDATION_ACTION ValidationException; callers read the result from the cause.
 */
public class BlockAction extends Action {
	private static final Logger LOGGER = Logger.getLogger(BlockAction.class.getName());

	public BlockAction(DataFormat data) {
		super(data);
	}

	@Override
	public void doAction(Object input, Rule rule, ValidationResult result) throws ValidationException {
		LOGGER.log(Level.WARNING, "Request blocked by rule \"{0}\"", rule != null ? rule.getName() : null);
		throw new ValidationException(ValidatorErrorCode.ERROR_INVALID_INPUT, result);
	}

	@Override
	public ACTION_TYPE getType() {
		return ACTION_TYPE.BLOCK;
	}
}
