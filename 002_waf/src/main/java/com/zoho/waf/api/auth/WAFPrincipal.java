package com.zoho.waf.api.auth;

import java.security.Principal;

/**
 * A principal set by one of the agent's authentication providers, with the token it was
 * authenticated by.
 */
public interface WAFPrincipal extends Principal {
	Token getToken();
}
