package com.zoho.waf.agent.attack_indicators;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.call.WAFAgentServerGetCall;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.constant.AppConstant;

/**
 * Fetches the app's attack indicator lists from the WAF server: a JSON object of list name to the
 * list's indicators.
 */
public class WAFAttackIndicatorListGet extends WAFAgentServerGetCall {

	public WAFAttackIndicatorListGet(WAFAgentProxy agentProxy) {
		super(agentProxy, AppConstant.WAF_AGENT_ATTACK_INDICATOR_LIST);
	}

	@Override
	protected void appendQuery(StringBuilder url) throws WAFAgentException {
		super.appendPortalId(url);
		super.appendAppId(url);
	}
}
