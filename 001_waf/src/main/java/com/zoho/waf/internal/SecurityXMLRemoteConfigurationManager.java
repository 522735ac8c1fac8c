package com.zoho.waf.internal;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFRemoteConfigurationManager;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.store.WAFLocalCacheStore;

/**
 * The remote configuration manager of the internal variant; the agent's cache store is the
 * proxy's own.
 */
public class SecurityXMLRemoteConfigurationManager extends WAFRemoteConfigurationManager {
	public SecurityXMLRemoteConfigurationManager(WAFAgentProxy agentProxy, WAFLocalCacheStore localCacheStore) throws WAFAgentException {
		super(agentProxy);
	}
}
