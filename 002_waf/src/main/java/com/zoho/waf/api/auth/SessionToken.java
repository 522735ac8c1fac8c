package com.zoho.waf.api.auth;

/**
 * A browser session ticket. A request authenticated with one is a web request, whose CSRF token
 * is bound to the ticket.
 */
public class SessionToken extends Token {
	public SessionToken(String ticket) {
		super(ticket);
	}
}
