package com.zoho.waf.api;

/**
 * A cookie the agent sets on the response (the CSRF client token, the framing origin).
 */
public class HttpSetCookie {
	private final String name;
	private final String value;

	public HttpSetCookie(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * @return the Set-Cookie header value, e.g. {@code _csrf=abc; Path=/}. Not HttpOnly, since a
	 *         double-submit CSRF cookie has to be readable by the page's script.
	 */
	public String generateCookie() {
		StringBuilder cookie = new StringBuilder();
		cookie.append(name).append('=').append(value != null ? value : "");
		cookie.append("; Path=/");
		return cookie.toString();
	}
}
