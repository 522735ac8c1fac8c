package com.zoho.waf.api.auth;

import com.zoho.waf.api.protection.AuthenticationRule;

/**
 * Signs a request in for an AUTHENTICATION rule. Registered by name in
 * AuthenticationProviderRegistry; the rule's AUTHENTICATION_PROVIDER picks one.
 */
public interface AuthenticationProvider {
	public String getProviderName();

	/**
	 * @return true when the request carries valid credentials; the provider then sets the
	 *         principal on the request
	 */
	public boolean authenticate(AuthenticationRule authenticationRule, AuthenticateAPI data);
}
