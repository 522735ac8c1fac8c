/*
 * Builds the server GET call for the inbound load balancer IP path at
 * /waf/agent/ip/inboundLoadBalancerIP, whose query string carries only the portal id added by the
 * parent call class.
 */
package com.zoho.waf.agent.ip;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.call.WAFAgentServerGetCall;
import com.zoho.waf.agent.error.WAFAgentException;

import java.util.logging.Logger;

public class WAFInboundLoadBalancerIPGet extends WAFAgentServerGetCall {

	private static final Logger LOGGER = Logger.getLogger(WAFInboundLoadBalancerIPGet.class.getName());

	public WAFInboundLoadBalancerIPGet(WAFAgentProxy agentProxy) {
		super(agentProxy,"/waf/agent/ip/inboundLoadBalancerIP");
	}
	
	@Override
	protected void appendQuery(StringBuilder url) throws WAFAgentException {
		super.appendPortalId(url);
	}
}
