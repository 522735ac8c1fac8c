/*
 * Base for HTTP API protection checks. validate() starts a fresh unmatched result, asks the
 * subclass's checkProtection() whether the request passes, stores that answer as the match flag
 * and then passes control to the Validator base. Three helpers let a subclass test one cookie,
 * parameter or header value against the value rule that the protection rule declares for that
 * name. Each helper replaces the shared result with the inner rule's result and records the name
 * as validated on an API definition.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.http.WAFAppHttpAPICookie;
import com.zoho.waf.api.http.WAFAppHttpAPIParam;
import com.zoho.waf.api.http.WAFAppHttpAPIRequestHeader;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class APIProtectionValidator extends Validator {
	
    private static final Logger LOGGER = Logger.getLogger(APIProtectionValidator.class.getName());
	
	private HttpAPIProtectionRule rule;
	private TypeDefinition apiDefinition;
	
	public APIProtectionValidator(HttpAPIProtectionRule rule, TypeDefinition apiDefinition) {
		super(rule);
		this.rule = rule;
		this.apiDefinition = apiDefinition;
        this.result = new ValidationResult(this, false);
    }
	
	public HttpAPIProtectionRule getProtectionRule() {
		return rule;
	}
	
	public TypeDefinition getApiDefinition() {
		return apiDefinition;
	}
	
	public void validate() throws ValidationException, ParseException {
		// If checkProtection calls one of the helpers, result then refers to that helper's inner
		// result, and the match flag below is set on that object rather than on the one created
		// here.
		result = new ValidationResult(rule, false);
		boolean isMatched = checkProtection();
		result.setMatched(isMatched);
		super.validate();
	}
	
	/**
	 * Looks up the rule's cookie entry by name. If there is none, it logs and returns false
	 * without touching result. Otherwise the value goes through the cookie's value rule, result is
	 * replaced by that outcome, and the name is marked validated on the validator's stored API
	 * definition, whichever definition the caller passed.
	 */
	protected boolean validateAPIProtectionCookie(String cookieName, String cookieValue, HttpAPIDefinition api) throws ValidationException, ParseException {
	    WAFAppHttpAPICookie cookie  = rule.getProtectionCookie(cookieName);
	    api = (HttpAPIDefinition)apiDefinition;
	    if(cookie != null) {
	        Rule cookieValueRule = cookie.getValueRule();
	        this.result = Validator.validate(cookieValueRule, cookieValue);
	        api.addValidatedCookie(cookieName);
	        return result.isMatched();
	    }
	    LOGGER.log(Level.SEVERE, "No api protection cookie found for the protection rule");
	    return false;
	}
	
	/**
	 * Same flow as the cookie helper, but for a request parameter. Here the validated name is
	 * recorded on the definition passed in, so api must be non-null whenever the rule declares the
	 * parameter.
	 */
	protected boolean validateAPIProtectionParam(String paramName, String paramValue, HttpAPIDefinition api) throws ValidationException, ParseException {
	   WAFAppHttpAPIParam param = rule.getProtectionParameter(paramName);
	   if(param != null) {
           Rule originParamRule = param.getValueRule();
           this.result = Validator.validate(originParamRule, paramValue);
           api.addValidatedParam(paramName);
           return result.isMatched();
       }
       LOGGER.log(Level.SEVERE, "No api protection param found for the protection rule");
       return false;
	}
	
	/**
	 * Header counterpart. A name the rule does not declare yields false and a SEVERE log entry; a
	 * declared one returns whether its value rule matched headerValue.
	 */
	protected boolean validateAPIProtectionHeader(String headerName, String headerValue, HttpAPIDefinition api) throws ValidationException, ParseException {
        WAFAppHttpAPIRequestHeader header = rule.getProtectionHeader(headerName);
        if(header != null) {
            Rule headerValueRule = header.getValueRule();
            this.result = Validator.validate(headerValueRule, headerValue);
            api.addValidatedHeader(headerName);
            return result.isMatched();
        }
        LOGGER.log(Level.SEVERE, "No api protection header found for the protection rule");
        return false;
    }
	
	
	/**
	 * The subclass decides whether the request passes, and the return value becomes the match flag
	 * in validate().
	 */
	public abstract boolean checkProtection() throws APIValidationException, APIParseException;

}
