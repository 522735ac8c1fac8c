/*
 * Holds a set of an application's APIs and a map of per-protocol child configurations, keyed by
 * protocol name and created on demand. addAPI rejects an API already in the set. WAFAppAPI as
 * shown defines no equals, so a duplicate means the same instance added twice.
 */
package com.zoho.waf.api;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.error.APIErrorCode;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.http.WAFAppHttpAPIConfiguration;
import com.zoho.waf.api.type.APIDefinition;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFAppAPIConfiguration {

	private static final Logger LOGGER = Logger.getLogger(WAFAppAPIConfiguration.class.getName());

	private Map<String, WAFAppAPIConfiguration> protocolVsConfiguration = new HashMap<>();
	private Set<WAFAppAPI> configurations = new HashSet<>();
	private WAFAgentProxy agent;

	public WAFAppAPIConfiguration(WAFAgentProxy agentProxy) {
		agent = agentProxy;
	}

	public WAFAgentProxy getWAFAgent() {
		return this.agent;
	}

	public void addAPI(WAFAppAPI api) throws APIException {
		if(!configurations.contains(api)) {
			configurations.add(api);
		}
		else {
			LOGGER.log(Level.WARNING, "App API: {0} already Initialized so Duplicate API Initialization is not allowed", api.getName());
			throw new APIException(APIErrorCode.DUPLICATE_APP_API);
		}		
	}

	public void removeAPI(WAFAppAPI api) {
		configurations.remove(api);
	}

	public WAFAppAPI getAPI(Object key) throws APIValidationException{
		return null;
	}

	/**
	 * Returns the live set, not a copy, and getConfigurations returns the same set, so changes
	 * made through either show up in both.
	 */
	public Collection<WAFAppAPI> getAPIs(){
		return this.configurations;
	}

	public WAFAppAPIConfiguration getProtocolConfiguration(APIDefinition.PROTOCOL protocol) {
		return protocolVsConfiguration.get(protocol.name());
	}

	public Map<String, WAFAppAPIConfiguration> getProtocolConfiguration() {
		return this.protocolVsConfiguration;
	}

	public Collection<WAFAppAPI> getConfigurations(){
		return this.configurations;
	}

	/**
	 * Creates the child for a protocol on its first request, using the HTTP subclass for HTTP, and
	 * caches it by protocol name. Later calls return the cached object even when a different
	 * agentProxy is passed.
	 */
	public WAFAppAPIConfiguration getInstance(WAFAgentProxy agentProxy, APIDefinition.PROTOCOL protocol) {
		WAFAppAPIConfiguration config = protocolVsConfiguration.get(protocol.name());
		if(config == null) {
			if(protocol == APIDefinition.PROTOCOL.HTTP) {
				config = new WAFAppHttpAPIConfiguration(agentProxy);
			}
			else {
				config = new WAFAppAPIConfiguration(agentProxy);
			}
			protocolVsConfiguration.put(protocol.name(), config);
		}
		return config;
	}
}
