package com.zoho.waf.api.auth;

import java.security.Principal;

/**
 * A request that authentication providers can sign in: they read and set its principal.
 */
public interface AuthenticateAPI {
	Principal getUserPrincipal();

	void setUserPrincipal(Principal principal);

	boolean isAuthenticated();
}
