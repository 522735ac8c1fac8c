package com.zoho.waf.api.auth;

import java.util.List;

/**
 * A signed-in user; the provider supplies the account details.
 */
public abstract class UserPrincipal implements WAFPrincipal {
	private final Token token;

	public UserPrincipal(Token token) {
		this.token = token;
	}

	@Override
	public Token getToken() {
		return token;
	}

	@Override
	public String getName() {
		return getUserID();
	}

	public abstract String getUserID();

	public abstract String getEmailAddress();

	public abstract String getOrgID();

	/**
	 * Also the salt of the user's session CSRF token.
	 */
	public abstract long getUserRegisteredTime();

	public abstract List<String> getRoles();
}
