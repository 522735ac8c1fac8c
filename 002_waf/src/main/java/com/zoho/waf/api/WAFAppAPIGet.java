/*
 * Agent server GET call for the application's API list; appendQuery adds the portal id and app id
 * to the URL.
 */
package com.zoho.waf.api;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.call.WAFAgentServerGetCall;
import com.zoho.waf.agent.error.WAFAgentException;

public class WAFAppAPIGet extends WAFAgentServerGetCall {
	
	public WAFAppAPIGet(WAFAgentProxy agent) {
		super(agent, "/waf/agent/api");
	}
	
	@Override
	protected void appendQuery(StringBuilder url) throws WAFAgentException {
		super.appendPortalId(url);
		super.appendAppId(url);
	}
}
