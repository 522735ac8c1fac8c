/*
 * Decides whether the request method is allowed by its method rule, first applying an
 * X-HTTP-Method-Override header when the rule allows it. The method is then checked against the
 * default list, then TRACE, then the custom list. A rejection returns false, except a disallowed
 * TRACE, which throws.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.util.HttpMethod;
import com.zoho.waf.util.StringUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validates HTTP Method for API. By default, following methods are allowed:
 * GET, POST, PUT, DELETE, HEAD and OPTIONS.
 * 
 *
 */

public class HttpMethodProtectionValidator extends APIProtectionValidator {
	private static final Logger LOGGER = Logger.getLogger(HttpMethodProtectionValidator.class.getName());
	private HttpMethodProtectionRule methodRule;
	private HttpRequestDefinition request;

	public HttpMethodProtectionValidator(HttpMethodProtectionRule rule, HttpRequestDefinition requestDefinition) {
		super(rule, requestDefinition);
		this.methodRule = rule;
		this.request = requestDefinition;
	}

	@Override
	public boolean checkProtection() throws APIValidationException {
		// The request method is upper-cased so it matches the upper-case defaults.
		String method = StringUtil.toUpperCase(request.getMethod());

		String overriddenMethod;
		// The header counts only when overrides are enabled; otherwise it is ignored and the real
		// method is checked.
		if (methodRule.isAllowHttpMethodOverride()
				&& (overriddenMethod = request.getHeader("X-HTTP-Method-Override")) != null) {
			// The real method must be POST and the header value must be in the override set
			// exactly as written: POST with "DELETE" passes, but POST with "delete", or PUT with
			// "DELETE", returns false.
			if (!HttpMethod.POST.name().equals(method)
					|| !methodRule.getHttpOverrideMethods().contains(overriddenMethod)) {
				LOGGER.log(Level.SEVERE, "The request method{0} cant be overridden with {1} ", new Object[] { method,
						overriddenMethod });
				return false;
			}

			// The overriding value replaces the method both here and on the request; the casts
			// throw ClassCastException if the request is not an HttpAPIDefinition.
			method = overriddenMethod;
			((HttpAPIDefinition) request).setMethod(method);
			((HttpAPIDefinition) request).addValidatedHeader("X-HTTP-Method-Override");
		}

		if (methodRule.getDefaultAllowedMethods().contains(method)) {
			return true;
		}

		// TRACE is decided here before the custom list, so listing TRACE as a custom method has no
		// effect when allowTrace is false.
		if (HttpMethod.TRACE.name().equals(method)) {
			if (methodRule.isAllowTrace()) {
				return true;
			} else {
				LOGGER.log(Level.SEVERE, "Trace method is not allowed");
				throw new APIValidationException(APIValidationErrorCode.TRACE_METHOD_NOT_ALLOWED);
			}
		}

		if (methodRule.getCustomMethods() != null && methodRule.getCustomMethods().contains(method)) {
			return true;
		}

		// Any method in neither the defaults nor the custom list, or any method when no custom
		// list is set, is rejected.
		return false;
	}
}
