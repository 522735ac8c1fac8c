/*
 * Issues the GET request for the agent's policy and appends the portal id and then the app id to
 * its query.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.call.WAFAgentServerGetCall;
import com.zoho.waf.agent.error.WAFAgentException;

public class WAFPolicyGet extends WAFAgentServerGetCall {

	public WAFPolicyGet(WAFAgentProxy agent) {
		super(agent, "/waf/agent/policy");
	}

	@Override
	protected void appendQuery(StringBuilder url) throws WAFAgentException {
		super.appendPortalId(url);
		super.appendAppId(url);
	}

}
