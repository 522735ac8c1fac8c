/*
 * Keeps a static lookup from provider name to authentication provider, filled at class load with
 * one system provider and one IAM provider; names that were never registered return null.
 */
package com.zoho.waf.api.auth;

import java.util.HashMap;
import java.util.Map;

public class AuthenticationProviderRegistry {
	
	private static Map<String, AuthenticationProvider> authenticationProviderMap = new HashMap<String, AuthenticationProvider>();
	
	static {
		addAuthenticationProvider(new WAFSystemAuthProvider());
		addAuthenticationProvider(new IAMAuthenticationProvider());
	}

	public static void addAuthenticationProvider(AuthenticationProvider provider) {
		// The key is getProviderName(), so adding a provider under a name already present replaces
		// the earlier one.
		authenticationProviderMap.put(provider.getProviderName(), provider);
	}
	
	public static AuthenticationProvider getAuthenticationProvider(String name) {
		return authenticationProviderMap.get(name);
	}
}
