package com.zoho.waf.internal;

import com.zoho.waf.plugin.servlet.WAFAgentV0;
import com.zoho.waf.plugin.servlet.WAFRequestWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request wrapper of the internal filter: it carries the V0 agent of the filter.
 */
public class SecurityRequestWrapper extends WAFRequestWrapper {
	private WAFAgentV0 wafAgentV0;

	public SecurityRequestWrapper(HttpServletRequest request, HttpServletResponse response) {
		super(request, response);
	}

	public void setWafAgentV0(WAFAgentV0 wafAgentV0) {
		this.wafAgentV0 = wafAgentV0;
	}
}
