package com.zoho.waf.agent.call;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.util.HttpMethod;

/**
 * An abstraction for GET call between Agent and WAF server.
 */

public abstract class WAFAgentServerGetCall extends WAFAgentServerCall {

	public WAFAgentServerGetCall(WAFAgentProxy agent,String endPointURI) {
		super(agent,endPointURI,HttpMethod.GET);
	}

	/**
	 * A GET call never sends a body.
	 */
	@Override
	protected String getBody() {
		return null;
	}

}
