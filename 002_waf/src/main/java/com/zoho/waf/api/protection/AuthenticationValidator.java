/*
 * Runs an authentication rule against an AuthenticateAPI input. The provider named in the rule is
 * fetched from the registry and asked to authenticate, and that answer together with the rule's
 * mode decides whether the rule matched. validateAction then runs either the rule's true actions
 * or its false actions on the same input.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.api.auth.AuthenticateAPI;
import com.zoho.waf.api.auth.AuthenticationProvider;
import com.zoho.waf.api.auth.AuthenticationProviderRegistry;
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

public class AuthenticationValidator extends Validator {
	
	public static final Logger LOGGER = Logger.getLogger(AuthenticationValidator.class.getName());

	private AuthenticationRule authenticationRule;
	private AuthenticateAPI input;

	public AuthenticationValidator(Rule rule, Object input) {
		super(rule);
		this.authenticationRule = (AuthenticationRule)rule;
		this.input = (AuthenticateAPI)input;
	}


	@Override
	public void validate() throws ValidationException, ParseException {
		this.result = new ValidationResult(authenticationRule, false);
		AuthenticationProvider provider = AuthenticationProviderRegistry.getAuthenticationProvider(authenticationRule.getAuthenticationProvider());
		// Only a REQUIRED mode, or no mode, depends on this answer; OPTIONAL and PUBLIC rules
		// match even when authentication fails.
		boolean isMatched = provider.authenticate(authenticationRule, input);
		// A rule without an auth mode requires authentication
		if(isMatched || (authenticationRule.getAuthMode() != null && AuthenticationRule.AUTH_MODE.REQUIRED != authenticationRule.getAuthMode())) {
			result.setMatched(true);
		}
		super.validate();
	}
	
	@Override
	public void validateAction() throws ValidationException {
		// Actions are chosen from the match flag set in validate(), so validate() must run first.
		// The loop stops at the first action that throws and wraps its GeneralException in a
		// ValidationException.
		if(rule.getActions() != null) {
			List<Action> actions;
			if(this.result.isMatched()) {
				actions = rule.getTrueActions();
			}
			else {
				actions = rule.getFalseActions();
			}
			for(Action action : actions) {
				try {
					action.doAction(input, rule, result);
				}
				catch(GeneralException e) {
					throw new ValidationException(ValidatorErrorCode.ERROR_VALIDATION_ACTION).setCause(e);
				}
			}
		}
	}
}
