package com.zoho.waf.internal;

import com.zoho.waf.agent.WAFAgentMilestone;

/**
 * The milestone package of the internal variant, reported like the agent's own.
 */
public class ZohoFWMilestone extends WAFAgentMilestone {
	public ZohoFWMilestone() {
		super();
	}
}
