/*
 * Adds no behaviour to the local configuration manager; its constructor only hands the agent proxy
 * to the parent.
 */
package com.zoho.waf.internal;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFLocalConfigurationManager;
import com.zoho.waf.agent.error.WAFAgentException;

/**
 * The local configuration manager of the internal variant.
 */
public class SecurityXMLLocalConfigurationManager extends WAFLocalConfigurationManager {
	public SecurityXMLLocalConfigurationManager(WAFAgentProxy agentProxy) throws WAFAgentException {
		// A WAFAgentException from the parent's setup reaches the caller unchanged.
		super(agentProxy);
	}
}
