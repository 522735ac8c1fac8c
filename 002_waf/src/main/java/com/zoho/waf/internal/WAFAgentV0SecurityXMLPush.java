/*
 * Posts to the agent server's firewall configuration path through the inherited server-call
 * support. The constructor fixes that path and keeps the given hash array, and push runs the call
 * once through doCall.
 */
package com.zoho.waf.internal;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.call.WAFAgentServerPostCall;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class WAFAgentV0SecurityXMLPush extends WAFAgentServerPostCall {
	private JSONArray	hashes;
	
	public WAFAgentV0SecurityXMLPush(WAFAgentProxy agent, JSONArray hashes) {
		super(agent, "/waf/agent/firewallConfiguration");
		
		this.hashes	= hashes;
		initBodyParams();
	}
	
	private void initBodyParams() {
		Map<String, Object> params = new HashMap<>();
	}
	
	/**
	 * Server-call and agent failures from doCall reach the caller unchanged.
	 */
	public void push() throws WAFAgentServerCallException, WAFAgentException {
		doCall();
	}
}
