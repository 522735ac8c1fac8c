package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.validator.error.ValidationException;

/**
 * Validator initiates the validation, also contains result of the validation. Implements template pattern.
 */
public abstract class Validator {
	protected Rule rule;
	protected ValidationResult result;

	public Validator(Rule rule) {
		this.rule = rule;
	}

	/**
	 * Get rule.
	 *
	 * @return the rule
	 */
	public Rule getRule() {
		return rule;
	}

	/**
	 * Set rule.
	 *
	 * @param rule The rule
	 */
	public void setRule(Rule rule) {
		this.rule = rule;
	}

	/**
	 * Validate rule, object and initiate action.
	 *
	 * @throws ValidationException Exceptions during validation.
	 * @throws ParseException      Exception during parsing object.
	 */
	public void validate() throws ValidationException, ParseException {
		// This is the template step: subclasses compute the result first and then call this, so
		// actions see the final result.
		validateAction();
	}

	/**
	 * Validate action.
	 *
	 * @throws ValidationException Exceptions during validation.
	 */
	public void validateAction() throws ValidationException {

	}

	public ValidationResult getResult() {
		return result;
	}

	/**
	 * Validates rule with the given input.
	 *
	 * @param rule The rule.
	 * @param input The input.
	 * @return The result of the validation.
	 */
	public static ValidationResult validate(Rule rule, Object input) throws ValidationException, ParseException {
		Validator validator = rule.getRuleEngineManager().getValidatorInstance(rule, input);
		validator.validate();
		return validator.getResult();
	}
}
