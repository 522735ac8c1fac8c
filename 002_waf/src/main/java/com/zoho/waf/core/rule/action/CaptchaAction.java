package com.zoho.waf.core.rule.action;

import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.util.format.DataFormat;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stops the request until the client solves a captcha: the request fails with
 * CAPTCHA_ACTION_FAILED, and the captcha itself is served and checked by the API layer
 * (/showcaptcha and CaptchaProtectionValidator).
 */
public class CaptchaAction extends Action {
	private static final Logger LOGGER = Logger.getLogger(CaptchaAction.class.getName());

	public CaptchaAction(DataFormat data) {
		super(data);
	}

	@Override
	public void doAction(Object input, Rule rule, ValidationResult result) throws ValidationException {
		LOGGER.log(Level.WARNING, "Captcha required by rule \"{0}\"", rule != null ? rule.getName() : null);
		throw new ValidationException(ValidatorErrorCode.CAPTCHA_ACTION_FAILED, result);
	}

	@Override
	public ACTION_TYPE getType() {
		return ACTION_TYPE.CAPTCHA;
	}
}
