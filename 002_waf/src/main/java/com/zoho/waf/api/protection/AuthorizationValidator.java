/*
 * Applies an authorization rule to an AuthenticateAPI input. The provider named in the rule is
 * taken from the registry, and its authorize answer becomes the match flag. validateAction runs
 * the rule's true actions when the input is authorized and its false actions otherwise.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.api.auth.AuthenticateAPI;
import com.zoho.waf.api.auth.AuthorizationProvider;
import com.zoho.waf.api.auth.AuthorizationProviderRegistry;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.util.error.GeneralException;

import java.util.List;
import java.util.logging.Logger;

public class AuthorizationValidator extends Validator {

	public static final Logger LOGGER = Logger.getLogger(AuthorizationValidator.class.getName());

	private AuthorizationRule authorizationRule;
	private AuthenticateAPI input;

	public AuthorizationValidator(Rule rule, Object input) {
		super(rule);
		this.authorizationRule = (AuthorizationRule) rule;
		this.input = (AuthenticateAPI) input;
	}

	@Override
	public void validate() throws ValidationException, ParseException {
		// A fresh unmatched result on each call keeps an earlier outcome from carrying into this
		// one.
		this.result = new ValidationResult(authorizationRule, false);
		AuthorizationProvider provider = AuthorizationProviderRegistry
				.getAuthorizationProvider(authorizationRule.getAuthorizationProvider());
		boolean isAuthorized = provider.authorize(authorizationRule, input);
		result.setMatched(isAuthorized);
		super.validate();
	}

	@Override
	public void validateAction() throws ValidationException {
		// With no actions configured, nothing runs.
		if (rule.getActions() != null) {
			List<Action> actions;
			if (this.result.isMatched()) {
				actions = rule.getTrueActions();
			} else {
				actions = rule.getFalseActions();
			}
			// Each action receives the input, the rule and this result. The first GeneralException
			// stops the loop and is rethrown as a ValidationException with it as the cause.
			for (Action action : actions) {
				try {
					action.doAction(input, rule, result);
				} catch (GeneralException e) {
					throw new ValidationException(ValidatorErrorCode.ERROR_VALIDATION_ACTION).setCause(e);
				}
			}
		}
	}
}
