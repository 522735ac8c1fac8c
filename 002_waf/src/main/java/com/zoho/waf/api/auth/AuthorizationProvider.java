/*
 * Contract for a named provider that decides whether authenticated request data meets an
 * authorization rule.
 */
package com.zoho.waf.api.auth;

import com.zoho.waf.api.protection.AuthorizationRule;

public interface AuthorizationProvider {
	
	public String getProviderName();
	
	public boolean authorize(AuthorizationRule authorizationRule, AuthenticateAPI data);
	
}
