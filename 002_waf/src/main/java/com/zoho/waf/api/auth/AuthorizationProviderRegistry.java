/*
 * Does for authorization what the authentication registry does: a static map from name to
 * provider, seeded at class load with its own instances of the same two provider types.
 */
package com.zoho.waf.api.auth;

import java.util.HashMap;
import java.util.Map;

public class AuthorizationProviderRegistry {
	
	private static Map<String, AuthorizationProvider> authorizationProviderMap = new HashMap<String, AuthorizationProvider>();
	
	static {
		addAuthorizationProvider(new WAFSystemAuthProvider());
		addAuthorizationProvider(new IAMAuthenticationProvider());
	}

	public static void addAuthorizationProvider(AuthorizationProvider provider) {
		// A later provider with the same name overwrites the earlier entry, and a lookup of an
		// unknown name returns null.
		authorizationProviderMap.put(provider.getProviderName(), provider);
	}
	
	public static AuthorizationProvider getAuthorizationProvider(String name) {
		return authorizationProviderMap.get(name);
	}
}
