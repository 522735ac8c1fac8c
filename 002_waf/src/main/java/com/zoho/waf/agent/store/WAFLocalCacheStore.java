package com.zoho.waf.agent.store;

/**
 * Where the agent caches the configuration it got from the WAF server: the folder under which
 * Zoho_WAF/&lt;portal&gt;/&lt;app&gt; is written.
 */
public class WAFLocalCacheStore {
	private final String location;

	public WAFLocalCacheStore(String location) {
		this.location = location;
	}

	@Override
	public String toString() {
		return location;
	}
}
