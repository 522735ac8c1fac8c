/*
 * Checks every header of a request against the rule's header policy, with the Cookie header
 * checked instead against the cookie rule using all parsed cookies. Validation stops at the first
 * header that does not match.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.HttpRequestRule;
import com.zoho.waf.core.rule.KeyValuePairRuleSet;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.type.KeyValuePair;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.Map;

/**
 *  Validates HTTP header param for given http request.
 * 
 *  
 */
public class HttpRequestHeaderValidation {
	public enum HEADER_NAME {
		COOKIE
	}

	private HttpRequestDefinition request;
	private Rule cookieRule;
	private KeyValuePairRuleSet headerPolicy;

	/**
	 * The header rule must be a KeyValuePairRuleSet, or the cast throws ClassCastException.
	 */
	HttpRequestHeaderValidation(HttpRequestRule requestRule, HttpRequestDefinition request) {
		this.request = request;
		this.cookieRule = requestRule.getCookieRule();
		this.headerPolicy = (KeyValuePairRuleSet) requestRule.getHeaderRule();
	}

	boolean validate() throws ValidationException, ParseException {
		// Starts false, so a request with no headers is reported as not matching.
		boolean isMatched = false;
		Map<String, String[]> headers = this.request.getHeaderMap();
		for (Map.Entry<String, String[]> headerEntry : headers.entrySet()) {
			String headerName = headerEntry.getKey();
			// The name is compared ignoring case; when there is no cookie rule, the Cookie header
			// goes through the header policy like any other header.
			if (HEADER_NAME.COOKIE.name().equalsIgnoreCase(headerName) && cookieRule != null) {
				isMatched = validateCookie();
				if (!isMatched) {
					return false;
				}
			} else {
				// All values of a header are validated together as one name and value-array pair.
				KeyValuePair keyValuePair = new KeyValuePair(headerName, headerEntry.getValue());
				isMatched = Validator.validate(headerPolicy, keyValuePair).isMatched();
				if (!isMatched) {
					return false;
				}
			}
		}
		return isMatched;
	}

	/**
	 * Validates every cookie of the request in one call, not one value at a time.
	 */
	boolean validateCookie() throws ValidationException, ParseException {
		Map<String, String> cookies = this.request.getAllCookies();
		return Validator.validate(cookieRule, cookies).isMatched();
	}
}
