/*
 * Agent server GET call for the application's API protection settings; appendQuery adds the portal
 * id and app id to the request URL.
 */
package com.zoho.waf.api;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.call.WAFAgentServerGetCall;
import com.zoho.waf.agent.error.WAFAgentException;

public class WAFAppAPIProtectionGet extends WAFAgentServerGetCall {
	
	public WAFAppAPIProtectionGet(WAFAgentProxy agent) {
		super(agent, "/waf/agent/app/apiProtection");
	}
	
	@Override
	protected void appendQuery(StringBuilder url) throws WAFAgentException {
		super.appendPortalId(url);
		super.appendAppId(url);
	}
}
