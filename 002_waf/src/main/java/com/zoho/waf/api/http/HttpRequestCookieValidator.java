/*
 * Checks each request cookie against the matched HTTP API's cookie definition, or the agent's
 * default cookie of that name, and throws an APIValidationException or APIParseException at the
 * first breach. Cookies the request already records as validated are skipped. A defined cookie's
 * value is split, counted against its occurrence bounds and matched piece by piece with
 * Validator.validate. An unknown cookie is learned into the API when discovery is on and rejected
 * when it is off. With discovery off, the mandatory cookie names met must then equal the API's
 * mandatory set.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpRequestCookieValidator extends HttpRequestComponentValidator{
	
	private static final Logger	LOGGER					= Logger.getLogger(HttpRequestCookieValidator.class.getName());
	
	HttpRequestCookieValidator(WAFAgentProxy agentProxy, HttpRequestDefinition request, WAFAppHttpAPI httpAPI) {
		super(agentProxy, request, httpAPI);
	}
	@Override
	void validate() throws APIValidationException, APIParseException {
		// Collects the definition names of mandatory cookies seen in this request. The TreeSet
		// keeps them free of duplicates for the set comparison after the loop.
		TreeSet<String> mandatoryCookie = new TreeSet<String>();
		Map<String, String> cookies = request.getAllCookies();
		for (Map.Entry<String, String> cookieEntry : cookies.entrySet()) {
			String cookieName = cookieEntry.getKey();
			// A cookie has one raw value. Wrapping it in an array lets it be split and counted the
			// same way as multi-valued headers and parameters.
			String[] cookieValues = { cookieEntry.getValue() };
			
			if (apiRequest.isValidatedCookie(cookieName)) {
				continue;
			}
			
			// The API's own definition wins, and the agent-wide default is used only for names the
			// API does not declare.
			WAFAppHttpAPICookie cookie = httpAPI.getCookie(cookieName);
			if (cookie == null) {
				cookie = agentProxy.getDefaultCookie(cookieName);
			}
			
			if (cookie != null) {
				int minOccurrence = cookie.getMinOccurrence();
				int maxOccurrence = cookie.getMaxOccurrence();
				String splitSeparator = cookie.getSplitSeparator();
				cookieValues = split(cookieValues, splitSeparator);
				int cookieValueSize = cookieValues.length;
				Rule cookieValueRule = cookie.getValueRule();
				if (cookie.isMandatory()) {
					mandatoryCookie.add(cookie.getName());
				}
				
				// -1 means no lower bound. Example: minOccurrence 2 and a value that splits into
				// one piece gives 2 > 1, so the request fails here.
				if (minOccurrence != -1 && minOccurrence > cookieValueSize) {
					LOGGER.log(Level.SEVERE, "Cookie {0} has count less than minimum requirement", cookieName);
					throw new APIValidationException(APIValidationErrorCode.COOKIE_MIN_OCCURRENCE_FAILED);
				}
				
				// -1 means no upper bound. With maxOccurrence 1, a value that splits into three
				// pieces fails here.
				if (maxOccurrence != -1 && maxOccurrence < cookieValueSize) {
					LOGGER.log(Level.SEVERE, "Cookie {0} has count more than maximum requirement", cookieName);
					throw new APIValidationException(APIValidationErrorCode.COOKIE_MAX_OCCURRENCE_FAILED);
				}
				
				ValidationResult result;
				// Every piece must parse and match the value rule; the first failure of any kind
				// stops the whole request.
				for (String cookieValue : cookieValues) {
					try {
						result = Validator.validate(cookieValueRule, cookieValue);
						apiRequest.addValidatedCookie(cookieName);
					} catch (ParseException e) {
						LOGGER.log(Level.SEVERE, "Cookie parsing failed. Http API : {0}, Method : {1}, Remote IP : {2}, Cookie : {3}", new Object[] { request.getPath(), request.getMethod(), request.getRemoteAddr(), cookieName });
						throw new APIParseException(ParseErrorCode.REQUEST_COOKIE_PARSING_FAILED, e);
					} catch (ValidationException e) {
						LOGGER.log(Level.SEVERE, "Cookie validation failed. Http API : {0}, Method : {1}, Remote IP : {2}, Cookie : {3}", new Object[] { request.getPath(), request.getMethod(), request.getRemoteAddr(), cookieName });
						throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_COOKIE, e);
					}
					if (!result.isMatched()) {
						LOGGER.log(Level.SEVERE, "Invalid cookie. Http API : {0}, Method : {1}, Remote IP : {2}, Cookie : {3}", new Object[] { request.getPath(), request.getMethod(), request.getRemoteAddr(), cookieName });
						throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_COOKIE);
					}
				}
				
			} else if (agentProxy.isApiDiscoveryEnabled()) {
				try {
					// Discovery builds the definition from the unsplit raw value and records it on
					// the API instead of validating the cookie.
					WAFAppHttpAPICookie learnedCookie = new WAFAppHttpAPICookie(cookieName, cookieEntry.getValue());
					httpAPI.addAPICookie(learnedCookie);
				} catch (RuleException e) {
					LOGGER.log(Level.SEVERE, "App Http API Cookie discovery failed. Http API : {0}, Method : {1}, Remote IP : {2}, Cookie : {3}", new Object[] { request.getPath(), request.getMethod(), request.getRemoteAddr(), cookieName });
					throw new APIValidationException(APIValidationErrorCode.API_DISCOVERY_FAILED, e);
				}
			} else {
				LOGGER.log(Level.SEVERE, "App Http API Cookie protection is not found. Http API : {0}, Method : {1}, Remote IP : {2}, Cookie : {3}", new Object[] { request.getPath(), request.getMethod(), request.getRemoteAddr(), cookieName });
				throw new APIValidationException(APIValidationErrorCode.HTTP_API_EXTRA_COOKIE);
			}
		}
		// Only enforced with discovery off and when the API defines both cookies and mandatory
		// names. Example: mandatory set {a, b} and a request carrying only a gives {a} ≠ {a, b},
		// so the request fails.
		if (!agentProxy.isApiDiscoveryEnabled()) {
			if (httpAPI.getCookieMap() != null) {
				if (httpAPI.getMandatoryCookies() != null) {
					if (!mandatoryCookie.equals(httpAPI.getMandatoryCookies())) {
						LOGGER.log(Level.SEVERE, "Mandatory cookieis missing in the request");
						throw new APIValidationException(APIValidationErrorCode.MISSING_MANDATORY_COOKIE);
					}
				}
			}
		}
	}
}
