package com.zoho.waf.api.auth;

/**
 * An Authorization header value, {@code <scheme> <credential>}, e.g. {@code SystemAuth
 * service-1700000000000-0a1b...}.
 */
public class AuthHeader {
	private final String scheme;
	private final String credential;

	/**
	 * Splits at the first run of whitespace. A value without one is all scheme, with a null
	 * credential.
	 */
	public AuthHeader(String headerValue) {
		String value = headerValue.trim();
		int index = 0;
		while(index < value.length() && !Character.isWhitespace(value.charAt(index))) {
			index++;
		}
		this.scheme = value.substring(0, index);
		String rest = value.substring(index).trim();
		this.credential = rest.isEmpty() ? null : rest;
	}

	public String getScheme() {
		return scheme;
	}

	public String getCredential() {
		return credential;
	}
}
