/*
 * Scheduled agent task that refreshes the Tor address list through WAFAgentProxy;
 * RemoteIPProtectionValidator queries that same proxy when a rule blocks Tor access.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFAgentScheduleTask;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TorIPFetcher extends WAFAgentScheduleTask {

	private static final Logger LOGGER = Logger.getLogger(TorIPFetcher.class.getName());

	public TorIPFetcher(String name, long scheduleTime) {
		super(name, scheduleTime);
	}

	@Override
	public void process() {

		try {
			WAFAgentProxy agentProxy = WAFAgentProxy.getInstance();
			agentProxy.fetchTORIPsFromTIP();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while fetching and storing TorIPs : ", ex);
		}
	}

}
