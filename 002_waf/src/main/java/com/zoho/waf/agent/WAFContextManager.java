package com.zoho.waf.agent;

/**
 * The agent's one context: each thread has its own transaction.
 */
public class WAFContextManager {
	private static final WAFContext CONTEXT = new ThreadLocalContext();

	public static WAFContext getInstance() {
		return CONTEXT;
	}
}
